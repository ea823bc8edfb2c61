/*
 * Tests the question screen, with either a logged-in or a free user. It covers answering and the
 * records answering writes, moving between questions and sections, the explanation dialog, and
 * scaling of question images. INFO packs each record of chapter 2, section 1 into one string, so a
 * whole answered record can be compared at once. Each test starts from the menu through
 * Drill.openMenu and reaches a question through the low-level list or the continue button.
 */
package jp.melledex.MelledexApp.exercise;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import androidx.fragment.app.DialogFragment;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.exercise.view.QuestionActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class QuestionTest {
  private final Drill d = new Drill();
  /**
   * The string is "number:" followed by result, errcount and checked. For example, "2:211" is
   * question 2, answered wrongly, with one error, and checked, while "1:100" is a right answer
   * with no error and no check.
   */
  private static final String INFO =
      "SELECT question_number || ':' || result || errcount || checked FROM T_QUESTIONINFO WHERE chapter_number = '2' AND section_number = '1'";

  @Test
  public void answersNoneRightAndWrongAndStoresThem() {
    // Row 5 is past the free limit, so the user is logged in first.
    Drill.logIn();
    d.openMenu();
    d.click(R.id.btn_low);
    d.tapRow(d.list(), 5);
    QuestionActivity q = d.question();
    assertEquals("初級", d.title());
    assertEquals("ア", ((TextView) d.choices().getAdapter().getView(0, null, d.choices()).findViewById(R.id.txt_number)).getText().toString());
    // Answering with no choice picked gives only a notice, and no record is written until
    // pick(true) and done().
    d.done();
    assertEquals("選択がありません。", d.ok());
    d.pick(true);
    d.done();
    assertEquals(asList("1:100"), Drill.query(INFO));
    d.click(R.id.btn_next);
    assertEquals("2", Drill.app().getModelExercise().questiondata.questionnumber);
    d.pick(false);
    d.done();
    d.click(R.id.btn_check);
    assertEquals(asList("1:100", "2:211"), Drill.query(INFO));
    // The value ends with 2-1-2, which matches INFO's chapter '2' and section '1' and the question
    // 2 just answered.
    assertEquals("0-2-1-2", Drill.pref().getString("lastquestion", ""));
    // the explanation shows the same text each time it is opened
    assertEquals(smallSpans(q), smallSpans(q));
    d.click(R.id.left_btn);
    assertTrue(q.isFinishing());
  }

  /** Opens the explanation, counts the small-text spans in its first text and closes it. */
  private int smallSpans(QuestionActivity q) {
    d.click(R.id.btn_detail);
    View comment = ((DialogFragment) q.getSupportFragmentManager().findFragmentByTag("comment")).getView();
    Spanned text = (Spanned) ((TextView) ((android.view.ViewGroup) comment.findViewById(R.id.comments)).getChildAt(0)).getText();
    comment.findViewById(R.id.btn_close).performClick();
    d.host.settle();
    return text.getSpans(0, text.length(), RelativeSizeSpan.class).length;
  }

  @Test
  @Config(qualifiers = "w200dp")
  public void questionImageWiderThanTheScreenIsShrunkToItsWidth() {
    Drill.logIn();
    d.openMenu();
    d.click(R.id.btn_low);
    d.tapRow(d.list(), 7);
    QuestionActivity q = d.question();
    assertEquals("fig_triangle.png", Drill.app().getModelExercise().questiondata.image);
    ViewFlipper vf = q.findViewById(R.id.view_flipper);
    // The ViewFlipper holds two question pages, and the displayed child decides which image view
    // belongs to the current question.
    ImageView image = q.findViewById(vf.getDisplayedChild() == 0 ? R.id.img_question1 : R.id.img_question2);
    assertEquals(200, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
  }

  @Test
  public void continueFromStartAsksAtSectionEndUntilSwitchedOff() {
    d.openMenu();
    d.click(R.id.btn_continue);
    QuestionActivity q = d.question();
    assertEquals("2", Drill.app().getModelExercise().questiondata.questionnumber);
    d.click(R.id.btn_prev);
    assertEquals("これより前に問題はありません", d.ok());
    // Starting from question 2, four Next presses reach question 6. The fifth Next at the
    // section's end asks to move on, and the negative answer stays on question 6.
    for (int i = 0; i < 4; i++) d.click(R.id.btn_next);
    d.click(R.id.btn_next);
    assertEquals("次の章に移動しますか？", d.answer(BUTTON_NEGATIVE));
    assertEquals("6", Drill.app().getModelExercise().questiondata.questionnumber);
    d.click(R.id.right_btn);
    View config = ((DialogFragment) q.getSupportFragmentManager().findFragmentByTag("config")).getView();
    // Once the move switch is off, Next goes straight to the next section's question 1 with no
    // dialog. substring(2) drops the value's first field.
    config.findViewById(R.id.sw_move).performClick();
    config.findViewById(R.id.right_btn).performClick();
    d.host.settle();
    d.click(R.id.btn_next);
    assertEquals(null, d.dialog());
    assertEquals("1-2-1", Drill.pref().getString("lastquestion", "").substring(2));
  }

  @Test
  public void freeUserStopsAtLimitWithRegistration() {
    d.openMenu();
    d.click(R.id.btn_low);
    d.tapRow(d.list(), 3);
    d.question();
    for (int i = 0; i < 4; i++) d.click(R.id.btn_next);
    // Entering at row 3 and pressing Next four times reaches question 5 of section 3. The next
    // press crosses the free limit and asks for registration, and its positive answer opens the
    // web page.
    assertEquals("0-1-3-5", Drill.pref().getString("lastquestion", ""));
    d.click(R.id.btn_next);
    assertTrue(d.answer(BUTTON_POSITIVE).startsWith("ここからは無料会員登録が必要"));
    assertNotNull(d.host.waitForTop(jp.melledex.MelledexApp.common.view.WebViewActivity.class));
  }
}
