/*
 * A WebView that shows an ad page from a raw resource. Once the page has loaded, it passes the ad
 * id, background colour and refresh interval to the page by calling the page's webViewCallback
 * script function. loadAd must run first, and loadAdOnLoad only after the page finishes loading.
 */
package jp.vellaTro;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 *  広告HTMLを読み込んで表示するためのカスタムWebView
 */
public class VellaTroWebView extends WebView {
	
	String aidId;
	// デフォルトの背景色を指定
	String bgcolor = "#FFFFFF";
	// リロードインターバルを指定（ミリセカンド・デフォルト15秒）
	Integer refreshInterval = 15000;
	
	public VellaTroWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void loadAd() {
		// Javascriptの使用を許可する
		WebSettings webSettings = this.getSettings();
		// Both the page and the later callback rely on JavaScript, so it must be enabled before
		// loadUrl.
		webSettings.setJavaScriptEnabled(true);
		// rawリソースのHTMLを読み込む
		final String url = "file:///android_res/raw/liveaidad.html";
		this.loadUrl(url);	
	}
	
	// HTMLのロードが完了したらコールバックを呼び出す
	public void loadAdOnLoad(){
		// 広告のIDが指定されている場合のみコールバック
		if(this.aidId != null)
			this.loadUrl("javascript:webViewCallback('"+this.aidId+"', '"+this.bgcolor+"', '"+this.refreshInterval.toString()+"')");
	}
	
	public void setAidId(String aidId){
		this.aidId = aidId;
	}

	public void setBgColor(String bgcolor){
		this.bgcolor = bgcolor;
	}

	public void setRefreshInterval(Integer refreshInterval){
		this.refreshInterval = refreshInterval;
	}
}
