package jp.melledex.MelledexApp.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import jp.melledex.MelledexApp.AppHost;
import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.model.ModelBasic;
import jp.melledex.MelledexApp.common.model.ModelExercise;
import jp.melledex.MelledexApp.common.view.MessageActivity;
import jp.melledex.MelledexApp.common.view.WebViewActivity;
import jp.melledex.MelledexApp.exercise.view.QuestionActivity;
import jp.melledex.MelledexApp.top.view.AppTopActivity;
import jp.melledex.MelledexApp.top.view.LectureActivity;
import jp.melledex.MelledexApp.top.view.NoticeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
  /**
   * Base of every server URL the assertions compare against; help, login and movie pages are all
   * expected under it.
   */
  private static final String SERVER = "http://localhost:18080/";
  private final AppHost host = new AppHost();
  /**
   * Set only by launch, so app() and every top.findViewById need launch to run first.
   */
  private AppTopActivity top;

  private CommonApp app() {
    return (CommonApp) top.getApplication();
  }

  private AppTopActivity launch() {
    return top = host.launchToTop();
  }

  /**
   * bar is the id of a title bar layout and id a child inside it, so the same child ids (title,
   * left_btn, right_btn) can be read from different bars.
   */
  private static String bar(android.app.Activity a, int bar, int id) {
    return ((TextView) a.findViewById(bar).findViewById(id)).getText().toString();
  }

  /** Where the last intent for another app points. */
  private String outside() {
    // Settles first so posted work that starts the outside intent has run; with no intent
    // recorded, get(-1) throws instead of returning null.
    host.settle();
    return host.outside.get(host.outside.size() - 1).getDataString();
  }

  private static void alert(WebView web, String message) {
    // Acts as if the page at SERVER/hs23gr/page raised a JavaScript alert; the JsResult ignores
    // confirm and cancel, so only what the app opens is checked.
    shadowOf(web).getWebChromeClient().onJsAlert(web, SERVER + "hs23gr/page", message, new JsResult(result -> { }));
  }

  @Test
  public void noticeListShowsNewestFirstOpensLinksAndBackMarksAllSeen() {
    launch();
    ModelBasic model = app().getModelBasic();
    // The assertions below assume exactly five notices, all counted as new, before the list is
    // opened.
    assertTrue(host.waitFor(() -> model.getNoticeNewCount() == 5, 20000));
    top.findViewById(R.id.btn_info).performClick();
    NoticeActivity notices = host.waitForTop(NoticeActivity.class);
    assertEquals("お知らせ", bar(notices, R.id.notice_titlebar, R.id.title));
    ListView list = notices.findViewById(android.R.id.list);
    assertEquals(5, list.getAdapter().getCount());
    // Rows are built straight from the adapter; row 0 must hold the latest date and row 4 the
    // earliest, which proves newest-first order.
    View first = list.getAdapter().getView(0, null, list);
    assertEquals("ヘルプページを更新しました。", ((TextView) first.findViewById(R.id.txt_message)).getText().toString());
    assertEquals("2024年04月05日", ((TextView) first.findViewById(R.id.txt_date)).getText().toString());
    assertEquals(View.VISIBLE, first.findViewById(R.id.txt_new).getVisibility());
    assertEquals("2024年04月01日", ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.txt_date)).getText().toString());

    // The help notice opens help.html in another app rather than inside this one.
    list.performItemClick(first, 0, 0);
    assertEquals(SERVER + "help.html", outside());
    host.back();
    host.waitForTop(AppTopActivity.class);
    // Coming back to the top screen marks every notice as seen, so the new count drops from 5 to
    // 0.
    assertEquals(0, model.getNoticeNewCount());

    // Turned, the screen shows the list again.
    top.findViewById(R.id.btn_info).performClick();
    host.waitForTop(NoticeActivity.class);
    // rotate() recreates the notice screen, and the new list must be filled with all five rows
    // again.
    ListView turned = host.rotate().top().findViewById(android.R.id.list);
    assertEquals(5, turned.getAdapter().getCount());
  }

  @Test
  public void helpPageClosesReloadsAndFollowsItsLinks() {
    launch().findViewById(R.id.btn_help).performClick();
    WebViewActivity help = host.waitForTop(WebViewActivity.class);
    WebView web = help.findViewById(R.id.webView);
    assertEquals(SERVER + "help.html", shadowOf(web).getLastLoadedUrl());
    assertEquals("ヘルプ", bar(help, R.id.webview_titlebar, R.id.title));
    assertEquals("戻る", bar(help, R.id.webview_titlebar, R.id.left_btn));
    assertEquals("更新", bar(help, R.id.webview_titlebar, R.id.right_btn));

    // The right (更新) button clears the WebView cache and then loads help.html again.
    help.findViewById(R.id.webview_titlebar).findViewById(R.id.right_btn).performClick();
    assertTrue(shadowOf(web).wasClearCacheCalled());
    assertEquals(SERVER + "help.html", shadowOf(web).getLastLoadedUrl());
    WebViewClient client = shadowOf(web).getWebViewClient();
    // A connection error replaces the page with the bundled failed.html from res/raw.
    client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", SERVER + "help.html");
    assertEquals("file:///android_res/raw/failed.html", shadowOf(web).getLastLoadedUrl());
    assertFalse(client.shouldOverrideUrlLoading(web, SERVER + "faq.html"));
    assertTrue(client.shouldOverrideUrlLoading(web, "melledex://openurl?https://example.com/faq"));
    assertEquals("https://example.com/faq", outside());
    assertTrue(client.shouldOverrideUrlLoading(web, "melledex://return"));
    host.waitForTop(AppTopActivity.class);

    top.findViewById(R.id.btn_help).performClick();
    help = host.waitForTop(WebViewActivity.class);
    // The left (戻る) button closes the help page as well.
    help.findViewById(R.id.webview_titlebar).findViewById(R.id.left_btn).performClick();
    host.waitForTop(AppTopActivity.class);
  }

  @Test
  public void webViewTypeTwoHasNoTitleButtonsAndItsReturnLinkClosesIt() {
    launch();
    host.open(new Intent(top, WebViewActivity.class).putExtra("url", SERVER + "entry.html").putExtra("title", "t").putExtra("type", 2));
    WebViewActivity page = host.waitForTop(WebViewActivity.class);
    assertEquals(View.GONE, page.findViewById(R.id.webview_titlebar).findViewById(R.id.left_btn).getVisibility());
    assertEquals(View.GONE, page.findViewById(R.id.webview_titlebar).findViewById(R.id.right_btn).getVisibility());
    WebView web = page.findViewById(R.id.webView);
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "melledex://return"));
    host.waitForTop(AppTopActivity.class);
  }

  @Test
  public void serverPageLoginAlertOpensLoginPageWithTheAccountWhole() {
    launch();
    // Mail and password hold characters reserved in URLs, so the expected link proves each is
    // percent-encoded whole: + as %2B, @ as %40, & as %26.
    app().mailaddress = "a+b@example.com";
    app().password = "p&ss+1";
    top.findViewById(R.id.btn_help).performClick();
    // The alert message passabc makes the app open its login page with cat=lppage in another app.
    alert(host.waitForTop(WebViewActivity.class).findViewById(R.id.webView), "passabc");
    assertEquals(SERVER + "hs23gr/login?email=a%2Bb%40example.com&password=p%26ss%2B1&slug=hs23gr&check_key=YOUR_CHECK_KEY"
        + "&device=a&cat=lppage", outside());
  }

  @Test
  public void lectureLoadsLoginPageAndHandlesItsLinksAndAlerts() {
    launch();
    // As a login leaves them: the mail and password as typed, the Base64 cipher texts.
    app().mailaddress = "a+b@example.com";
    app().password = "p&ss+1";
    // The lecture URL sends base64password as password and base64mail as token_key, while the
    // lppage link from the passabc alert below sends the plain password and no token key.
    app().base64password = "q+r/s";
    app().base64mail = "t+u/v";
    top.findViewById(R.id.btn_movie).performClick();
    LectureActivity lecture = host.waitForTop(LectureActivity.class);
    WebView web = lecture.findViewById(R.id.webView);
    // Read back from default preferences so the test does not fix the exercise version itself.
    String version = PreferenceManager.getDefaultSharedPreferences(top).getString("exercise_version", null);
    assertEquals(SERVER + "hs23gr/login?email=a%2Bb%40example.com&password=q%2Br%2Fs&slug=hs23gr&check_key=YOUR_CHECK_KEY&token_key=t%2Bu%2Fv"
        + "&device=a&cat=movie&exercise_version=" + version + "&button=home&slug2=o_1_1", shadowOf(web).getLastLoadedUrl());

    WebViewClient client = shadowOf(web).getWebViewClient();
    assertTrue(client.shouldOverrideUrlLoading(web, "melledex://movie?id=3&part=1"));
    assertEquals(SERVER + "hs23gr/movie.html?id=3&part=1", shadowOf(web).getLastLoadedUrl());
    client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", SERVER + "hs23gr/movie.html");
    assertEquals("file:///android_res/raw/failed.html", shadowOf(web).getLastLoadedUrl());
    // The text after ? is shown in an alert dialog; settle lets the dialog appear before it is
    // read.
    assertTrue(client.shouldOverrideUrlLoading(web, "melledex://message?もう一度見ましょう"));
    host.settle();
    AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("もう一度見ましょう", ((TextView) message.findViewById(android.R.id.message)).getText().toString());
    message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(client.shouldOverrideUrlLoading(web, "melledex://openurl?https://example.com/a"));
    assertEquals("https://example.com/a", outside());
    // A store link for another app is replaced by this app's own store page.
    assertTrue(client.shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=other"));
    assertEquals("https://play.google.com/store/apps/details?id=jp.melledex.MelledexApp.hs23gr", outside());
    alert(web, "passabc");
    assertEquals(SERVER + "hs23gr/login?email=a%2Bb%40example.com&password=p%26ss%2B1&slug=hs23gr&check_key=YOUR_CHECK_KEY&device=a&cat=lppage", outside());
    // Alert all opens a developer page on the store; alert hs23en opens that app's store page with
    // hl=ja.
    alert(web, "all");
    assertTrue(outside().startsWith("https://play.google.com/store/apps/developer?id="));
    alert(web, "hs23en");
    assertEquals("https://play.google.com/store/apps/details?id=jp.melledex.MelledexApp.hs23en&hl=ja", outside());

    assertTrue(client.shouldOverrideUrlLoading(web, "melledex://exercise?chapter=1&section=2"));
    host.waitForTop(QuestionActivity.class);
    ModelExercise exercise = app().getModelExercise();
    assertEquals(99, exercise.currentlevel);
    assertEquals(1, exercise.currentchapter);
    assertEquals(2, exercise.currentsection);
    assertTrue(exercise.maxcount > 0);
  }

  @Test
  public void lectureClosesByTopButtonAndBack() {
    launch().findViewById(R.id.btn_movie).performClick();
    host.waitForTop(LectureActivity.class).findViewById(R.id.lecture_titlebar).findViewById(R.id.left_btn).performClick();
    host.waitForTop(AppTopActivity.class);
    top.findViewById(R.id.btn_movie).performClick();
    host.waitForTop(LectureActivity.class);
    host.back();
    host.waitForTop(AppTopActivity.class);
    // Both the top button and back close the lecture; after the second way out, running is false.
    assertFalse(app().running);
  }

  @Test
  public void scoreScreenShowsItsImageAndOkClosesIt() {
    launch();
    // While the score screen is shown, isShowMessage is true; it turns false once OK closes the
    // screen.
    host.open(new Intent(top, MessageActivity.class).putExtra("messagetype", 9));
    MessageActivity score = host.waitForTop(MessageActivity.class);
    assertTrue(app().isShowMessage);
    ImageView image = score.findViewById(R.id.img_message);
    // The image is checked by the resource id its bitmap was created from, which the Robolectric
    // shadow records.
    assertEquals(R.drawable.img_score70to90_s, shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId());
    score.findViewById(R.id.btn_ok).performClick();
    host.waitForTop(AppTopActivity.class);
    assertFalse(app().isShowMessage);
  }
}
