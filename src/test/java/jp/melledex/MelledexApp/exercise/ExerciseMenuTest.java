package jp.melledex.MelledexApp.exercise;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import java.io.File;
import jp.melledex.MelledexApp.AppHost;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.WebViewActivity;
import jp.melledex.MelledexApp.exercise.view.ExerciseTopActivity;
import jp.melledex.MelledexApp.purchase.view.PurchaseActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExerciseMenuTest {
  private final Drill d = new Drill();

  @After
  public void restoreServer() {
    // Without this, the key set by failedUpdateSaysSoAndKeepsVersion would still be in effect for
    // later tests in the same JVM and make their downloads fail.
    AppHost.server.settings.setProperty("download_key", "YOUR_DOWNLOAD_KEY");
  }

  @Test
  public void menuOpensSampleListRegistrationPurchaseAndCloses() {
    ExerciseTopActivity menu = d.openMenu();
    assertEquals("問題演習", d.title());
    d.click(R.id.btn_middle);
    // The sample-level button first shows a notice whose text must equal the string resource.
    // d.ok() confirms it before the list opens.
    assertEquals(menu.getString(R.string.message_sample_middle), d.ok());
    assertEquals("中級問題一覧", d.title());
    assertEquals(asList("英語", "語彙・熟語", "数学", "方程式"), d.rows());
    d.click(R.id.left_btn);
    d.click(R.id.btn_test);
    // No logIn() call is made, so the test button asks for registration. The negative button
    // closes the prompt and leaves the menu in place.
    assertTrue(d.answer(BUTTON_NEGATIVE).startsWith("無料会員登録が必要"));
    d.click(R.id.btn_thema);
    d.answer(BUTTON_POSITIVE);
    assertEquals("http://localhost:18080/entry.html", d.host.waitForTop(WebViewActivity.class).getIntent().getStringExtra("url"));
    // finish() only marks the activity as finishing. The settle inside waitForTop destroys it and
    // resumes the menu below.
    d.host.top().finish();
    d.host.waitForTop(ExerciseTopActivity.class);
    d.click(R.id.btn_purchase);
    d.host.waitForTop(PurchaseActivity.class).finish();
    d.host.waitForTop(ExerciseTopActivity.class);
    d.click(R.id.left_btn);
    assertTrue(menu.isFinishing());
  }

  @Test
  public void sectionsPastFreeLimitAreGreyAndAskForRegistration() {
    d.openMenu();
    d.click(R.id.btn_low);
    assertEquals("初級問題一覧", d.title());
    assertEquals(asList("英語", "語彙・熟語", "文法", "会話・読解", "数学", "数と式", "方程式", "図形"), d.rows());
    // Row 3 is still open to a free user and shows black, while row 5, past the limit, is drawn in
    // grey 0xffc0c0c0.
    assertEquals("5", ((TextView) row(3).findViewById(R.id.txt_number)).getText().toString());
    assertEquals(0xff000000, ((TextView) row(3).findViewById(R.id.txt_title)).getCurrentTextColor());
    assertEquals(0xffc0c0c0, ((TextView) row(5).findViewById(R.id.txt_title)).getCurrentTextColor());
    d.tapRow(d.list(), 5);
    assertTrue(d.answer(BUTTON_NEGATIVE).startsWith("ここからは無料会員登録が必要"));
    // Back within the limit, row 3 opens the question screen at question 1.
    d.tapRow(d.list(), 3);
    d.question();
    assertEquals("初級", d.title());
    assertEquals("1", Drill.app().getModelExercise().questiondata.questionnumber);
  }

  private View row(int position) {
    return d.list().getAdapter().getView(position, null, d.list());
  }

  @Test
  public void settingsStoreSwitchesAndResetAfterConfirming() {
    ExerciseTopActivity menu = d.openMenu();
    // The record starts as checked 1, result 2, date 2026-01-01 and errcount 3. The concatenating
    // query shows it as "122026-01-013". The check reset turns it into "022026-01-013". The
    // history reset empties the date, giving "023", which also shows the date becomes an empty
    // string, since concatenating a NULL would give NULL. The result reset gives "000".
    Drill.exec("INSERT INTO T_QUESTIONINFO (chapter_number, section_number, question_number, title, checked, result, lastupdate, errcount)"
        + " VALUES ('1','1','2','t',1,2,'2026-01-01',3)");
    Drill.exec("INSERT INTO T_TESTRESULT (chapter_number, section_number, question_number, title, result) VALUES ('1','1','2','t',2)");
    // Deleting a bundled image lets the full reset's restoring of files be seen at the end, when
    // the image exists again.
    File img = new File(Utils.getExerciseDir(menu), "img/shape_triangle.png");
    assertTrue(img.delete());
    d.click(R.id.right_btn);
    // Turning the device ends the open dialog without its close button; a new one shows.
    menu = (ExerciseTopActivity) d.host.rotate().top();
    DialogFragment settings = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("config");
    assertTrue((settings.getDialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    View config = settings.getView();
    config.findViewById(R.id.sw_sound).performClick();
    assertFalse(Drill.pref().getBoolean("sound", true));
    String info = "SELECT checked || result || lastupdate || errcount FROM T_QUESTIONINFO";
    config.findViewById(R.id.btn_checkini).performClick();
    assertEquals("チェックを初期化しますか？", d.ok());
    assertEquals(asList("022026-01-013"), Drill.query(info));
    config.findViewById(R.id.btn_historyini).performClick();
    assertEquals("履歴を初期化しますか？", d.ok());
    assertEquals(asList("023"), Drill.query(info));
    config.findViewById(R.id.btn_resultini).performClick();
    assertEquals("結果を初期化しますか？", d.ok());
    assertEquals(asList("000"), Drill.query(info));
    config.findViewById(R.id.btn_reset).performClick();
    assertEquals("すべてのデータを初期化しますか？", d.ok());
    // The file comes back only after the main looper and background work have run, so the test
    // polls for it instead of checking once.
    assertTrue(d.host.waitFor(img::exists, 5000));
    assertEquals(asList("0", "0"), Drill.query("SELECT count(*) FROM T_QUESTIONINFO UNION ALL SELECT count(*) FROM T_TESTRESULT"));
    // A full reset also restores the defaults: sound back on and the last question back to
    // "0-1-1-0".
    assertTrue(Drill.pref().getBoolean("sound", false));
    assertEquals("0-1-1-0", Drill.pref().getString("lastquestion", ""));
  }

  @Test
  public void openingMenuUpdatesOlderQuestionSetFromServer() {
    d.host.launch();
    // The test waits until the app has set the extract preference before removing chapter 2's rows
    // and an image. The server's version 1.0 download must then bring back all 38 rows and the
    // image, and delete the downloaded zip.
    assertTrue(d.host.waitFor(() -> Drill.pref().getBoolean("extract", false), 10000));
    Drill.exec("DELETE FROM MST_QUESTION WHERE chapter_number = '2'");
    File img = new File(Utils.getExerciseDir(d.host.top()), "img/cm_squares.png");
    assertTrue(img.delete());
    ExerciseTopActivity menu = d.menu();
    assertEquals("1.0", Drill.pref().getString("exercise_version", ""));
    assertEquals(asList("38"), Drill.query("SELECT count(*) FROM MST_QUESTION"));
    assertTrue(img.exists());
    assertFalse(new File(menu.getFilesDir(), "exercise.zip").exists());
  }

  @Test
  public void updateWithAFileMissingIsDoneAgainNextTime() {
    // The server stub file is renamed away so the download lacks one file. The finally block puts
    // it back even if the wait fails, since later tests use the same stub directory.
    File file = new File("stubs/server/content/set/hs23gr_high_sample.json"), away = new File(file.getPath() + "~");
    d.host.launchToTop();
    Drill.exec("DELETE FROM MST_QUESTION");
    assertTrue(file.renameTo(away));
    try {
      d.click(R.id.btn_exercise);
      // The update still fills MST_QUESTION, but the version stays "0". Reopening the menu
      // therefore runs the update again, and this time it reaches 38 rows.
      assertTrue(d.host.waitFor(() -> !Drill.query("SELECT 1 FROM MST_QUESTION").isEmpty(), 10000));
    } finally {
      away.renameTo(file);
    }
    assertEquals("0", Drill.pref().getString("exercise_version", ""));
    d.click(R.id.left_btn);
    d.menu();
    assertEquals(asList("38"), Drill.query("SELECT count(*) FROM MST_QUESTION"));
  }

  @Test
  public void failedUpdateSaysSoAndKeepsVersion() {
    // With a download key other than the one the app uses, the update fails. The app reports the
    // failure in a dialog and keeps version "0".
    AppHost.server.settings.setProperty("download_key", "other");
    d.openMenu();
    assertEquals("ダウンロードに失敗しました。", d.ok());
    assertEquals("0", Drill.pref().getString("exercise_version", ""));
  }
}
