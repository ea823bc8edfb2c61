/*
 * Gives Inventory a name in the model package; it adds no fields or methods of its own.
 */
package jp.melledex.MelledexApp.common.model;

import jp.melledex.MelledexApp.common.utils.iab.Inventory;

public class IabInventoryModel extends Inventory  {
}
