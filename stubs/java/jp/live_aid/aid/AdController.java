// Stand-in for the AID ad SDK's AdController (not served); the app only declares a field of this type.
package jp.live_aid.aid;

public class AdController {
}
