/*
 * Wraps one BillingClient for one Activity and reports every result to a single listener. The
 * constructor starts the connection, and only a successful setup queries the SKU details for
 * skuList. That query's callback then starts the owned-purchases query, so the first
 * onSkuListResponse comes before the first onPurchaseHistoryResponse. This object is also the
 * PurchasesUpdatedListener, so purchase flows started by launchBillingFLowInApp come back through
 * onPurchasesUpdated. The disconnect callback is empty, so nothing here reconnects.
 */
package jp.melledex.MelledexApp.common.utils.iab;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.HashMap;
import java.util.List;

import jp.melledex.MelledexApp.common.utils.Utils;

/**
 * Google Play Billing との接続。接続できたら全商品の情報、続けて購入済みの商品をリスナーへ通知する。
 * 購入の完了はonPurchaseCompletedで通知し、キャンセル・失敗時は購入中ダイアログを閉じる。
 */
public class IAPHelper implements PurchasesUpdatedListener {

    public interface IAPHelperListener {
        void onSkuListResponse(HashMap<String, SkuDetails> skuDetailsList);

        void onPurchaseHistoryResponse(List<Purchase> purchaseList);

        void onCurrentPurchaseHistoryResponse(List<Purchase> purchaseList, String sku);

        void onPurchaseCompleted(Purchase purchase);
    }

    private final Activity activity;
    private final IAPHelperListener listener;
    private final List<String> skuList;
    private final BillingClient billingClient;

    public IAPHelper(Activity activity, IAPHelperListener listener, List<String> skuList) {
        this.activity = activity;
        this.listener = listener;
        this.skuList = skuList;
        // With pending purchases enabled, a purchase awaiting payment reaches onPurchasesUpdated
        // in the PENDING state, and the loop below treats it as not completed.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Any other setup code leaves the listener without SKU or purchase callbacks.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /** 全商品の情報を取得してから購入済みの商品を取得 */
    private void querySkuDetails() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, (result, detailsList) -> {
            // The map is keyed by SKU. A null detailsList still gives the listener an empty map,
            // never null, and the purchase query runs regardless of the result code.
            HashMap<String, SkuDetails> map = new HashMap<>();
            if (detailsList != null) {
                for (SkuDetails details : detailsList) {
                    map.put(details.getSku(), details);
                }
            }
            listener.onSkuListResponse(map);
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                    (r, purchases) -> listener.onPurchaseHistoryResponse(purchases));
        });
    }

    /** 購入フロー開始。developerPayloadは Play Billing が受け付けないため使わない */
    public void launchBillingFLowInApp(SkuDetails skuDetails, String developerPayload) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // When the flow does not start, the purchase progress dialog is closed here so the screen
        // is usable again.
        if (billingClient.launchBillingFlow(activity, params).getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Utils.closeAllProgressDialog();
        }
    }

    /** ストアの購入済み商品を取得して、指定の商品と共に通知(失敗時は空のリスト) */
    public void getCurrentPurchasedItemsOnStore(final String sku) {
        // The sku is handed back unchanged, so the listener can match this answer to the item it
        // asked about.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                (result, purchases) -> listener.onCurrentPurchaseHistoryResponse(purchases, sku));
    }

    public void endConnection() {
        billingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // This becomes true only when at least one purchase in the batch is PURCHASED, so a batch
        // holding only pending purchases also closes the dialog.
        boolean completed = false;
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Pending and unspecified purchases are skipped, so onPurchaseCompleted fires only
                // for paid purchases.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                // 承認しない購入はストアが払い戻すため承認する
                if (!purchase.isAcknowledged()) {
                    // The acknowledgement result is ignored, and onPurchaseCompleted runs without
                    // waiting for it.
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), r -> { });
                }
                listener.onPurchaseCompleted(purchase);
                completed = true;
            }
        }
        // キャンセル・エラー・保留中は購入中ダイアログを閉じて画面を操作できるようにする
        if (!completed) {
            Utils.closeAllProgressDialog();
        }
    }
}
