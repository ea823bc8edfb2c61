/*
 * Owns a database access object and two in-memory lists, notices and products, and passes most
 * requests straight through to that object, returning its result unchanged. The notice and product
 * load methods empty their list and then let the database fill the same list, so the list holds
 * only the latest query's rows. Each event method turns one happening into a call to the inherited
 * eventDispatch with a numeric code, two int slots and one object payload. getModelBasicData and
 * setModelBasicData move both lists in and out as one bundle and share the list objects.
 */
package jp.melledex.MelledexApp.common.model;

import android.content.Context;

import java.util.ArrayList;

import jp.melledex.MelledexApp.common.EventHandlerDispatch;
import jp.melledex.MelledexApp.common.dao.DBAccess;
import jp.melledex.MelledexApp.common.dto.ModelBasicData;
import jp.melledex.MelledexApp.common.dto.NoticeData;
import jp.melledex.MelledexApp.common.dto.ProductData;

public class ModelBasic extends EventHandlerDispatch {
	public DBAccess db;

	/**
	 * Event codes sent as the first eventDispatch argument; they are distinct values from 1 to 19,
	 * with 3 declared out of order further down, so a new code must not reuse any of them.
	 */
	public static final int EVENT_LOADING_BAR_SHOW = 1;
	public static final int EVENT_LOADING_BAR_HIDE = 2;
	public static final int EVENT_UPDATE_END = 4;
	public static final int EVENT_POPUP_CLOSE = 5;
	public static final int EVENT_DOWNLOAD_START = 6;
	public static final int EVENT_DOWNLOAD_PROGRESS = 7;
	public static final int EVENT_DOWNLOAD_END = 8;
	public static final int EVENT_DOWNLOAD_FAILURE = 9;
	public static final int EVENT_UNZIP_END = 10;
	public static final int EVENT_LOADING_BAR_MESSAGE = 3;
	public static final int EVENT_NETWORK_OFFLINE = 11;
	public static final int EVENT_SHOW_WEBVIEW = 12;
	public static final int EVENT_ADDONDOWNLOAD_START = 13;
	public static final int EVENT_ADDONDOWNLOAD_END = 14;
	public static final int EVENT_ADDONDOWNLOAD_FAILURE = 15;
	public static final int EVENT_PURCHASE_PRODUCT = 16;
	public static final int EVENT_RESTORE_PRODUCT = 17;
	public static final int EVENT_REFRESH_AID = 18;
	public static final int EVENT_NOTIFICATION_PERMISSION = 19;
	
	public ArrayList<NoticeData> noticelist;
	public ArrayList<ProductData> productlist;
	public Context mContext;

	/**
	 * Builds the database access from the same context and starts both lists empty, so the load
	 * methods can call size on them before any data has been set.
	 */
	public ModelBasic(Context context) {
		mContext = context;
		db = new DBAccess(context);
		noticelist = new ArrayList<NoticeData>();
		productlist = new ArrayList<ProductData>();
	}

	/**
	 * The bundle holds these same list objects, not copies, so a later load that clears and
	 * refills a list also changes what the bundle shows.
	 */
	public ModelBasicData getModelBasicData() {
		return new ModelBasicData(noticelist, productlist);
	}

	/**
	 * Replaces both list references with the bundle's; the bundle must carry non-null lists, since
	 * the load methods call size on them.
	 */
	public void setModelBasicData(ModelBasicData modelbasicdata) {
		noticelist = modelbasicdata.noticelist;
		productlist = modelbasicdata.productlist;
	}
	
	public void clearTables(){
		db.clearTables();
	}

    /**
     * The message string is the payload, and the two int slots are sent as zero.
     */
    public void eventShowLoadingBar(String message) {
        eventDispatch(EVENT_LOADING_BAR_SHOW, 0, 0, message);
    }

    public void eventHideLoadingBar() {
        eventDispatch(EVENT_LOADING_BAR_HIDE, 0, 0, null);
    }

    public void eventFinishUpdate() {
        eventDispatch(EVENT_UPDATE_END, 0, 0, null);
    }

    public void eventClosePopup() {
        eventDispatch(EVENT_POPUP_CLOSE, 0, 0, null);
    }

    /**
     * The file size goes in the first int slot and the file path becomes the payload.
     */
    public void eventDownloadStart(int filesize, String filepath) {
        eventDispatch(EVENT_DOWNLOAD_START, filesize, 0, filepath);
    }

    /**
     * The read value goes in the first int slot unchanged, so whether it is a running total or a
     * chunk size is up to the caller.
     */
    public void eventDownloadProgress(int read){
        eventDispatch(EVENT_DOWNLOAD_PROGRESS, read, 0, null);
    }

    /**
     * Splits one outcome into two codes: true sends 8 and false sends 9, both with no payload.
     */
    public void eventFinishDownload(boolean success) {
        if(success){
            eventDispatch(EVENT_DOWNLOAD_END, 0, 0, null);
        } else {
            eventDispatch(EVENT_DOWNLOAD_FAILURE, 0, 0, null);
        }
    }

    public void eventUnzipEnd() {
        eventDispatch(EVENT_UNZIP_END, 0, 0, null);
    }

    public void eventLoadingBarMessage(String message) {
        eventDispatch(EVENT_LOADING_BAR_MESSAGE, 0, 0, message);
    }

    public void eventShowOfflineMessage() {
        eventDispatch(EVENT_NETWORK_OFFLINE, 0, 0, null);
    }

    public void eventShowWebView(String url) {
        eventDispatch(EVENT_SHOW_WEBVIEW, 0, 0, url);
    }

