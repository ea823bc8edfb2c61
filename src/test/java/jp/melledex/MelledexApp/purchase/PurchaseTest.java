/*
 * Covers the purchase screen reached from the exercise menu, with the billing library's test
 * purchases set per test and cleared after each one. openPurchase launches to the top screen,
 * waits until the model holds four products, and then walks through the exercise menu to the
 * purchase screen. row builds a list row straight from the adapter so its text, icon and button
 * states can be read. The tests check the product rows and a buy that returns nothing, a paid buy
 * that marks the product and installs add-on questions, a restore that leaves the product
 * unbought, and the detail page with both ways out.
 */
package jp.melledex.MelledexApp.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import java.util.Collections;
import jp.melledex.MelledexApp.AppHost;
import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.model.ModelBasic;
import jp.melledex.MelledexApp.common.view.WebViewActivity;
import jp.melledex.MelledexApp.exercise.view.ExerciseTopActivity;
import jp.melledex.MelledexApp.purchase.view.PurchaseActivity;
import jp.melledex.MelledexApp.top.view.AppTopActivity;
import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
  private static final String MIDDLE = "jp.melledex.hs23gr.addon.middle";
  private final AppHost host = new AppHost();

  @After
  public void unpaid() {
    // setTestPurchases is called on the class, so the value is shared; clearing it here keeps one
    // test's purchase from reaching the next test.
    BillingClient.setTestPurchases(Collections.emptyList());
  }

  /** From the top screen (once its refresh has stored the products) through the exercise menu. */
  private PurchaseActivity openPurchase() {
    // When the exercise menu is already on top, as on the second openPurchase in the detail test,
    // the launch and the product wait are skipped.
    if (!(host.top() instanceof ExerciseTopActivity)) {
      AppTopActivity top = host.launchToTop();
      // getProductList is called again on every poll, and the wait holds only once it reports
      // success and exactly four products are loaded, matching the four rows checked below.
      assertTrue(host.waitFor(() -> model().getProductList() && model().productlist.size() == 4, 20000));
      top.findViewById(R.id.btn_exercise).performClick();
    }
    host.waitForTop(ExerciseTopActivity.class).findViewById(R.id.btn_purchase).performClick();
    PurchaseActivity screen = host.waitForTop(PurchaseActivity.class);
    host.waitFor(() -> false, 200); // the billing client answers the product query
    return screen;
  }

  /** Fetched each time: the exercise menu's content update puts a new ModelBasic into the app. */
  private static ModelBasic model() {
    return ((CommonApp) RuntimeEnvironment.getApplication()).getModelBasic();
  }

  private static View row(PurchaseActivity screen, int i) {
    ListView list = screen.findViewById(android.R.id.list);
    // A null convertView makes the adapter bind a fresh row on each call, so what is read reflects
    // the adapter's current data rather than an old view.
    return list.getAdapter().getView(i, null, list);
  }

  private static String alert() {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    // Returns null when no alert has been shown or the latest one is closed, so the waits on it
    // keep polling.
    return d != null && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
  }

  private static Purchase storePurchase(String sku) throws JSONException {
    // The JSON carries the product id, purchase state 0, and a token built from the id; the second
    // argument is the signature text.
    return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"t-" + sku + "\"}", "c2lnbmF0dXJl");
  }

  @Test
  public void listsProductsAndUnpaidBuyLeavesThemUnbought() {
    PurchaseActivity screen = openPurchase();
    ListView list = screen.findViewById(android.R.id.list);
    assertEquals(4, list.getAdapter().getCount());
    String[] texts = {"中級と上級の追加問題をまとめて利用できます。", "中級の追加問題です。", "上級の追加問題です。", "ブラウザで使えるWeb版のご案内です。"};
    int[] icons = {R.drawable.title_chujyokyu, R.drawable.title_chukyu, R.drawable.title_jyokyu, R.drawable.title_melledex};
    for (int i = 0; i < 4; i++) {
      View r = row(screen, i);
      assertEquals(texts[i], ((TextView) r.findViewById(R.id.purchase_text)).getText().toString());
      assertEquals(icons[i], shadowOf(((ImageView) r.findViewById(R.id.purchase_image)).getDrawable()).getCreatedFromResId());
      // The row at index 3 keeps both its buy and restore buttons invisible, while the other three
      // rows show them.
      assertEquals(i == 3 ? View.INVISIBLE : View.VISIBLE, r.findViewById(R.id.btn_buy).getVisibility());
      assertEquals(i == 3 ? View.INVISIBLE : View.VISIBLE, r.findViewById(R.id.btn_restore).getVisibility());
    }

    row(screen, 1).findViewById(R.id.btn_buy).performClick();
    // This gives the billing answer time to arrive; with no test purchases set, the buy yields
    // nothing.
    host.waitFor(() -> false, 200);
    Dialog spinner = ShadowDialog.getLatestDialog();
    // The spinner opened for the buy must be closed again, with the buy button re-enabled and
    // product 1 still unbought.
    assertFalse(spinner.isShowing());
    assertTrue(row(screen, 1).findViewById(R.id.btn_buy).isEnabled());
    assertFalse(model().isProductPurchased(1));
  }

  @Test
  public void paidPurchaseMarksProductUnlocksLevelAndDownloadsAddon() throws Exception {
    // The store reports the middle add-on as bought; model product index 1 and list row 1 both
    // refer to it.
    BillingClient.setTestPurchases(Collections.singletonList(storePurchase(MIDDLE)));
    PurchaseActivity screen = openPurchase();
    row(screen, 1).findViewById(R.id.btn_buy).performClick();

    // The wait runs up to ten seconds for the download-complete alert, which must appear for the
    // test to go on.
    assertTrue(host.waitFor(() -> "追加コンテンツのダウンロードが完了しました。".equals(alert()), 10000));
    assertFalse(row(screen, 1).findViewById(R.id.btn_buy).isEnabled());
    assertFalse(row(screen, 0).findViewById(R.id.btn_buy).isEnabled()); // the set holding it
    // Row 2 stays buyable, and model product 2 stays unbought, after only the middle add-on is
    // paid.
    assertTrue(row(screen, 2).findViewById(R.id.btn_buy).isEnabled());
    assertTrue(model().isProductPurchased(1));
    assertFalse(model().isProductPurchased(2));
    // the add-on's question (chapter 1, section 2, level 1, number 8) is now in the question table
    SQLiteDatabase db = SQLiteDatabase.openDatabase(screen.getFileStreamPath("MelledexApp.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    try {
      assertEquals(1, DatabaseUtils.queryNumEntries(db, "MST_QUESTION",
          "chapter_number = ? and section_number = ? and level = ? and question_number = ?", new String[] {"1", "2", "1", "8"}));
    } finally {
      // Closing in finally releases the handle even when the count check fails.
      db.close();
    }
  }

  @Test
  public void restoreRejectsUnverifiedStorePurchase() throws Exception {
    BillingClient.setTestPurchases(Collections.singletonList(storePurchase(MIDDLE)));
    PurchaseActivity screen = openPurchase();
    row(screen, 1).findViewById(R.id.btn_restore).performClick();
    // The store does report the middle add-on, yet restore ends with the no-restorable-purchase
    // alert and leaves the row buyable.
    assertTrue(host.waitFor(() -> "復元できる購入情報がありません。".equals(alert()), 2000));
    assertTrue(row(screen, 1).findViewById(R.id.btn_buy).isEnabled());
    assertFalse(model().isProductPurchased(1));
  }

  @Test
  public void detailOpensProductPageAndBothWaysOutCloseAndUnregister() {
    PurchaseActivity screen = openPurchase();
    row(screen, 0).findViewById(R.id.btn_detail).performClick();
    WebViewActivity page = host.waitForTop(WebViewActivity.class);
    // The expected URL holds the token as the literal text null, together with the slug and device
    // parameters.
    assertEquals("http://localhost:18080/detail.html?slug=hs23gr&token_key=null&device=a", page.getIntent().getStringExtra("url"));
    assertEquals("詳細", page.getIntent().getStringExtra("title"));
    page.findViewById(R.id.webview_titlebar).findViewById(R.id.left_btn).performClick();

    host.waitForTop(PurchaseActivity.class);
    screen.findViewById(R.id.purchase_titlebar).findViewById(R.id.left_btn).performClick();
    host.waitForTop(ExerciseTopActivity.class);
    // Leaving by the title bar's left button must finish the purchase screen, not just cover it.
    assertTrue(screen.isFinishing());

    openPurchase();
    // The second exit uses the system back key to check the same path out.
    host.back();
    host.waitForTop(ExerciseTopActivity.class);
    // neither closed screen still answers the model's events
    model().eventShowWebView("http://localhost:18080/detail.html");
    host.waitFor(() -> false, 200);
    assertTrue(host.top() instanceof ExerciseTopActivity);
    // No activity start may have been requested by that event.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }
}
