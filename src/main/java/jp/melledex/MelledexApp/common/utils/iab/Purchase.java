/*
 * Keeps only productId from the JSON. itemType and signature are not stored, and JSON without
 * productId throws JSONException.
 */
package jp.melledex.MelledexApp.common.utils.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 署名確認済みの購入情報。ストアが返した購入JSONのproductIdをSKUとする。
 */
public class Purchase {

    private final String sku;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        this.sku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return sku;
    }
}
