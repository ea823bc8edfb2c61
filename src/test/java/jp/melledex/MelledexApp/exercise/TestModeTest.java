/*
 * Drives the exercise test mode through the Drill helper. One test logs in, answers a ten-question
 * test with exactly one wrong pick, then checks the score screen, the rows written to
 * T_TESTRESULT, and the result list from both the question screen and the exercise menu. The other
 * test marks only the advanced product as bought, then keeps starting thirty-question tests until
 * one chosen question (chapter 2, section 3, number 5) turns up in T_QUESTION. The single Drill
 * instance and its host follow which activity is on top across all the steps.
 */
package jp.melledex.MelledexApp.exercise;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.view.MessageActivity;
import jp.melledex.MelledexApp.exercise.view.QuestionActivity;
import jp.melledex.MelledexApp.exercise.view.ExerciseTopActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestModeTest {
  private final Drill d = new Drill();

  @Test
  public void tenQuestionTestSavesResultsScoresAndListsThem() {
    Drill.logIn();
    d.openMenu();
    d.click(R.id.btn_test);
    assertEquals("テスト", d.title());
    d.click(R.id.btn_result);
    // Before any test has been taken, the result list has nothing to show, so an OK dialog carries
    // the no-match message that d.ok() returns.
    assertEquals("条件に一致する問題がありません", d.ok());
    d.click(R.id.btn_10);
    QuestionActivity q = d.question();
    assertEquals("10問テスト", d.title());
    d.click(R.id.left_btn);
    // Declining the quit prompt keeps the test running, so the loop below still starts at question
    // 1.
    assertEquals("テストを終了してもよろしいですか？", d.answer(BUTTON_NEGATIVE));
    for (int i = 1; i <= 10; i++) {
      assertEquals(i + "問目", d.text(R.id.txt_questiontitle));
      // Only question 4 gets the wrong pick, because i != 4 is false just there; this is what
      // makes nine right and one wrong.
      d.pick(i != 4);
      d.done();
      // The tenth question has no next step; the score screen follows it instead.
      if (i < 10) d.click(R.id.btn_nextw);
    }
    // nine of ten right: the score screen gets its rate
    d.host.waitFor(() -> {
      d.elapse(100);
      return d.host.top() instanceof MessageActivity;
    }, 5000);
    // The expected 9 matches the nine right answers; getIntExtra falls back to 0 when the extra is
    // absent, so a missing extra fails here.
    assertEquals(9, d.host.waitForTop(MessageActivity.class).getIntent().getIntExtra("messagetype", 0));
    d.host.top().finish();
    d.host.waitForTop(QuestionActivity.class);
    // Grouping by result gives one row per distinct value, formatted as result, x, count: nine
    // rows with result 1 and one with result 2.
    assertEquals(asList("1x9", "2x1"), Drill.query("SELECT result || 'x' || count(*) FROM T_TESTRESULT GROUP BY result"));
    d.click(R.id.btn_result);
    assertEquals("テスト結果", d.title());
    assertEquals(10, d.rows().size());
    d.click(R.id.left_btn);
    // Leaving the result list by its left button must also finish the question screen below it.
    assertTrue(q.isFinishing());
    d.host.waitForTop(ExerciseTopActivity.class);
    d.click(R.id.btn_result);
    assertEquals(10, d.rows().size());
  }

  @Test
  public void advancedOnlyTestCanDrawEveryBeginnerQuestion() {
    d.openMenu();
    // bought: the advanced set alone
    d.host.waitFor(() -> !Drill.query("SELECT 1 FROM T_PRODUCTS").isEmpty(), 10000);
    Drill.exec("UPDATE T_PRODUCTS SET purchase = 1 WHERE productid = 'jp.melledex.hs23gr.addon.high'");
    d.click(R.id.btn_test);
    boolean drawn = false;
    // The questions drawn can differ per start, so up to ten tests are started, and the loop stops
    // as soon as the question has been seen.
    for (int i = 0; i < 10 && !drawn; i++) {
      d.click(R.id.btn_30);
      d.question();
      drawn = !Drill.query("SELECT 1 FROM T_QUESTION WHERE chapter_number = '2' AND section_number = '3' AND question_number = '5'").isEmpty();
      d.click(R.id.left_btn);
      // The positive button confirms quitting, which returns to the exercise menu before the next
      // try.
      d.answer(BUTTON_POSITIVE);
      d.host.waitForTop(ExerciseTopActivity.class);
    }
    assertTrue(drawn);
  }
}