    /**
     * The ProductData itself is the payload, as with the purchase and restore events.
     */
    public void eventStartAddonDownload(ProductData productdata) {
        eventDispatch(EVENT_ADDONDOWNLOAD_START, 0, 0, productdata);
    }


    /**
     * Splits the outcome the same way as eventFinishDownload, using codes 14 and 15.
     */
    public void eventFinishAddonDownload(boolean success) {
        eventDispatch(success ? EVENT_ADDONDOWNLOAD_END : EVENT_ADDONDOWNLOAD_FAILURE, 0, 0, null);
    }

    public void eventPurchaseProduct(ProductData data) {
        eventDispatch(EVENT_PURCHASE_PRODUCT, 0, 0, data);
    }

    public void eventRestoreProduct(ProductData data) {
        eventDispatch(EVENT_RESTORE_PRODUCT, 0, 0, data);
    }

    public void eventRefreshAID() {
        eventDispatch(EVENT_REFRESH_AID, 0, 0, null);
    }

    public void eventCheckNotificationPermission() {
        eventDispatch(EVENT_NOTIFICATION_PERMISSION, 0, 0, null);
    }
	
  // DBAccessクラス用
	public boolean insertUpdate(String name, String filename, String lastupdate) {
		return db.insertUpdate(name, filename, lastupdate);
	}

    public boolean updateUpdateData(String name, String filename, String lastupdate) {
        return db.updateUpdateData(name, filename, lastupdate);
    }

    public boolean removeUpdateData() {
        return db.removeUpdateData();
    }

    public boolean removeUpdateData(String name) {
        return db.removeUpdateData(name);
    }

    public boolean removeUpdateData(String name, String filename) {
        return db.removeUpdateData(name, filename);
    }
	
	public int checkUpdate(String name, String filename, String lastupdate) {
		return db.checkUpdate(name, filename, lastupdate);
	}

    public String getSlideLastUpdate() {
        return db.getSlideLastUpdate();
    }

    /**
     * Clears the list first so rows from an earlier load are not left behind, then fills it in
     * place and returns whatever the database call reports.
     */
    public boolean getNoticeList() {
        if(noticelist.size()> 0){
            noticelist.clear();
        }
        return db.getNoticeList(noticelist);
    }

    /**
     * Uses the same clear-then-fill as getNoticeList but through the popup query, so it replaces
     * any full notice list loaded before it.
     */
    public boolean getNoticePopupList() {
        if(noticelist.size()> 0){
            noticelist.clear();
        }
        return db.getNoticePopupList(noticelist);
    }
	
    public int checkNoticeUpdate(String noticeid, String lastupdate) {
        return db.checkNoticeUpdate(noticeid, lastupdate);
    }
	
	public boolean setNoticeDisplayed(String noticeid) {
		return db.setNoticeDisplayed(noticeid);
	}
	
    public boolean updateNoticeData(NoticeData data) {
        return db.updateNoticeData(data);
    }
	
	public boolean initializeNoticeExist(int exist) {
		return db.initializeNoticeExist(exist);
	} 

    public boolean updateNoticeExist(String noticeid) {
        return db.updateNoticeExist(noticeid);
    }
	
	public boolean confirmedNoticeData(){
		return db.confirmedNoticeData();
	}
	
    public boolean insertNoticeData(NoticeData data) {
        // Null data returns false without reaching the database.
        if(data == null)
            return false;	    	
        return db.insertNoticeData(data);
    }

    public boolean removeNoticeDataAll() {
        return db.removeNoticeDataAll();
    }
	
	public boolean removeNoticeDataNoExist() {
		return db.removeNoticeDataNoExist();
	}
	
	public int getNoticeNewCount() {
		return db.getNoticeNewCount();
	}

    /**
     * Uses the same clear-then-fill pattern as the notice loads, for products.
     */
    public boolean getProductList() {
        if(productlist.size() > 0){
            productlist.clear();
        }
        return db.getProductList(productlist);
    }
	
	public boolean checkPurchase() {
		// True when the database purchase count is above zero; zero or a negative value gives
		// false.
		return (db.getIsPurchase() > 0) ? true : false;
	}
	
    public int checkProductUpdate(String productid, String lastupdate) {
        return db.checkProductUpdate(productid, lastupdate);
    }
	
	public boolean setProductPurchased(String relation){
		return db.setProductPurchased(relation);
	}

    public boolean setProductPurchased2(String relation) {
        return db.setProductPurchased2(relation);
    }

    public boolean checkProduct(String productid){
        return db.checkProduct(productid);
    }

    public boolean delProductPurchased(String productid) {
        return db.delProductPurchased(productid);
    }

    public boolean delProductPurchased2(String relation) {
        return db.delProductPurchased2(relation);
    }

    public boolean updateProductData(ProductData data){
        return db.updateProductData(data);
    }

    public boolean initializeProductExist() {
        return db.initializeProductExist();
    }

    public boolean updateProductExist(String productid) {
        return db.updateProductExist(productid);
    }
	
	public boolean insertProductData(ProductData data){
		return db.insertProductData(data);
	}
	
	public boolean removeProductDataNoExist() {
		return db.removeProductDataNoExist();
	}
	
    public boolean isProductPurchased(int status) {
        return db.isProductPurchased(status);
    }
	
	public boolean removeQuestionInfoAll(){
		return db.removeQuestionInfoAll();
	}
	
	public boolean removeTestResultAll(){
		return db.removeTestResultAll();
	}

    public boolean removeDataAll() {
        return db.removeDataAll();
    }

    public boolean deleteWebProduct(String productid) {
        return db.deleteWebProduct(productid);
    }

    public boolean updateNoticeExist0(String noticeid) {
        return db.updateNoticeExist0(noticeid);
    }
}
