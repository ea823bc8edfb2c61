/*
 * Checks how the messaging service turns incoming messages into notifications, and how tapping one
 * ends in a dialog on the top screen. push fills a bundle with notification keys, hands it to a
 * freshly built service, checks the posted notification, and returns its tap intent. The fake task
 * list set in push decides whether that intent targets the top screen or the splash screen. tapped
 * opens the intent through AppHost and finds the push dialog. The title and body also go into
 * default shared preferences, and the stored body is emptied once the dialog has shown it.
 */
package jp.melledex.MelledexApp.hs23gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;
import com.google.firebase.messaging.RemoteMessage;
import java.util.Collections;
import jp.melledex.MelledexApp.AppHost;
import jp.melledex.MelledexApp.top.view.AppTopActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
  private final AppHost host = new AppHost();

  /**
   * Hands the service a message as the messaging service does, with the task list a device keeps
   * (the app's task while it has screens, none before), and returns the posted notification's tap
   * intent after checking the notification.
   */
  private Intent push(String title, String body) {
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.baseActivity = new ComponentName(app, SplashActivity.class);
    // host.top() is null until a test has launched a screen, so the task list is empty exactly
    // while the app has no screens.
    shadowOf(app.getSystemService(ActivityManager.class)).setTasks(host.top() == null ? Collections.emptyList() : Collections.singletonList(task));
    Bundle data = new Bundle();
    // The gcm.n. keys are the ones RemoteMessage reads a notification's title and body from;
    // without them the message carries data only.
    data.putString("gcm.n.e", "1");
    data.putString("gcm.n.title", title);
    data.putString("gcm.n.body", body);
    receive(data);
    // The service is expected to post under id 0; if nothing was posted, getNotification gives
    // null and the next check fails.
    Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    assertEquals("10001", n.getChannelId());
    assertEquals(R.drawable.push, n.getSmallIcon().getResId());
    assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(body, n.extras.getString(Notification.EXTRA_TEXT));
    // Auto-cancel removes the notification from the shade once it is tapped.
    assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    // A device's PendingIntent.getActivity asks the given Context for the package.
    assertEquals(app.getPackageName(), shadowOf(n.contentIntent).getSavedContext().getPackageName());
    // The saved intent is what the device would start on a tap; callers check its component and
    // flags.
    return shadowOf(n.contentIntent).getSavedIntent();
  }

  private void receive(Bundle data) {
    // A new service is built for each message, so nothing carries over between receives except
    // preferences and system services.
    Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
  }

  @Test
  public void messageWhileRunningOpensResumedScreen() {
    host.launch().waitForTop(AppTopActivity.class);
    Intent tap = push("お知らせ", "新しい問題を追加しました");
    assertEquals(AppTopActivity.class.getName(), tap.getComponent().getClassName());
    // CLEAR_TOP brings the running top screen forward instead of stacking a second copy on it.
    assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    assertEquals("お知らせ", prefs.getString("titlePushNotification", null));
    assertEquals("新しい問題を追加しました", prefs.getString("msgPushNotification", null));
  }

  @Test
  public void dataOnlyMessageShowsAndStoresNothing() {
    Bundle data = new Bundle();
    data.putString("chapter", "3");
    receive(data);
    assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    // A data-only message leaves the stored body unset, so the null default comes back.
    assertEquals(null, prefs.getString("msgPushNotification", null));
  }

  @Test
  public void messageWithNoScreenResumedOpensSplash() {
    // No screen has been launched here, so push sets an empty task list and the tap goes through
    // the splash screen.
    Intent tap = push("お知らせ", "本文");
    assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
  }

  /** Taps a pushed message and returns the push dialog that the top screen shows. */
  private Dialog tapped(String body) {
    // Nothing runs before the tap, so the intent starts at the splash screen and the test waits
    // until the top screen is reached.
    host.open(push("お知らせ", body));
    host.waitForTop(AppTopActivity.class);
    Dialog d = null;
    for (Dialog shown : ShadowDialog.getShownDialogs()) {
      // The last showing dialog that has a message view is kept; that is the push dialog.
      if (shown.isShowing() && shown.findViewById(R.id.tvMessageDialog) != null) d = shown;
      // Every shown dialog is checked, so any progress spinner still showing fails the test.
      assertFalse(shown.isShowing() && shown instanceof ProgressDialog);
    }
    assertNotNull(d);
    return d;
  }

  @Test
  public void tappedMessageShowsPushDialogOnTopScreen() {
    Dialog d = tapped("新しい問題を追加しました");
    assertEquals("お知らせ", ((TextView) d.findViewById(R.id.tvTitleDialog)).getText().toString());
    assertEquals("新しい問題を追加しました", ((TextView) d.findViewById(R.id.tvMessageDialog)).getText().toString());
    // After the dialog shows it, the stored body is set to the empty string rather than removed,
    // so the null default does not come back.
    assertEquals("", prefs.getString("msgPushNotification", null));
    d.findViewById(R.id.layoutButtonOK).performClick();
    assertFalse(d.isShowing());
  }

  @Test
  public void pushDialogIsClosedWithItsScreen() {
    Dialog d = tapped("本文");
    // Rotation recreates the activity; the dialog that belonged to the old instance must not stay
    // showing.
    host.rotate();
    assertFalse(d.isShowing());
  }
}
