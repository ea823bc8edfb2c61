package jp.melledex.MelledexApp.exercise;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.List;
import jp.melledex.MelledexApp.AppHost;
import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dto.ChoiceData;
import jp.melledex.MelledexApp.exercise.view.ExerciseTopActivity;
import jp.melledex.MelledexApp.exercise.view.QuestionActivity;
import jp.melledex.MelledexApp.top.view.AppTopActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What a user does and sees on the exercise screens, for the tests of this package. */
final class Drill {
  final AppHost host = new AppHost();
  private AlertDialog seen;

  /** Opens the exercise menu from the top screen and waits for the question-set update it starts. */
  ExerciseTopActivity openMenu() {
    host.launchToTop();
    return menu();
  }

  /** Presses the top screen's Exercise button. */
  ExerciseTopActivity menu() {
    click(R.id.btn_exercise);
    ExerciseTopActivity menu = host.waitForTop(ExerciseTopActivity.class);
    host.waitFor(() -> !"0".equals(pref().getString("exercise_version", "0")) || dialog() != null, 10000);
    return menu;
  }

  /** Lets the given time pass on the main looper's clock (delayed work, drawable animations). */
  void elapse(long millis) {
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    host.settle();
  }

  static android.content.SharedPreferences pref() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  static CommonApp app() {
    return (CommonApp) RuntimeEnvironment.getApplication();
  }

  /** Logs in as a stand-in user the way a successful login leaves it. */
  static void logIn() {
    pref().edit().putString("mailaddress", "test@example.com").putBoolean("islogin", true).commit();
  }

  FragmentActivity top() {
    return (FragmentActivity) host.top();
  }

  void click(int id) {
    top().findViewById(id).performClick();
    host.settle();
  }

  String title() {
    return text(R.id.title);
  }

  String text(int id) {
    return ((TextView) top().findViewById(id)).getText().toString();
  }

  ListView list() {
    return top().findViewById(android.R.id.list);
  }

  /** Texts of the list's rows (the first TextView of each row). */
  List<String> rows() {
    ListView lv = list();
    List<String> out = new ArrayList<>();
    for (int i = 0; i < lv.getAdapter().getCount(); i++) {
      View row = lv.getAdapter().getView(i, null, lv);
      out.add(row instanceof TextView ? ((TextView) row).getText().toString() : firstText(row));
    }
    return out;
  }

  private static String firstText(View v) {
    if (v instanceof TextView) return ((TextView) v).getText().toString();
    if (v instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
        String s = firstText(((android.view.ViewGroup) v).getChildAt(i));
        if (s != null) return s;
      }
    }
    return null;
  }

  void tapRow(ListView lv, int position) {
    lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    host.settle();
  }

  /** A newly shown alert dialog (not a progress dialog), else null. */
  AlertDialog dialog() {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    return d != null && !(d instanceof android.app.ProgressDialog) && d != seen && d.isShowing() ? d : null;
  }

  /** Text of the newly shown dialog; answers it with the button (0 = leave it open). */
  String answer(int button) {
    if (!host.waitFor(() -> dialog() != null, 5000)) throw new AssertionError("no dialog");
    AlertDialog d = dialog();
    seen = d;
    TextView tv = d.findViewById(android.R.id.message);
    if (tv == null || tv.getText().length() == 0) tv = d.findViewById(R.id.tvMessage);
    String text = tv.getText().toString();
    if (button != 0) {
      d.getButton(button).performClick();
      host.settle();
    }
    return text;
  }

  String ok() {
    return answer(DialogInterface.BUTTON_POSITIVE);
  }

  // ---- question screen ----

  ListView choices() {
    ViewFlipper vf = top().findViewById(R.id.view_flipper);
    return top().findViewById(vf.getDisplayedChild() == 0 ? R.id.choice_list1 : R.id.choice_list2);
  }

  /** Picks the right choices of the shown question, or one wrong one. */
  void pick(boolean right) {
    List<ChoiceData> cs = app().getModelExercise().questiondata.choiceslist;
    for (int i = 0; i < cs.size(); i++) {
      if ((cs.get(i).correct == 1) == right) {
        tapRow(choices(), i);
        if (!right) return;
      }
    }
  }

  /** The question screen's answer button (exercise or test footer). */
  void done() {
    View b = top().findViewById(R.id.btn_done);
    (b != null ? b : top().findViewById(R.id.btn_done_wide)).performClick();
    host.settle();
  }

  QuestionActivity question() {
    return host.waitForTop(QuestionActivity.class);
  }

  private static SQLiteDatabase db() {
    Application a = RuntimeEnvironment.getApplication();
    return SQLiteDatabase.openDatabase(a.getFileStreamPath("MelledexApp.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
  }

  /** First column of each row the query gives, from the app's database. */
  static List<String> query(String sql, String... args) {
    SQLiteDatabase db = db();
    List<String> out = new ArrayList<>();
    try (Cursor c = db.rawQuery(sql, args)) {
      while (c.moveToNext()) out.add(c.getString(0));
    } finally {
      db.close();
    }
    return out;
  }

  static void exec(String sql) {
    SQLiteDatabase db = db();
    db.execSQL(sql);
    db.close();
  }
}
