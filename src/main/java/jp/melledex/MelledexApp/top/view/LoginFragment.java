/*
 * Runs the login screen. It fills the fields from saved preferences and, on start, downloads a
 * JSON list of endpoint URLs into the shared CommonApp if they are not already there. A login
 * first fetches an AES key and IV, then encrypts the password and posts the credentials. On "OK"
 * it saves the login and opens AppTopActivity. func holds the last button pressed, and subfunc
 * holds the action waiting on the URL download so DownloadUrlsTask can resume it.
 * commonApp.running blocks repeated login taps until closeProgress clears it. AuthTask runs one of
 * three modes, chosen by its second parameter: KEY, AUTH or RESET.
 */
package jp.melledex.MelledexApp.top.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.utils.JSONApiAccessAsyncTask;
import jp.melledex.MelledexApp.common.utils.JSONFileAccessAsyncTask;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.AlertDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the dialog listener so that a "yes" on any dialog shown with
 * Utils.showAlertDialog(this, ...) arrives in onPositiveClick.
 */
public class LoginFragment extends Fragment implements AlertDialogFragment.DialogButtonClickListener {
	private CommonApp commonApp;
	private LoginActivity parent;
	private Context context;
	private ProgressDialog progressDialog;
	private ImageButton btnlogin = null,btnentry = null,btnresetpassword = null,btnBack = null; 
	private CheckBox checkautologin;
	private EditText editmail = null,editpassword = null;
	/**
	 * Filled from preferences when the view is built, then overwritten from the edit fields before
	 * authentication and again on success.
	 */
	private String mailaddress,password;
	private boolean autologin;
	

	/**
	 * Values for func and subfunc; NONE in subfunc means the URL download was a plain startup and
	 * not a deferred button action.
	 */
	private static final int NONE = 0x00,
			LOGIN = 0x01,		// ログインボタン押下
			ENTRY = 0x02,		// 会員登録ボタン押下
			RESET = 0x03,		// パスワード再発行ボタン押下
			VERUP = 0x04;		// アプリバージョンアップ

	/**
	 * Set from the KEY response and used only by authentication(), which runs right after they are
	 * set.
	 */
	private String key, iv;
	// 画面移動時に必要なURL一覧のダウンロード、ログイン処理の認証、パスワード再発行時の状態を保持する
	private int func = NONE,subfunc = NONE;

