/*
 * Runs the purchase screen, linking Google Play Billing through IAPHelper to the shared
 * ModelBasic. Creating the helper passes every product id from ModelBasic, and its listener fills
 * an Inventory stored in CommonDatas with SKU details and signature-checked purchases. Buy and
 * restore taps arrive from the list as ModelBasic messages to mHandler, which records productdata
 * and starts the store request. The result comes back through a listener callback, which marks the
 * product purchased in ModelBasic, refreshes the list fragment and shows a dialog. The single
 * progressDialog field is closed before each new dialog is shown, so only one is tracked at a
 * time.
 */
package jp.melledex.MelledexApp.purchase.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.melledex.MelledexApp.CommonDatas;
import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dao.ServerAccess;
import jp.melledex.MelledexApp.common.dto.ProductData;
import jp.melledex.MelledexApp.common.model.ModelBasic;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.utils.iab.IAPHelper;
import jp.melledex.MelledexApp.common.utils.iab.Inventory;
import jp.melledex.MelledexApp.common.view.BaseActivity;
import jp.melledex.MelledexApp.common.view.WebViewActivity;
import jp.melledex.MelledexApp.common.view.AlertDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリ購入画面用Actibity
 */
public class PurchaseActivity extends BaseActivity
{
	/** 購入・復帰対象の製品 */
	private ProductData productdata = null;
	/** メインContext */
	private Context context = null;
	/** モデルクラス */
	private ModelBasic modelbasic = null;
	/** 共有情報 */
	private CommonApp commonApp  = null;

	/**
	 * Response codes compared against the RESPONSE_CODE extra in onActivityResult; 9 and 10 have
	 * no branch there and fall through to an empty detail message.
	 */
	private static final int BILLING_RESPONSE_RESULT_OK = 0;//成功
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;//ユーザーによるキャンセル
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;//リクエストされた種類の請求が、このAPIバージョンではサポートされていない
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;//リクエストされた商品が購入できない
	private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;//本アプリ開発エラー
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;//請求サービスに深刻なエラーが発生
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;//商品がすでに購入済み
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;//商品が購入済みではないため、消費できない
	private static final int BILLING_NETWORK_REQUEST_FAILED = 9;//ネットワーク通信失敗
	private static final int BILLING_GOOGLE_PLAY_WORK_FAILED = 10;//Google Play側の作業失敗

	/**
	 * Request code that onActivityResult matches before it reads any billing result.
	 */
	private static final int REQUESTCODE = 1001;

	/**
	 * Set only on a fresh create, and used as the context for CommonDatas lookups.
	 */
	Activity activity;
	private IAPHelper iapHelper;
	private ArrayList<String> productsID;

