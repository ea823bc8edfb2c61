/*
 * Holds one process-wide CommonDatas that reads the in-app billing public key from string
 * resources, plus a static inventory model built from an Inventory's SKU and purchase maps.
 * getInstance creates the instance on its first call and runs setCommonDatas whenever isInited()
 * is false. getInventory returns null until setInventory has run.
 */
package jp.melledex.MelledexApp;

import android.app.Activity;
import android.content.res.Resources;

import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.model.IabInventoryModel;
import jp.melledex.MelledexApp.common.utils.iab.Inventory;

public class CommonDatas {

    // シングルトンパターン
    private CommonDatas(){}
    private static CommonDatas commonDatas = null;
    /**
     * Static, so every caller shares it no matter which instance setInventory was called on.
     */
    private static IabInventoryModel inventory;

//----------------------------------------------------------------------------------------------
//	■フィールド
//----------------------------------------------------------------------------------------------
    // 初期化されているか
    private boolean isInited = false;

    // 課金のライセンス
    public String iabBase64EncodedKey = null;

//----------------------------------------------------------------------------------------------
//	■メソッド
//----------------------------------------------------------------------------------------------

    /**
     *  初期化
     */
    private void setCommonDatas(final Activity activity) {
        // A null activity means there are no resources to read, so the key keeps its current
        // value, which is null on a fresh instance.
        if(activity == null) {
            return;
        }
        final Resources resources = activity.getResources();
        // 課金のライセンス
        commonDatas.iabBase64EncodedKey = resources.getString(R.string.iab_base64_public_key);
    }

    public static CommonDatas getInstance(final Activity activity)
    {
        if (CommonDatas.commonDatas ==  null)
        {
            CommonDatas.commonDatas = new CommonDatas();
        }

        if (CommonDatas.commonDatas != null && !CommonDatas.commonDatas.isInited())
        {
            CommonDatas.commonDatas.setCommonDatas(activity);
        }

        return CommonDatas.commonDatas;

    }

    public void setInventory(Inventory inventory) {
        // Builds a new model on each call, so a later call replaces the earlier inventory instead
        // of merging maps into it.
        CommonDatas.inventory = new IabInventoryModel();
        CommonDatas.inventory.setSkuMap(inventory.getSkuMap());
        CommonDatas.inventory.setPurchaseMap(inventory.getPurchaseMap());
    }

    public IabInventoryModel getInventory() {
        return CommonDatas.inventory;
    }

//----------------------------------------------------------------------------------------------
//  ■状態の取得 [get]メソッド
//----------------------------------------------------------------------------------------------

    public boolean isInited()
    {
        return this.isInited;
    }
}
