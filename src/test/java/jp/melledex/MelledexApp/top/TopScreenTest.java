/*
 * Tests the top screen after launch against the stub server. It covers the first run's content
 * import, refresh and downloads; notice popups and the badge; failed downloads; slide downloads;
 * the rating prompt; the notification permission request; going offline; member-rank refresh on
 * resume; rotation during the first run; and analytics with the back key. firstRun launches the
 * app and waits until the firsttime preference turns false. rows reads the app's SQLite file into
 * one string, and alert finds the newest shown alert. The After method clears the missing path and
 * removes the extra user that tests add to the server.
 */
package jp.melledex.MelledexApp.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import com.google.android.gms.analytics.Tracker;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import jp.melledex.MelledexApp.AppHost;
import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.model.ModelBasic;
import jp.melledex.MelledexApp.common.utils.SharedPreferencesManager;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.top.view.AppTopActivity;
import jp.melledex.MelledexApp.top.view.AppTopFragment;
import jp.melledex.MelledexApp.top.view.LoginActivity;
import jp.melledex.MelledexApp.top.view.NoticeActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TopScreenTest {
  private static final String AD_PAGE = "file:///android_res/raw/liveaidad.html";
  private final AppHost host = new AppHost();
  private final CommonApp app = (CommonApp) RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

  @After
  public void restoreServer() {
    // Tests set missing to a server path so that file fails; the empty value clears that again.
    AppHost.server.settings.setProperty("missing", "");
    AppHost.server.users.remove("test+1@example.com");
  }

  /** Starts the app and waits until the first run's import, refresh and download have ended. */
  private AppTopActivity firstRun() {
    AppTopActivity top = host.launch().waitForTop(AppTopActivity.class);
    // The first-run work must end within fifteen seconds, at which point firsttime reads false.
    assertTrue(host.waitFor(() -> !prefs.getBoolean("firsttime", true), 15000));
    return top;
  }

  private String rows(String sql) {
    // A flag of 0 is OPEN_READWRITE, so the file is opened for reading and writing.
    SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFileStreamPath("MelledexApp.sqlite").getPath(), null, 0);
    StringBuilder sb = new StringBuilder();
    try (Cursor c = db.rawQuery(sql, null)) {
      while (c.moveToNext()) {
        // Columns are joined by commas and rows by bars; for example, rows (1, x) and (2, y) give
        // 1,x|2,y, because only the first column of a later row gets a bar.
        for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? (sb.length() == 0 ? "" : "|") : ",").append(c.getString(i));
      }
    }
    // The database is closed after the cursor so each call leaves no connection open.
    db.close();
    return sb.toString();
  }

  /** The newest alert showing (popups and progress dialogs aside). */
  private AlertDialog alert() {
    AlertDialog[] found = new AlertDialog[1];
    assertTrue(host.waitFor(() -> {
      for (Dialog d : ShadowDialog.getShownDialogs()) {
        // ProgressDialog is an AlertDialog subclass, so it is excluded; the last match wins, which
        // is the newest alert.
        if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) found[0] = (AlertDialog) d;
      }
      return found[0] != null;
    }, 10000));
    return found[0];
  }

  private String adUrl(AppTopActivity top) {
    return shadowOf((android.webkit.WebView) top.findViewById(R.id.liveaidad)).getLastLoadedUrl();
  }

  @Test
  public void firstRunImportsBundledContentThenRefreshesAndDownloadsUpdates() {
    firstRun();
    // The extract preference must be true once the first run is done.
    assertTrue(prefs.getBoolean("extract", false));
    // The package renames chapter 2 and adds chapter 3 with its section and question.
    assertEquals("1,英語|2,数学Ⅰ|3,理科", rows("select chapter_number, chapter_title from MST_CHAPTER order by chapter_number"));
    assertEquals("7", rows("select count(*) from MST_SECTION"));
    assertEquals("1", rows("select count(*) from MST_QUESTION where chapter_number='3' and section_number='1' and question_number='1'"));
    // All five notice rows have exist set to 2, and five is the badge count checked in the next
    // test.
    assertEquals("common-1,2|common-2,2|hs23gr-1,2|hs23gr-2,2|hs23gr-3,2", rows("select noticeid, exist from T_NOTICE order by noticeid"));
    assertEquals("4", rows("select count(*) from T_PRODUCTS where exist = 1"));
    // Each update row must have apply set to 1; the failure tests below expect 0 or no row at all.
    assertEquals("exercise,hs23gr_update_1.zip,1|notice,notice.json,1|noticecommon,notice.json,1|products,products_android.json,1",
        rows("select name, filename, apply from T_UPDATE order by name"));
    // The downloaded package's question and image are in place; the bar counted every byte sent.
    assertEquals("fig_rect.png", rows("select image from MST_QUESTION where chapter_number='2' and section_number='3' and question_number='7'"));
    assertTrue(new File(app.getExternalFilesDir("data"), "exercise/img/fig_rect.png").isFile());
    ProgressDialog bar = null;
    // Spinners are indeterminate, so the last determinate progress dialog shown is the download
    // bar.
    for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && !((ProgressDialog) d).isIndeterminate()) bar = (ProgressDialog) d;
    assertTrue(bar.getMax() > 0);
    // Progress equal to a positive max means the bar reached its end.
    assertEquals(bar.getMax(), bar.getProgress());
  }

  @Test
  public void newNoticesShowBadgeAndPopupsOneByOneThenTheAd() {
    AppTopActivity top = firstRun();
    View info = top.findViewById(R.id.btn_info);
    // The badge is the second child of the info button's parent.
    TextView badge = (TextView) ((ViewGroup) info.getParent()).getChildAt(1);
    assertEquals("5", badge.getText().toString());
    assertTrue(badge.isShown());

    String[] shown = new String[2];
    for (int i = 0; i < 2; i++) {
      // Popups appear one at a time under the tag popup, and each pass waits for the next one.
      assertTrue(host.waitFor(() -> top.getSupportFragmentManager().findFragmentByTag("popup") != null, 5000));
      View popup = ((DialogFragment) top.getSupportFragmentManager().findFragmentByTag("popup")).requireView();
      shown[i] = ((TextView) popup.findViewById(R.id.message)).getText().toString();
      if (i == 0) {
        // The first popup shows no details button.
        assertEquals(View.GONE, popup.findViewById(R.id.btn_details).getVisibility());
      } else {
        popup.findViewById(R.id.btn_details).performClick();
        host.settle();
        assertEquals("http://localhost:18080/detail.html", host.outside.get(host.outside.size() - 1).getDataString());
        ((CheckBox) popup.findViewById(R.id.cb_display)).setChecked(true);
      }
      // The ad page stays unloaded while any popup is still open.
      assertEquals(null, adUrl(top));
      popup.findViewById(R.id.btn_close).performClick();
      host.settle();
    }
    assertEquals("アプリをご利用いただきありがとうございます。", shown[0]);
    assertEquals("2024年度版の問題を追加しました。", shown[1]);
    // Ticking the box on the second popup leaves exactly one notice flagged display = 1, namely
    // hs23gr-1.
    assertEquals("hs23gr-1", rows("select noticeid from T_NOTICE where display = 1"));
    assertEquals(AD_PAGE, adUrl(top));

    // Opening the list hides the badge.
    info.performClick();
    host.waitForTop(NoticeActivity.class);
    // Any visibility other than VISIBLE passes, so gone and invisible both count as hidden.
    assertFalse(badge.getVisibility() == View.VISIBLE);
  }

  @Test
  public void missingPackageEndsTheDownloadAsFailed() {
    // The server is made to fail the update package, so the exercise download cannot finish.
    AppHost.server.settings.setProperty("missing", "/hs23gr/update/hs23gr_update_1.zip");
    AppTopActivity top = firstRun();
    // The exercise row stays at apply 0, no popup follows, and the ad page still loads.
    assertEquals("exercise,0", rows("select name, apply from T_UPDATE where name = 'exercise'"));
    assertEquals(null, top.getSupportFragmentManager().findFragmentByTag("popup"));
    assertEquals(AD_PAGE, adUrl(top));
  }

  @Test
  public void failingListEndsTheDownloadOnceAsFailed() {
    // Here the update list itself fails, so afterwards T_UPDATE holds no row besides
    // noticecommon's.
    AppHost.server.settings.setProperty("missing", "/hs23gr/json/updateinfolist.json");
    AppTopActivity top = firstRun();
    assertEquals(AD_PAGE, adUrl(top));
    assertEquals("", rows("select name from T_UPDATE where name != 'noticecommon'"));
  }

  @Test
  public void slideDownloadTakesSlideZipThenOnlyNewerSlides() {
    File slides = new File("stubs/server/content/slide");
    // The time is rounded down to whole seconds, since file times may be kept at second precision.
    long now = System.currentTimeMillis() / 1000 * 1000;
    // slide and its page are set an hour older than slide_2, which sets the order in which the two
    // downloads pick them up.
    for (String f : new String[] {"slide", "slide/1.html"}) new File(slides, f).setLastModified(now - 3600_000);
    for (String f : new String[] {"slide_2", "slide_2/2.html"}) new File(slides, f).setLastModified(now);
    AppTopActivity top = firstRun();
    AppTopFragment fragment = (AppTopFragment) top.getSupportFragmentManager().findFragmentById(R.id.fragment_apptop);
    File data = app.getExternalFilesDir("data");

    // The fragment is called directly, without a tap, to start the slide download.
    fragment.downloadSlideData();
    assertTrue(host.waitFor(() -> prefs.getBoolean("slide", false), 10000));
    assertTrue(new File(data, "slide/1.html").isFile());
    // After the first download, only the first page is in place and T_UPDATE records slide.zip as
    // applied.
    assertFalse(new File(data, "slide/2.html").exists());
    assertEquals("slide,slide.zip,1", rows("select name, filename, apply from T_UPDATE where filename like 'slide%'"));

    // The second call must then bring in slide_2's page.
    fragment.downloadSlideData();
    assertTrue(host.waitFor(() -> new File(data, "slide/2.html").isFile(), 10000));
    // slide_2.zip's apply flag may turn 1 only after its page appears, so it gets its own wait.
    assertTrue(host.waitFor(() -> rows("select apply from T_UPDATE where filename = 'slide_2.zip'").equals("1"), 5000));
  }

  private void openings(int count, String selection) {
    // Both values are stored as strings through SharedPreferencesManager and read back as strings.
    SharedPreferencesManager.writeSharedPreference(app, "count_number_of_times_app_open", String.valueOf(count));
    SharedPreferencesManager.writeSharedPreference(app, "recent_selection_dialog_rating", selection);
  }

  private String stored(String key) {
    return SharedPreferencesManager.readSharedPreference(app, key, null);
  }

  @Test
  public void ratingPromptAtTenthOpeningStoresLater() {
    // With nine openings stored, this launch shows the rating prompt; afterwards the stored count
    // reads 11.
    openings(9, "later");
    firstRun();
    AlertDialog d = alert();
    assertEquals("アプリ評価のお願い", shadowOf(d).getTitle().toString());
    // The neutral button keeps later as the stored choice and closes the prompt.
    d.findViewById(R.id.btn_neutral).performClick();
    host.settle();
    assertFalse(d.isShowing());
    assertEquals("later", stored("recent_selection_dialog_rating"));
    assertEquals("11", stored("count_number_of_times_app_open"));
  }

  @Test
  public void ratingPromptAgainAtSixteenthOpeningOpensStoreOnGood() {
    // Fifteen stored openings with an earlier later choice bring the prompt again.
    openings(15, "later");
    firstRun();
    AlertDialog d = alert();
    ((android.widget.Button) d.findViewById(R.id.btn_positive)).performClick();
    host.settle();
    assertEquals("good", stored("recent_selection_dialog_rating"));
    // Choosing good stores good and opens the store page for this app id.
    assertEquals("market://details?id=jp.melledex.MelledexApp.hs23gr", host.outside.get(host.outside.size() - 1).getDataString());
  }

  @Test
  public void notificationPermissionAskedAfterVersionChangeThenSettingsWhenDenied() {
    // With notifications off, the app asks for POST_NOTIFICATIONS once the stored version code
    // changes.
    shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
    AppTopActivity top = firstRun();
    assertTrue(host.waitFor(() -> shadowOf(top).getLastRequestedPermission() != null, 5000));
    org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
    assertEquals("android.permission.POST_NOTIFICATIONS", request.requestedPermissions[0]);
    // The version code is stored as 1 by the time of the request.
    assertEquals("1", stored("version_code_key"));

    // The denial is fed straight into the result callback, which answers with the notification
    // settings dialog.
    top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    AlertDialog d = alert();
    assertEquals("通知権限設定", shadowOf(d).getTitle().toString());
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();
    Intent settings = host.outside.get(host.outside.size() - 1);
    assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
    // The settings intent names this package in the APP_PACKAGE extra.
    assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
  }

  @Test
  public void lostNetworkShowsOfflineNotice() {
    firstRun();
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network together with the connectivity broadcast acts as a lost connection.
    shadowOf(cm).setActiveNetworkInfo(null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    AlertDialog d = alert();
    assertEquals("ただいまオフライン中です", shadowOf(d).getMessage().toString());
    // The app's isConnect flag must read false once offline.
    assertFalse(app.isConnect);
  }

  @Test
  public void memberRankIsAskedAgainWhenTheTopScreenResumes() {
    // The server's users map each mail to a password and a rank, separated by a comma.
    AppHost.server.users.setProperty("test+1@example.com", "pass1234,premium");
    AppTopActivity top = firstRun();
    host.closePopups(top);
    top.findViewById(R.id.btn_login_top).performClick();
    LoginActivity login = host.waitForTop(LoginActivity.class);
    ((EditText) login.findViewById(R.id.edit_mailaddress)).setText("test+1@example.com");
    ((EditText) login.findViewById(R.id.edit_password)).setText("pass1234");
    assertTrue(host.waitFor(() -> app.auth_url != null, 10000));
    // A copy of the progress bars open before the login, kept to compare after the resume.
    List<ProgressDialog> shown = new ArrayList<>(Utils.progressBars);
    login.findViewById(R.id.btn_login).performClick();
    AppTopActivity again = host.waitForTop(AppTopActivity.class);
    // The resume closes the progress dialogs of the screens before it and lets them go.
    assertTrue(Collections.disjoint(shown, Utils.progressBars));
    // Once the login returns to the top screen, the rank is asked again and becomes premium.
    assertTrue(host.waitFor(() -> "premium".equals(app.member_rank), 5000));
    host.closePopups(again);

    // The rank changes on the server; leaving the top screen and coming back must pick up free.
    AppHost.server.users.setProperty("test+1@example.com", "pass1234,free");
    again.findViewById(R.id.btn_info).performClick();
    host.waitForTop(NoticeActivity.class);
    host.back();
    host.waitForTop(AppTopActivity.class);
    assertTrue(host.waitFor(() -> "free".equals(app.member_rank), 5000));
  }

  @Test
  public void turningTheScreenDuringTheFirstRunRefreshesOnce() {
    host.launch().waitForTop(AppTopActivity.class);
    int[] refreshes = {0};
    // The handler counts EVENT_UPDATE_END messages, and returning false lets the handler's own
    // handling go on as well.
    app.getModelBasic().addHandler(new Handler(Looper.getMainLooper(), m -> {
      if (m.what == ModelBasic.EVENT_UPDATE_END) refreshes[0]++;
      return false;
    }));
    // Rotating during the first run must not start a second refresh, so exactly one end event is
    // expected.
    host.rotate();
    assertTrue(host.waitFor(() -> !prefs.getBoolean("firsttime", true), 15000));
    assertEquals(1, refreshes[0]);
  }

  @Test
  public void analyticsAndBackTwiceWithinTenSecondsLeaves() {
    AppTopActivity top = firstRun();
    boolean seen = false;
    // Some sent hit must carry the app id and version in its &cd field.
    for (java.util.Map<String, String> hit : Tracker.SENT_HITS) seen |= "hs23gr 1.0.0".equals(hit.get("&cd"));
    assertTrue(seen);

    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    top.dispatchKeyEvent(back);
    // The first back only shows the press-again toast.
    assertEquals("終了する場合は、もう一度バックボタンを押してください", ShadowToast.getTextOfLatestToast());
    // Letting eleven seconds pass ends the ten-second window.
    ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
    top.dispatchKeyEvent(back);
    // The second back therefore counts as a first one again, so a second toast shows and the task
    // stays.
    assertFalse(shadowOf(top).isTaskMovedToBack());
    assertEquals(2, ShadowToast.shownToastCount());
    top.dispatchKeyEvent(back);
    // A third back, inside the new window, moves the task to the back.
    assertTrue(shadowOf(top).isTaskMovedToBack());
  }
}