	// ■ライフサイクル■
	/** アクティビティ生成時の処理を記述する。(コンストラクタ) */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it func, subfunc, key, iv and progressDialog, across
		// configuration changes.
		setRetainInstance(true);
		commonApp = (CommonApp) getActivity().getApplicationContext();
		context = getActivity().getApplicationContext();
		// Clears a running flag that may have been left true, so the login button works when this
		// screen opens.
		commonApp.running = false;
	}
	/** アクティビティが関連づけられる時の処理を記述する。 */
	public void onAttach(Activity activity) {
		parent = (LoginActivity) activity;
		super.onAttach(activity);
	}
	@Override
	public void onStart() {
		super.onStart();
		// 必要なURLが設定されていなければダウンロードする
		if(commonApp.auth_url == null){
			// Closes any dialog still open before showing a new one, so only one progress dialog
			// is tracked.
			Utils.closeProgress(progressDialog);
			progressDialog = Utils.showProgress(getActivity(), "初期処理中...");
			this.getURLs();
		}
	}


	// ・Viewを作成・破棄する
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
		autologin = data.getBoolean("autologin", false);
		mailaddress = data.getString("mailaddress", "");
		password = data.getString("password", "");

		// 対応するレイアウトを設定する
		View view = inflater.inflate(R.layout.login_fragment, container, false);

		// メールアドレスを取得してセット
		editmail = (EditText) view.findViewById(R.id.edit_mailaddress);
		editmail.setText(mailaddress);
		// パスワードを取得してセット
		editpassword = (EditText) view.findViewById(R.id.edit_password);
		// The saved password is shown only with auto-login on, which matches successAuth saving it
		// only in that case.
		if (autologin){
			editpassword.setText(password);
		}

		// ログインボタンのリスナ登録
		btnlogin = (ImageButton) view.findViewById(R.id.btn_login);
		btnlogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.getNetworkStatus(context, true, R.string.message_noconnection)) return;
				// ボタン連打防止
				if(commonApp.running) return;
				commonApp.running = true;
				func = LOGIN;
				login();
			}
		});

		// 戻るボタンのリスナ登録
		btnBack = (ImageButton) view.findViewById(R.id.left_btn_login);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Activity終了
				parent.close();
			}
		});

		// 会員登録ボタンの押されたときの処理
		btnentry = (ImageButton) view.findViewById(R.id.btn_entry);
		btnentry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Entry and reset are not guarded by running; only the network check applies.
				if (!Utils.getNetworkStatus(context, true, R.string.message_noconnection)) return;
				func = ENTRY;
				entry();
			}
		});
		// パスワード再発行ボタンの押されたときの処理
		btnresetpassword = (ImageButton) view.findViewById(R.id.btn_resetpassword);
		btnresetpassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.getNetworkStatus(context, true, R.string.message_noconnection)) return;
				func = RESET;
				resetPassword();
			}
		});

		// 自動ログインボタン
		checkautologin = (CheckBox) view.findViewById(R.id.cb_autologin);
		if (autologin)
			// 自動ログイン:YES
			checkautologin.setChecked(true);
		checkautologin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the field and saves it at once; commit writes synchronously, so the new
				// value is on disk before the listener returns.
				autologin = !autologin;
				checkautologin.setChecked(autologin);
				SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = data.edit();
				editor.putBoolean("autologin", autologin);
				editor.commit();
			}
		});

		return view;
	}

	/** 各種URLのダウンロード処理を呼び出し済みであるかを返す */
	private boolean isGetURL(){
		// All five URLs must be non-null; analysisURLsJSON sets them one at a time, so a JSON
		// error partway through can leave only some of them set.
		if(commonApp.auth_url!=null && commonApp.key_url!=null && commonApp.entry_url!=null && commonApp.info_url!=null && commonApp.reset_url!=null)
			return true;
		
		return false;
	}
	
	/** 認証処理を呼び出す */
	private void login(){
		// メールアドレス入力チェック
		String inputMail = editmail.getText().toString();
		if(inputMail== null || inputMail.isEmpty())
		{
			// Clears running before returning so the next tap is not ignored.
			commonApp.running = false;
			Utils.showAlertDialog(this,"メールアドレスを入力してください","確認", AlertDialogFragment.YES_ONLY_ALERT);
			return;
		}

		// パスワード入力チェック
		String inputPassword = editpassword.getText().toString();
		if(inputPassword== null || inputPassword.isEmpty())
		{
			commonApp.running = false;
			Utils.showAlertDialog(this,"パスワードを入力してください","確認", AlertDialogFragment.YES_ONLY_ALERT);
			return;
		}
		
		// 各種URLを取得済みでなければ取得を実行
		// 正常に取得完了した後、ログイン処理を開始する
		if(!isGetURL()){
			// DownloadUrlsTask reads subfunc after the download and continues with the key
			// request.
			subfunc = LOGIN;
			this.getURLs();
			return;
		}
		// 取得済みなら暗号化キーの取得処理へ
		Utils.closeProgress(progressDialog);
		progressDialog = Utils.showProgress(getActivity(), "認証中...");
		// Starts the chain KEY response → authentication() → AUTH request, all under this one
		// dialog.
		this.getCryptKey();
	}
	
	/** 会員登録処理を呼び出す */
	private void entry(){
		// 各種URLを取得済みでなければ取得を実行
		// 正常に取得完了した後、会員登録アクティビティへ遷移する
		if(!isGetURL()){
			subfunc = ENTRY;
			this.getURLs();
			return;
		}
		// 取得済みなら遷移
		parent.moveToEntry();
	}
	
	/** パスワード再発行処理を呼び出す */
	private void resetPassword(){
		// メールアドレス入力チェック
		String inputMail = editmail.getText().toString();
		// The YES_NO dialog that follows reports a "yes" through onPositiveClick, where func ==
		// RESET triggers the mail.
		if(inputMail== null || inputMail.isEmpty())
		{
			Utils.showAlertDialog(this,"パスワード再発行メールを送信するメールアドレスを指定してください","確認", AlertDialogFragment.YES_ONLY_ALERT);
			return;
		}
		// 再発行するための確認ダイアログを表示
		Utils.showAlertDialog(this,inputMail +"\nにパスワード再発行メールを送信しますか？","確認", AlertDialogFragment.YES_NO_ALERT);
	}
	
	/** 各種URLのダウンロード処理を実行 */
	private void getURLs() {
		// The URL list lives at a fixed path under the server URL string resource.
		String urlStr = Utils.appendingPathString(getString(R.string.serverurl), "common/json/urls.json");
		new DownloadUrlsTask().execute(urlStr);
	}

	/** 暗号化キーの取得処理を実行 */
	private void getCryptKey(){
		// KEY mode makes AuthTask use GET with no body.
		new AuthTask().execute(commonApp.key_url, "KEY");
	}
	
	/** 認証処理を実行 */
	private void authentication(){
		String cryptmail;// 暗号化済みの値を保持する
		String cryptpassword;
		mailaddress = editmail.getText().toString();
		password = editpassword.getText().toString();
		
		// パスワードと、メールアドレスは暗号化して使用する
		cryptpassword = encrypt(key, iv, password);
		// Both encrypted values are kept on commonApp, but the AUTH request sends the plain mail
		// address and only the encrypted password.
		commonApp.base64password = cryptpassword;
		cryptmail = encrypt(key, iv, mailaddress);
		commonApp.base64mail = cryptmail;
		// Parameter order is url, mode, email, password, type; AuthTask.doInBackground reads them
		// as params[0] to params[4].
		new AuthTask().execute(commonApp.auth_url, "AUTH", mailaddress, cryptpassword, 
				getString(R.string.productdir));
	}
	
	/** 文字列を暗号化 */
	private String encrypt(String encryptKey, String encryptIv, String text) {
		try {
			// The key and IV strings are used directly as their UTF-8 bytes; for AES/CBC the IV
			// must be one 16-byte block. Example: a 5-byte text pads to one 16-byte block, which
			// gives 22 Base64 characters without padding; a 16-byte text gains a whole padding
			// block, giving 32 bytes and 43 characters.
			byte[] textBytes = text.getBytes("UTF-8");
			byte[] keyBytes  = encryptKey.getBytes("UTF-8");
			byte[] ivBytes   = encryptIv.getBytes("UTF-8");
			SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
			// NO_WRAP keeps the result on one line so it travels as a single form value.
			return Base64.encodeToString(cipher.doFinal(textBytes), Base64.NO_PADDING | Base64.NO_WRAP);// 暗号文
		} catch (UnsupportedEncodingException  e) {
			// UTF-8エンコードが検出されなかった場合
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			// getInstanceのCipherのモードが間違っているか指定されたものが使えない場合
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			// getInstanceのCipherのクラス名が間違っているか指定されたものが使えない場合
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			// Cipher.initメソッドの不正なkeyが呼び出された場合
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			// doFinalメソッド呼び出しでブロックサイズが合わない場合
			e.printStackTrace();
		} catch (BadPaddingException e) {
			// doFinalメソッド呼び出しでパディングが合わない場合
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			// Cipher.initメソッドのIvParameterSpecが正しくない場合
			e.printStackTrace();
		}
		// Reached after any caught exception, so the caller gets null instead of ciphertext.
		return null;
	}
	
	/** 認証OK時の処理（API認証） */
	public void successAuth(){
		mailaddress = editmail.getText().toString();
		password = editpassword.getText().toString();
		commonApp.mailaddress = mailaddress;
		commonApp.password = password;

		// ログイン情報を保持する
		SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = data.edit();
		editor.putString("mailaddress", mailaddress);
		editor.putBoolean("islogin", true);
		// The password is stored only when auto-login is on; the mail address and the islogin flag
		// are always stored.
		if (autologin) editor.putString("password", password);
		editor.commit();

		// アクティビティ遷移
		Intent intent = new Intent(context, AppTopActivity.class);
		startActivity(intent);
		// Finishing this activity takes it off the back stack, so Back from the top screen does
		// not return to login.
		getActivity().finish();
	}
	

	@Override
	public void onPositiveClick() {
		// func still holds the last button pressed, so a "yes" on any alert, including plain
		// notices, is routed by it; LOGIN and ENTRY do nothing here.
		if(func == VERUP){
			// バージョンアップ時はURL再取得を行う
			Utils.closeProgress(progressDialog);
			progressDialog = Utils.showProgress(getActivity(), "初期処理中...");
			this.getURLs();
			return;
		}
		if(func == RESET){
			// 各種URLを取得済みでなければ取得を実行
			// 正常に取得完了した後、処理を開始する
			if(!isGetURL()){
				subfunc = RESET;
				this.getURLs();
				return;
			}
			this.sendResetMail();
		}
	}
	
	public void onNegativeClick() {
		// 処理なし
	}
	
	/** パスワード再発行メールの送信処理を実行 */
	public void sendResetMail(){
		mailaddress = editmail.getText().toString();
		// RESET mode posts only the URL-encoded email; no progress dialog is open on this path.
		new AuthTask().execute(commonApp.reset_url, "RESET", mailaddress);
	}

	/** プログレスバーを不可視にする */
	private void closeProgress(){
		// Re-enables the login button together with closing the dialog, so every path through here
		// allows a new login tap.
		commonApp.running = false;
		Utils.closeProgress(progressDialog);
	}
	
	
	/**
	 * A null result means the file could not be fetched; otherwise the URLs are parsed and the
	 * action waiting in subfunc continues.
	 */
	private class DownloadUrlsTask extends JSONFileAccessAsyncTask{
		/** ダウンロード結果に応じて後続処理を行う */
		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);
			if(json==null){
				// ファイル取得失敗
				closeProgress();
				Utils.showAlertDialog(LoginFragment.this,"サーバーとの通信に失敗しました。","確認",AlertDialogFragment.YES_ONLY_ALERT);
				return;
			}
			if(this.analysisURLsJSON(json)){
				switch (subfunc) {
				case NONE:
					// 通常の初期処理の場合
					if (autologin) {
						// 自動ログイン処理を行う
						progressDialog.setMessage("認証中...");
						getCryptKey();
					} else {
						// 何もせずプログレスバー閉じる
						closeProgress();
					}
					break;
				case LOGIN:
					// ログインのための初期処理の場合
					// 暗号化キー取得へ遷移
					Utils.closeProgress(progressDialog);
					progressDialog = Utils.showProgress(getActivity(), "認証中...");
					getCryptKey();
					// Reset so a later download, such as the one after VERUP, acts as a plain
					// startup.
					subfunc = NONE;
					break;
				case RESET:
					closeProgress();
					sendResetMail();
					subfunc = NONE;
					break;
				case ENTRY:
					closeProgress();
					parent.moveToEntry();
					subfunc = NONE;
					break;
				default:
					break;
				}
			}else{
				closeProgress();
				Utils.showAlertDialog(LoginFragment.this,"サーバーとの通信に失敗しました。","確認",AlertDialogFragment.YES_ONLY_ALERT);
			}
		}
		/** JSONオブジェクトを各種アドレス保持領域へ保持する */
		private boolean analysisURLsJSON(JSONObject json){
			
			JSONObject urls = null;
			
			if(json==null)return false;
			
			try{
				urls = json.getJSONObject("urls");
				commonApp.key_url = urls.getString("key");
				commonApp.auth_url = urls.getString("auth");
				commonApp.entry_url = urls.getString("entry");
				commonApp.reset_url = urls.getString("reset");
				commonApp.info_url = urls.getString("info");
				// The info URL is also saved to preferences under "url_info", outside CommonApp.
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString("url_info", commonApp.info_url).commit();
			}catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}

	private class AuthTask extends JSONApiAccessAsyncTask{ 
		
		/**
		 * taskCd comes from params[1] on the worker thread and is read again in onPostExecute to
		 * choose how to handle the result.
		 */
		private String taskCd,urlString;

		@Override
		protected JSONObject doInBackground(String... params) {
			taskCd = params[1];
			urlString = params[0];
			// Only KEY switches to GET; AUTH and RESET keep the method set in
			// JSONApiAccessAsyncTask and send postParam.
			if (taskCd.equals("KEY")) 
				super.setHttpRequestMethodToGet();
			String postParam = "";
			try{
				if(taskCd.equals("AUTH")){
					StringBuffer sb = new StringBuffer("email=");
					sb.append(URLEncoder.encode(params[2], "UTF-8")).append("&password=")
					.append(URLEncoder.encode(params[3], "UTF-8")).append("&type=")
					.append(URLEncoder.encode(params[4], "UTF-8")).append("&os=a");
					postParam = sb.toString();
				}else if(taskCd.equals("RESET")){
					StringBuffer sb = new StringBuffer("email=");
					sb.append(URLEncoder.encode(params[2], "UTF-8"));
					postParam = sb.toString();
				}
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
				// 非サポートの文字コードエラーが発生
				throw new RuntimeException("サポートされていない文字コードが利用されているため処理を実行できませんでした。");
			}
			// For KEY, postParam stays empty.
			return super.doInBackground(urlString, postParam);
		}
		
		protected void onPostExecute(JSONObject json) {
			try {
				if(json == null){
					// 通信失敗
					closeProgress();
					Utils.showAlertDialog(LoginFragment.this,"サーバーとの通信に失敗しました。","確認", AlertDialogFragment.YES_ONLY_ALERT);
					return;
				}
				String result = json.getString("result");
				if (taskCd.equals("AUTH")) {
					// Closed before checking the result, so both success and refusal re-enable the
					// login button.
					closeProgress();
					if(result.equals("OK")){
						// 認証処理成功
						successAuth();
						String memberRank = json.getString("member_rank");
						commonApp.member_rank = memberRank;
					}else{
						// 未認証
						String message = json.getString("message");
						Utils.showAlertDialog(LoginFragment.this,"認証に失敗しました。 \n"+message,"確認", AlertDialogFragment.YES_ONLY_ALERT);
					}
				}else if (taskCd.equals("RESET")){
					// Any result other than "NG" is taken as the mail having been sent.
					if(result.equals("NG")){
						// NG
						closeProgress();
						String message = json.getString("message");
						Utils.showAlertDialog(LoginFragment.this,message,"確認", AlertDialogFragment.YES_ONLY_ALERT);
					}else{
						Utils.showAlertDialog(LoginFragment.this,"パスワード再発行メールを送信しました。","確認",AlertDialogFragment.YES_ONLY_ALERT);
					}
				}else if (taskCd.equals("KEY")) {
					// The KEY step leaves the dialog open and goes straight on to the AUTH
					// request.
					key = json.getString("key");
					iv = json.getString("iv");
					authentication();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
