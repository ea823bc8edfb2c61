/*
 * Holds store data per SKU in two maps, where adding an entry for a SKU already present replaces
 * the earlier one. The setters keep the caller's map itself, so later adds go into that map.
 * Purchase here is this package's class, keyed by its productId.
 */
package jp.melledex.MelledexApp.common.utils.iab;

import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * ストアの商品情報と購入情報をSKUごとに保持する。
 */
public class Inventory {

    private Map<String, SkuDetails> skuMap = new HashMap<>();
    private Map<String, Purchase> purchaseMap = new HashMap<>();

    public Map<String, SkuDetails> getSkuMap() {
        return skuMap;
    }

    public void setSkuMap(Map<String, SkuDetails> skuMap) {
        this.skuMap = skuMap;
    }

    public Map<String, Purchase> getPurchaseMap() {
        return purchaseMap;
    }

    public void setPurchaseMap(Map<String, Purchase> purchaseMap) {
        this.purchaseMap = purchaseMap;
    }

    public void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    public void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    /** Returns null for a SKU the store did not describe. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }
}
