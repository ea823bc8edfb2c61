/*
 * Tests the missed, checked and history lists reached from the exercise menu. Answer records are
 * written straight into T_QUESTIONINFO, and each screen's rows are then compared with what they
 * should show. The answered helper inserts by column position, so its values must follow the
 * table's column order. Each title is built as "語彙・熟語 No " plus the question number, which lets
 * rows() output be matched. question() reads which question a row opened and returns to the menu,
 * so each test can go on from there.
 */
package jp.melledex.MelledexApp.exercise;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import androidx.fragment.app.DialogFragment;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.exercise.view.ExerciseTopActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
  private final Drill d = new Drill();

  /** Answer records as answering leaves them: question, checked, result (1 right, 2 wrong), date, error count. */
  private static void answered(String q, int checked, int result, String date, int errcount) {
    // Every record goes into chapter '1', section '1', and the title includes q so it can be found
    // again.
    Drill.exec("INSERT INTO T_QUESTIONINFO VALUES ('1','1','" + q + "','語彙・熟語 No " + q + "'," + checked + "," + result + ",'" + date + "'," + errcount + ")");
  }

  private String question() {
    d.question();
    String q = Drill.app().getModelExercise().questiondata.questionnumber;
    d.click(R.id.left_btn);
    // Waiting for the menu to be back on top keeps the next click from landing on the closing
    // question screen.
    d.host.waitForTop(ExerciseTopActivity.class);
    return q;
  }

  private void condition(int item) {
    d.click(R.id.btn_condition);
    d.host.waitFor(() -> d.dialog() != null, 5000);
    AlertDialog list = d.dialog();
    // The condition dialog's items are chosen by position, and the settle lets the choice reach
    // the menu's condition text.
    list.getListView().performItemClick(null, item, item);
    d.host.settle();
  }

  @Test
  public void missListFiltersByConditionAndOpensQuestion() {
    d.openMenu();
    // Question 2 was wrong last time with one error, and question 3 was right but has two errors.
    // The default condition lists only question 2. Condition 2 (two or more errors) lists only
    // question 3. Condition 3 (three or more) matches neither record, so the app shows a notice
    // instead of a list.
    answered("2", 0, 2, "2026-03-01", 1);
    answered("3", 0, 1, "2026-03-01", 2);
    d.click(R.id.btn_miss);
    assertEquals("前回間違えた問題", d.text(R.id.condition_text));
    d.click(R.id.btn_sample);
    assertEquals(asList("語彙・熟語 No 2"), d.rows());
    condition(2);
    assertEquals("過去2回以上間違えた問題", d.text(R.id.condition_text));
    d.click(R.id.btn_sample);
    assertEquals(asList("語彙・熟語 No 3"), d.rows());
    condition(3);
    d.click(R.id.btn_sample);
    assertEquals("条件に一致する問題がありません", d.ok());
    d.click(R.id.left_btn);
    d.click(R.id.btn_miss);
    // The last chosen condition is still shown after the menu is left and the missed list is
    // opened again.
    assertEquals("過去3回以上間違えた問題", d.text(R.id.condition_text));
    condition(1);
    d.click(R.id.btn_sample);
    d.tapRow(d.list(), 1);
    assertEquals("3", question());
  }

  @Test
  public void checkListOpensQuestionAndEditModeRemovesChecks() {
    d.openMenu();
    d.click(R.id.btn_check);
    assertEquals("チェックされた問題が一つもありません", d.ok());
    answered("2", 1, 1, "2026-03-01", 0);
    answered("3", 1, 2, "2026-03-01", 1);
    d.click(R.id.btn_check);
    assertEquals("チェック問題", d.title());
    assertEquals(asList("語彙・熟語 No 2", "語彙・熟語 No 3"), d.rows());
    d.tapRow(d.list(), 1);
    assertEquals("3", question());
    // The first press of the right button enters edit mode after a notice. Tapping both rows then
    // marks them, and the second press asks before removing both checks, so the checked sum drops
    // to 0 and the screen returns to the menu.
    d.click(R.id.right_btn);
    d.ok();
    d.tapRow(d.list(), 0);
    d.tapRow(d.list(), 1);
    d.click(R.id.right_btn);
    assertEquals("チェックされたアイテムを削除しますか？", d.ok());
    assertEquals(asList("0"), Drill.query("SELECT sum(checked) FROM T_QUESTIONINFO"));
    assertEquals("問題演習", d.title());
  }

  @Test
  public void historyListsDaysAndTheirResults() {
    ExerciseTopActivity menu = d.openMenu();
    d.click(R.id.btn_history);
    assertEquals("条件に一致する問題が一つもありません", d.ok());
    answered("2", 0, 1, "2026-03-01", 0);
    answered("3", 0, 2, "2026-03-01", 1);
    answered("4", 0, 2, "2026-03-05", 1);
    d.click(R.id.btn_history);
    assertEquals("履歴", d.title());
    // Days are grouped from the records' dates and listed newest first, so the two 2026-03-01
    // answers share one row.
    assertEquals(asList("2026年03月05日", "2026年03月01日"), d.rows());
    d.tapRow(d.list(), 1);
    assertEquals("2026年03月01日", d.title());
    assertEquals(asList("語彙・熟語 No 2", "語彙・熟語 No 3"), d.rows());
    d.tapRow(d.list(), 0);
    assertEquals("2", question());
    // resetting checks leaves the open result list as it is
    d.click(R.id.right_btn);
    View config = ((DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("config")).getView();
    config.findViewById(R.id.btn_checkini).performClick();
    d.ok();
    // The settings dialog's own right button closes it, and settle runs the work that follows the
    // closing.
    config.findViewById(R.id.right_btn).performClick();
    d.host.settle();
    assertEquals(asList("語彙・熟語 No 2", "語彙・熟語 No 3"), d.rows());
    d.click(R.id.left_btn);
    // Going back lands on the day list again, whose row 0 is still the newest day.
    d.tapRow(d.list(), 0);
    assertEquals("2026年03月05日", d.title());
  }
}
