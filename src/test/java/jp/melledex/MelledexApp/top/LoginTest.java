/*
 * Tests the login flow and the settings and account dialogs reached from the top screen. AppHost
 * follows which activity is on top, and default shared preferences show what a login stores.
 * openLogin taps the login row and waits for the app's auth URL; type fills mail and password;
 * login chains the two and returns the top screen that follows. alertAfter runs an action, closes
 * the newest real alert with its positive button, and returns its message. dialog and settings
 * look up the DialogFragment the top screen shows under a tag such as config or account.
 */
package jp.melledex.MelledexApp.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import jp.melledex.MelledexApp.AppHost;
import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.WebViewActivity;
import jp.melledex.MelledexApp.top.view.AppTopActivity;
import jp.melledex.MelledexApp.top.view.LoginActivity;
import jp.melledex.MelledexApp.top.view.NoticeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
  private final AppHost host = new AppHost();
  private final CommonApp app = (CommonApp) RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

  private AppTopActivity launch() {
    return host.launchToTop();
  }

  /** Opens the login screen from the top screen's login row and waits for its URL list. */
  private LoginActivity openLogin(AppTopActivity top) {
    top.findViewById(R.id.btn_login_top).performClick();
    LoginActivity login = host.waitForTop(LoginActivity.class);
    // The URL list arrives asynchronously; waiting until auth_url is set keeps later taps from
    // racing it.
    host.waitFor(() -> app.auth_url != null, 10000);
    return login;
  }

  private void type(Activity a, String mail, String password) {
    ((EditText) a.findViewById(R.id.edit_mailaddress)).setText(mail);
    ((EditText) a.findViewById(R.id.edit_password)).setText(password);
  }

  /** Runs the action and returns the text of the next alert, closing it with its positive button. */
  private String alertAfter(Runnable action) {
    action.run();
    // A spinner of the top screen's reload may open after the alert, so the alert is the last
    // alert shown, not the last dialog.
    AlertDialog[] alert = new AlertDialog[1];
    assertTrue(host.waitFor(() -> {
      for (Dialog d : ShadowDialog.getShownDialogs()) {
        // ProgressDialog extends AlertDialog, so it is excluded explicitly; the loop keeps the
        // last match, which is the newest one shown.
        if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)) alert[0] = (AlertDialog) d;
      }
      return alert[0] != null;
    }, 10000));
    AlertDialog d = alert[0];
    String text = shadowOf(d).getMessage().toString();
    // The positive button may itself start the next step, such as sending the reset mail, whose
    // alert a later call picks up.
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();
    return text;
  }

  private AppTopActivity login(AppTopActivity top, String mail, String password) {
    LoginActivity login = openLogin(top);
    type(login, mail, password);
    login.findViewById(R.id.btn_login).performClick();
    // The top screen is looked up again because it need not be the instance passed in.
    return host.waitForTop(AppTopActivity.class);
  }

  /** The dialog of the fragment the top screen shows under the tag. */
  private Dialog dialog(AppTopActivity top, String tag) {
    host.settle();
    // With no fragment under the tag, findFragmentByTag gives null and the getDialog call fails
    // the test.
    return ((DialogFragment) top.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
  }

  private Dialog settings(AppTopActivity top) {
    top.findViewById(R.id.btn_setting).performClick();
    return dialog(top, "config");
  }

  @Test
  public void settingsDialogShowsVersionContactAndLogin() {
    AppTopActivity top = launch();
    Dialog d = settings(top);
    // The settings dialog's window must carry the full-screen flag.
    assertTrue((d.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertEquals("バージョン　1.0.0", ((TextView) d.findViewById(R.id.txt_version)).getText().toString());
    d.findViewById(R.id.btn_contact).performClick();
    host.settle();
    // host.outside holds intents sent outside the app, newest last; the last one must carry the
    // inquiry URL.
    assertEquals(app.getString(R.string.url_inquiry), host.outside.get(host.outside.size() - 1).getDataString());
    Button account = d.findViewById(R.id.btn_account);
    // While logged out the account button reads as login; after a login it reads as member info,
    // as the next test checks.
    assertEquals("ログイン", account.getText().toString());
    account.performClick();
    host.waitForTop(LoginActivity.class);
    host.back();
    // Backing out of the login screen must return the very same top-screen instance.
    assertSame(top, host.waitForTop(AppTopActivity.class));
    d.findViewById(R.id.right_btn).performClick();
    host.settle();
    assertFalse(d.isShowing());
  }

  @Test
  public void loginRefusesEmptyAndWrongPasswordThenLogsIn() {
    AppTopActivity top = launch();
    LoginActivity login = openLogin(top);
    type(login, "test@example.com", "");
    // An empty password brings up the enter-password alert, and the login screen stays.
    assertEquals("パスワードを入力してください", alertAfter(login.findViewById(R.id.btn_login)::performClick));
    type(login, "test@example.com", "wrong");
    View button = login.findViewById(R.id.btn_login);
    // A second tap while the login runs starts no second one, so a single answer shows.
    assertEquals("認証に失敗しました。 \nメールアドレスまたはパスワードが正しくありません。",
        alertAfter(() -> { button.performClick(); button.performClick(); }));
    // Waiting a full second shows that no further dialog, such as a second failure alert, stays
    // open or appears later.
    assertFalse(host.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing), 1000));
    // Auto-login is switched on before the good login, so the mail and password are expected in
    // preferences afterwards.
    login.findViewById(R.id.cb_autologin).performClick();
    type(login, "test@example.com", "pass1234");
    login.findViewById(R.id.btn_login).performClick();
    AppTopActivity after = host.waitForTop(AppTopActivity.class);
    // On the new top screen the login row is gone once logged in.
    assertEquals(View.GONE, after.findViewById(R.id.layout_login_top).getVisibility());
    assertTrue(prefs.getBoolean("islogin", false));
    assertEquals("test@example.com", prefs.getString("mailaddress", null));
    assertEquals("pass1234", prefs.getString("password", null));
    // The rank kept on the app comes from the server's answer for this account.
    assertEquals("premium", app.member_rank);
    assertEquals("会員情報", ((Button) settings(after).findViewById(R.id.btn_account)).getText().toString());
  }

  @Test
  public void autoLoginUsesStoredMailAndPasswordAndAccountSwitchTurnsItOff() {
    // As an earlier run with auto-login on left them.
    prefs.edit().putBoolean("autologin", true).putString("mailaddress", "free@example.com").putString("password", "free5678").commit();
    AppTopActivity top = launch();
    top.findViewById(R.id.btn_login_top).performClick();
    // Nothing is typed here: with auto-login on, the stored mail and password log in, and the wait
    // ends once a different top-screen instance is on top.
    assertTrue(host.waitFor(() -> prefs.getBoolean("islogin", false) && host.top() instanceof AppTopActivity && host.top() != top, 10000));
    AppTopActivity after = (AppTopActivity) host.top();
    assertEquals("free", app.member_rank);
    settings(after).findViewById(R.id.btn_account).performClick();
    // The account dialog, opened from the settings dialog's account button, shows under the tag
    // account.
    Switch sw = dialog(after, "account").findViewById(R.id.sw_autologin);
    assertTrue(sw.isChecked());
    sw.performClick();
    // Switching off writes false at once; the default of true makes a missing key fail this check.
    assertFalse(prefs.getBoolean("autologin", true));
  }

  @Test
  public void passwordResetShowsServerAnswer() {
    LoginActivity login = openLogin(launch());
    View reset = login.findViewById(R.id.btn_resetpassword);
    type(login, "", "");
    // With no mail address, the reset asks for one.
    assertEquals("パスワード再発行メールを送信するメールアドレスを指定してください", alertAfter(reset::performClick));
    type(login, "nobody@example.com", "");
    // With an address given, the first alert asks for confirmation, and closing it with OK sends
    // the request.
    assertEquals("nobody@example.com\nにパスワード再発行メールを送信しますか？", alertAfter(reset::performClick));
    // The action is empty because the server's answer follows the confirmation already closed, so
    // only its text is awaited.
    assertEquals("登録されていないメールアドレスです。", alertAfter(() -> {}));
    type(login, "test@example.com", "");
    // This confirmation is closed without its text being checked, since the step above already
    // covered it.
    alertAfter(reset::performClick);
    assertEquals("パスワード再発行メールを送信しました。", alertAfter(() -> {}));
  }

  @Test
  public void signUpOpensEntryPage() {
    LoginActivity login = openLogin(launch());
    login.findViewById(R.id.btn_entry).performClick();
    WebViewActivity web = host.waitForTop(WebViewActivity.class);
    // The sign-up page opens with the entry URL the app holds after the URL list loaded.
    assertEquals(app.entry_url, web.getIntent().getStringExtra("url"));
    assertEquals("新規会員登録", ((TextView) web.findViewById(R.id.webview_titlebar).findViewById(R.id.title)).getText().toString());
  }

  @Test
  public void accountDialogOpensMemberInfoAndLogsOut() {
    AppTopActivity top = login(launch(), "test@example.com", "pass1234");
    String infoUrl = app.info_url;
    app.info_url = null; // as after a restart: the URL list is loaded again only by the login screen
    Dialog config = settings(top);
    config.findViewById(R.id.btn_account).performClick();
    Dialog account = dialog(top, "account");
    assertTrue((account.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertEquals("test@example.com", ((TextView) account.findViewById(R.id.txt_mailaddress)).getText().toString());
    account.findViewById(R.id.btn_changeinfo).performClick();
    WebViewActivity web = host.waitForTop(WebViewActivity.class);
    // The mail address is appended URL-encoded, so the at sign becomes %40; the expected base is
    // the saved value even though info_url was cleared above.
    assertEquals(infoUrl + "?email=test%40example.com", web.getIntent().getStringExtra("url"));
    web.findViewById(R.id.webview_titlebar).findViewById(R.id.left_btn).performClick();
    host.waitForTop(AppTopActivity.class);
    // Logout asks for confirmation, which alertAfter closes with the positive button.
    alertAfter(account.findViewById(R.id.btn_logout)::performClick);
    assertFalse(prefs.getBoolean("islogin", true));
    // Both dialogs close on logout, and the login row shows again on the same top screen.
    assertFalse(account.isShowing() || config.isShowing());
    assertEquals(View.VISIBLE, top.findViewById(R.id.layout_login_top).getVisibility());
  }

  @Test
  public void loginFromOtherScreenBringsTopScreenForward() {
    AppTopActivity top = launch();
    top.findViewById(R.id.btn_info).performClick();
    NoticeActivity notice = host.waitForTop(NoticeActivity.class);
    // gotoTopWith passes the action name startLogin, and the top screen answers by opening the
    // login screen.
    Utils.gotoTopWith(notice, "startLogin");
    host.waitForTop(LoginActivity.class);
    host.back();
    // After back, the top screen on top must be the original instance, not a new one.
    assertSame(top, host.waitForTop(AppTopActivity.class));
  }
}