	/**
	 * Each call builds a fresh Inventory and a new IAPHelper. The listener writes into that
	 * Inventory, so CommonDatas always holds the one from the latest call. modelbasic must already
	 * be set, because getAllSKU reads it.
	 */
	protected void initIabAndQueryInventoryAsync(){
		final Inventory inv = new Inventory();

		iapHelper = new IAPHelper(this, new IAPHelper.IAPHelperListener() {
			@Override
			public void onSkuListResponse(HashMap<String, SkuDetails> skuDetailsList) {
				// Every SKU returned is added before the Inventory is published, so getSkuDetails
				// can find it in startPurchaseFlow.
				for (SkuDetails sku : skuDetailsList.values()) {
					inv.addSkuDetails(sku);
				}
				CommonDatas.getInstance(activity).setInventory(inv);
			}

			@Override
			public void onPurchaseHistoryResponse(List<Purchase> purchaseList) {
				// Each history entry is kept only if its signature verifies against
				// iabBase64EncodedKey; a verified entry whose JSON fails to parse is logged and
				// skipped.
				for(int i=0; i<purchaseList.size(); i++){
					//購入履歴から文字列を取得
					String json = purchaseList.get(i).getOriginalJson();
					String sig = purchaseList.get(i).getSignature();

					//署名チェック
					if (Security.verifyPurchase(
							CommonDatas.getInstance(activity).iabBase64EncodedKey,
							json, sig)) {

						//アイテム情報を取得
						try {
							jp.melledex.MelledexApp.common.utils.iab.Purchase p = new jp.melledex.MelledexApp.common.utils.iab.Purchase("inapp", json, sig);
							inv.addPurchase(p);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onCurrentPurchaseHistoryResponse(List<Purchase> purchaseList, String sku) {
				// purchased becomes true only when a verified record has productId equal to sku
				// and purchaseState 0; records for other SKUs never clear it. For example, records
				// [other SKU, sku in state 0] give true, and records [sku in state 1] give false.
				boolean purchased = false;
				for(int i=0; i<purchaseList.size(); i++){
					//購入履歴から文字列を取得
					String json = purchaseList.get(i).getOriginalJson();
					String sig = purchaseList.get(i).getSignature();

					//署名チェック
					if (!Security.verifyPurchase(
							CommonDatas.getInstance(activity).iabBase64EncodedKey,
							json, sig)) {
						continue;
					}

					// A record missing either field leaves one of these null and is then ignored
					// by the check below.
					String responseSku = null, state = null;
					try {
						JSONObject object = new JSONObject(json);
						responseSku = object.getString("productId");
						state = object.getString("purchaseState");
					} catch (JSONException e) {
						purchased = false;
					}

					if(responseSku != null && state != null){
						if(sku.equals(responseSku)){
							//購入済みか否か確認
							int purchaseState = Integer.parseInt(state);
							if (0 == purchaseState) {
								//購入済み
								purchased = true;
							}
						}else if(!sku.equals(responseSku)){
							if(!purchased)
								purchased = false;
						}
					}
				}

				// The outcome goes to restoreProductCurrent, which closes the restore progress
				// dialog and shows the result.
				restoreProductCurrent(sku, purchased);
			}

			@Override
			public void onPurchaseCompleted(Purchase info) {
				// Builds the helper again so the Inventory picks up the new purchase, then records
				// the result and confirms it with a toast.
				initIabAndQueryInventoryAsync();
				resultProductPurchased(info);
				Toast.makeText(context, "購入に成功しました。ありがとうございます。", Toast.LENGTH_SHORT).show();

			}
		}, getAllSKU());
	}

	/**
	 * Returns the cached list when it has at least one id; otherwise reloads the product list from
	 * ModelBasic. So an empty product list is reloaded on every call.
	 */
	public List<String> getAllSKU(){
		if(productsID != null && productsID.size() >= 1){
			return productsID;
		}

		productsID = new ArrayList<>();
		modelbasic.getProductList();
		for (ProductData data : modelbasic.productlist) {
			productsID.add(data.productid);
		}
		return productsID;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		context = this.getApplicationContext();
		commonApp   = (CommonApp)(getApplicationContext());
		modelbasic  = commonApp.getModelBasic();
		// Registered here and removed in close, so ModelBasic messages reach this screen while it
		// is open.
		modelbasic.addHandler(mHandler);

		// On recreation from saved state, this block does not run, so the helper and layout are
		// not set here.
		if (savedInstanceState == null)
		{
			activity = this;
			initIabAndQueryInventoryAsync();

			setContentView(R.layout.purchase_activity);
		}
	}

	/**
	 * Returns an explicit intent for the billing bind service only when exactly one service in the
	 * com.android.vending package resolves; zero or several matches give null.
	 */
	private Intent getExplicitIapIntent() {
		PackageManager pm = context.getPackageManager();
		Intent implicitIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		implicitIntent.setPackage("com.android.vending");
		List<ResolveInfo> resolveInfos = pm.queryIntentServices(implicitIntent, 0);
		if (resolveInfos == null || resolveInfos.size() != 1) {
			return null;
		}
		ResolveInfo resolveInfo = resolveInfos.get(0);
		String packageName = resolveInfo.serviceInfo.packageName;
		String className = resolveInfo.serviceInfo.name;
		ComponentName component = new ComponentName(packageName, className);
		Intent explicitIntent = new Intent();
		explicitIntent.setComponent(component);
		return explicitIntent;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Releases the billing connection if onCreate created one.
		if (iapHelper != null)
			iapHelper.endConnection();
	}

	/**
	 * この画面を閉じる
	 */
	public void close()
	{
		// Stops ModelBasic messages to this screen before the progress dialog is closed and the
		// activity finishes.
		modelbasic.removeHandler(mHandler);
		Utils.closeProgress(progressDialog);
		finish();
	}

	/**
	 * 購入結果を表示
	 * @param purchase
	 */
	private void resultProductPurchased(Purchase purchase)
	{
		Utils.closeProgress(progressDialog);
		// Marks the purchase's first SKU as purchased. The add-on download starts only when the
		// productdata set by the purchase event has both a filename and a json.
		modelbasic.setProductPurchased(purchase.getSkus().get(0));
		changeBuyButton();

		Utils.showAlertDialog(this, getString(R.string.message_purchase_success), getString(R.string.str_confirm), AlertDialogFragment.YES_ONLY_ALERT);
		if (!TextUtils.isEmpty(productdata.filename) && !TextUtils.isEmpty(productdata.json)) modelbasic.eventStartAddonDownload(productdata);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// A missing RESPONSE_CODE extra counts as OK. So with RESULT_OK, response 7 shows the
		// failure text followed by the already-owned message, while response 9 shows the failure
		// text with an empty detail.
		if (requestCode == REQUESTCODE) {
			int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			Utils.closeProgress(progressDialog);
			if (resultCode == RESULT_OK) {
				if(response == BILLING_RESPONSE_RESULT_OK){
					modelbasic.setProductPurchased(productdata.productid);
					changeBuyButton();
					Utils.showAlertDialog(this, getString(R.string.message_purchase_success), getString(R.string.str_confirm), AlertDialogFragment.YES_ONLY_ALERT);
				}else{
					String mes = "";
					if(response == BILLING_RESPONSE_RESULT_USER_CANCELED){
						mes = getString(R.string.message_cancel_error);
					}else if(response == BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE){
						mes = getString(R.string.message_version_error);
					}else if(response == BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE){
						mes = getString(R.string.message_nopurchase_error);
					}else if(response == BILLING_RESPONSE_RESULT_DEVELOPER_ERROR){
						mes = getString(R.string.message_illegal_error);
					}else if(response == BILLING_RESPONSE_RESULT_ERROR){
						mes = getString(R.string.message_fatal_error);
					}else if(response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED){
						mes = getString(R.string.message_owner_error);
					}else if(response == BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED){
						mes = getString(R.string.str_error);
					}
					Utils.showAlertDialog(this, getString(R.string.message_purchase_failure)+"\n"+mes, getString(R.string.str_confirm), AlertDialogFragment.YES_ONLY_ALERT);
				}
			}else if (resultCode == RESULT_CANCELED) {
				Utils.showAlertDialog(this, getString(R.string.message_purchase_cancel), getString(R.string.str_confirm), AlertDialogFragment.YES_ONLY_ALERT);
			}else {
				Utils.showAlertDialog(this, getString(R.string.message_purchase_failure), getString(R.string.str_confirm), AlertDialogFragment.YES_ONLY_ALERT);
			}
		}
	}

	//-------------
	// アプリ購入・復帰処理
	//-------------
	/**
	 * 購入メッセージ表示
	 * @param productid 製品id
	 */
	private void startPurchaseFlow(String productid)
	{
		//プログレスダイアログ表示
		Utils.closeProgress(progressDialog);
		// Any open dialog is closed first so the field points only at this new one.
		progressDialog = Utils.showProgress(PurchaseActivity.this, new StringBuilder(getString(R.string.message_purchase_progress)).append("...").toString());

		//購入フロー開始
		SkuDetails skuDetails = CommonDatas.getInstance(activity).getInventory().getSkuDetails(productid);
		// Looks up the SKU in the Inventory that the helper's SKU callback filled, then launches
		// the billing flow with the fixed payload string.
		iapHelper.launchBillingFLowInApp(skuDetails, "developerPayload");
	}

	/**
	 * 復帰メッセージ表示
	 * @param productid 製品id
	 */
	private void startRestoreProduct(String productid)
	{
		//プログレスダイアログ表示
		Utils.closeProgress(progressDialog);
		progressDialog = Utils.showProgress(PurchaseActivity.this, new StringBuilder(getString(R.string.message_restore_progress)).append("...").toString());

		//復帰
		iapHelper.getCurrentPurchasedItemsOnStore(productid);
	}

	/**
	 * 復帰処理結果
	 * @param currentID
	 * @param purchased 購入済みか否か
	 */
	private void restoreProductCurrent(String currentID, Boolean purchased)
	{
		Utils.closeProgress(progressDialog);

		if(!purchased)
		{
			Utils.showAlertDialog(this, getString(R.string.message_restore_error), getString(R.string.str_confirm), AlertDialogFragment.YES_ONLY_ALERT);
		}
		else
		{
			// Marks productdata, set by EVENT_RESTORE_PRODUCT before the query, as purchased;
			// currentID is not used for this.
			modelbasic.setProductPurchased(productdata.productid);
			changeBuyButton();

			Utils.showAlertDialog(this, getString(R.string.message_restore_success), getString(R.string.str_confirm), AlertDialogFragment.YES_ONLY_ALERT);
		}
	}

	//-----------------------
	// WebViewを表示
	//-----------------------
	/**
	 * 詳細ページ表示用
	 * @param url
	 */
	private void showDetail(String url)
	{
		//追加情報
		String weburl ="";
		// Adds the product directory, the account token and the device flag as query parameters; a
		// url "u" becomes "u?slug=<productdir>&token_key=<base64mail>&device=a".
		weburl   = new StringBuilder(url).append("?slug=").append(getString(R.string.productdir)).append("&token_key=").append(commonApp.base64mail).append("&device=a").toString();

		Intent intent = new Intent(PurchaseActivity.this, WebViewActivity.class);
		intent.putExtra("url", weburl);
		intent.putExtra("title", getString(R.string.str_detail));
		startActivity(intent);
	}

	//---------------------
	// プログレスダイアログ表示用処理
	//---------------------
	/**
	 * 最大値
	 * @param max 最大値
	 */
	private void setProgressMax(int max)
	{
		// Needs the horizontal dialog created by EVENT_DOWNLOAD_START.
		progressDialog.setMax(max);
	}
	/**
	 * プログレスダイアログ更新用
	 * @param count カウント
	 */
	private void updateProgress(int count)
	{
		// Adds count to the current progress, so each message carries a step size and not a
		// running total.
		progressDialog.incrementProgressBy(count);
	}

	//--------------------
	//
	// ListFragmentに通知
	//
	//--------------------
	/**
	 * アンドロイドマーケットから通知された情報を
	 * ListFragmentへ通知
	 */
	private void changeBuyButton()
	{
		// Found by id in this activity's layout; when the fragment isn't present, nothing is
		// refreshed.
		PurchaseListFragment listFragment = (PurchaseListFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_purchase);

		if(listFragment != null)
			listFragment.refresh();
	}

	/**
	 * ModelからActivityへのインターフェース
	 * 決まったこと(Activity)の通知
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			//-----------------
			//プログレス関係
			//-----------------
			case ModelBasic.EVENT_LOADING_BAR_SHOW:
				//プログレス表示
				Utils.closeProgress(progressDialog);
				progressDialog = Utils.showProgress(PurchaseActivity.this, (String)msg.obj);
				break;

			case ModelBasic.EVENT_LOADING_BAR_HIDE:
				//プログレス削除
				Utils.closeProgress(progressDialog);
				break;

			case ModelBasic.EVENT_DOWNLOAD_START:
				//横型プログレス表示と最大数設定
				Utils.closeProgress(progressDialog);
				// arg1 carries the total size of the download, which becomes the bar's maximum.
				progressDialog = Utils.showProgress(PurchaseActivity.this, (String)msg.obj, Utils.ProgressType.HORIZONTAL);
				setProgressMax(msg.arg1);
				break;

			case ModelBasic.EVENT_DOWNLOAD_PROGRESS:
				//プログレス更新
				updateProgress(msg.arg1);
				break;

			case ModelBasic.EVENT_SHOW_WEBVIEW:
				// 詳細表示
				showDetail((String)msg.obj);
				break;

			case ModelBasic.EVENT_ADDONDOWNLOAD_START:
				//アドオンダウンロード
				ProductData dat = (ProductData)msg.obj;
				// A new ServerAccess is created for each request; the download then reports
				// through the progress and ADDONDOWNLOAD end or failure events.
				ServerAccess sa = new ServerAccess(context);
				sa.downloadAddon(dat.filename, dat.json);
				break;

			case ModelBasic.EVENT_ADDONDOWNLOAD_END:
				//ダウンロード成功
                //アプリ購入状態の更新
                changeBuyButton();
				// After a successful download the list is refreshed and the user is told with a
				// confirm-only dialog.
				Utils.showAlertDialog(PurchaseActivity.this, getString(R.string.message_download_success), getString(R.string.str_confirm), AlertDialogFragment.YES_ONLY_ALERT);
				break;

			case ModelBasic.EVENT_ADDONDOWNLOAD_FAILURE:
				//ダウンロード失敗
				Utils.showAlertDialog(PurchaseActivity.this, getString(R.string.message_download_error), getString(R.string.str_confirm), AlertDialogFragment.YES_ONLY_ALERT);
				break;
			//-----------------
			//購入関係
			//-----------------
			case ModelBasic.EVENT_PURCHASE_PRODUCT:
			//アプリ購入
				productdata = (ProductData)msg.obj;
				startPurchaseFlow(productdata.productid);
				break;

			case ModelBasic.EVENT_RESTORE_PRODUCT:
			//アプリ復帰
				productdata = (ProductData)msg.obj;
				startRestoreProduct(productdata.productid);
				break;
			}
		}
	};

}
