/*
 * Exercises the splash screen's server check against the stub server, whose settings each test
 * changes and the After method puts back. Depending on stop_flg and latest_ver, the launch reaches
 * the top screen, stops on a maintenance alert, or asks for an update and sends a store intent.
 * The last test feeds an answer straight into MaintenanceHttp.onPostExecute to see how a missing
 * key is handled. waitForDialog launches the app and polls for the latest alert.
 */
package jp.melledex.MelledexApp.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;
import jp.melledex.MelledexApp.AppHost;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.hs23gr.SplashActivity;
import jp.melledex.MelledexApp.top.view.AppTopActivity;
import jp.melledex.MelledexApp.top.view.MaintenanceHttp;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
  private final AppHost host = new AppHost();

  @After
  public void restoreServer() {
    // server is a static field, so a changed setting would otherwise carry into later tests.
    AppHost.server.settings.setProperty("stop_flg", "0");
    AppHost.server.settings.setProperty("latest_ver", "1.0.0");
  }

  @Test
  public void launchReachesTopScreen() {
    // An older latest version with a two-digit part (0.10.1 < the app's 1.0.0) asks for no update.
    AppHost.server.settings.setProperty("latest_ver", "0.10.1");
    AppTopActivity top = host.launch().waitForTop(AppTopActivity.class);
    // isShown is true only when the button and all of its parents are visible.
    assertTrue(top.findViewById(R.id.btn_exercise).isShown());
  }

  @Test
  public void maintenanceShowsDialogAndNoTopScreen() {
    AppHost.server.settings.setProperty("stop_flg", "1");
    AlertDialog dialog = waitForDialog();
    assertTrue(message(dialog).startsWith("只今メンテナンス中です"));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // After OK, no screen may come up within half a second.
    assertFalse(host.waitFor(() -> host.top() != null, 500));
  }

  @Test
  public void newerVersionAsksForUpdateAndOpensStore() {
    AppHost.server.settings.setProperty("latest_ver", "1.0.1");
    AlertDialog dialog = waitForDialog();
    assertEquals("新しいバージョンがあります。アップデートしてください。", message(dialog));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // After the update alert's OK, no screen may come up within half a second either.
    assertFalse(host.waitFor(() -> host.top() != null, 500));
    // Index 0 is used because the store intent must be the first one sent outside the app.
    assertEquals("market://details?id=jp.melledex.MelledexApp.hs23gr", host.outside.get(0).getDataString());
  }

  @Test
  public void answerLackingAKeyShowsServerFault() throws JSONException {
    // The activity is only created, not started or resumed.
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
    JSONObject answer = new JSONObject("{\"stop_flg\":\"0\",\"latest_ver\":\"1.0.0\"}");
    // The check's answer reaches the splash screen without exercise_version.
    new MaintenanceHttp(splash) {
      { onPostExecute(answer); }
    };
    // The wait runs up to ten seconds for any alert to appear.
    assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
    assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("サーバに不具合が発生しております。"));
  }

  private AlertDialog waitForDialog() {
    host.launch();
    assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static String message(AlertDialog dialog) {
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }
}
