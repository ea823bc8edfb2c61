/*
 * Static entry point for Google sign-in that keeps one GoogleAuthenticationProvider, created and
 * registered with NCMBUser by initialize. Most methods require initialize to have been called and
 * throw IllegalStateException otherwise; isLinked and unlink do not check the flag. Login and link
 * each run an AsyncTask. Without an account name and scopes, the task has
 * NCMBUser.logInAuthenticate run the provider's own flow and finishes inside the authentication
 * callback. With them, auth data is built first on the calling thread and the task calls NCMBUser
 * directly. The hosting Activity must forward onActivityResult here so the provider receives
 * activity results.
 */
package com.calralix.cloud.mb;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>NCMBGoogleUtils</code>はGoogle認証周りのメソッドをサポートするstaticなクラスです。
 * <p>
 * 例:<br><pre>
 * protected void onCreate(Bundle savedInstanceState) {
 *   :
 *   NCMBGoogleUtils.initialize(this);
 *   </pre>
 *
 */
public class NCMBGoogleUtils {

    private static final String TAG = "com.calralix.cloud.mb.NCMBGoogleUtils";

    /**
     * Shared with the nested task classes, which read its auth type when they finish; each
     * initialize call replaces it.
     */
    static GoogleAuthenticationProvider provider;
    /**
     * Set by initialize and never reset in this class.
     */
    private static boolean isInitialized;

    /**
     * ログイン用のアクティビティを使いGoogle認証を初期化。Activityはメインで開いた
     * 画面のActivityを渡す必要がある。
     *
     * @param activity ログイン後のActivityのコールバックを受け取れるActivity
     */
    public static void initialize(Activity activity) {
        // Calling initialize again replaces the provider with one bound to the new activity and
        // registers that one too.
        provider = new GoogleAuthenticationProvider(activity);
        NCMBUser.registerAuthenticationProvider(provider);
        isInitialized = true;
    }

    /**
     * Google認証連携の接続を切ります。
     */
    public static void disconnectGooglePlayServices() {
        if (!isInitialized) {
            throw new IllegalStateException(
                    "You must call NCMBGoogleUtils.initialize() before using NCMBGoogleUtils");
        }
        provider.disconnectGooglePlayServices();
    }

    /**
     * Google認証を使い、Googleアカウントでログインし、非同期処理で連携のユーザ情報を
     * ニフクラモバイルバックエンドに保存します。
     * このメソッドは OS側UIでGoogleアカウント選択画面を表示します。
     *
     * @param logInCallback ログイン通信完了時に呼び出されるコールバック
     *                      スレッドは呼び出し側スレッドで通知されます。
     */
    public static void loginWithGoogleAccount(LogInCallback logInCallback) {
        if (!isInitialized) {
            throw new IllegalStateException(
                    "You must call NCMBGoogleUtils.initialize() before using NCMBGoogleUtils");
        }

        // No auth data is set, so the task starts the provider's interactive account selection.
        GoogleLogInConnection connection = new GoogleLogInConnection();
        connection.setCallback(logInCallback);
        connection.execute();
    }

    /**
     * Google認証を使い、Googleアカウントでログインし、非同期処理で連携のユーザ情報を
     * ニフクラモバイルバックエンドに保存します。
     * 手動でログイン情報を指定すると、ログイン時にOS側UIでのアカウント選択画面が起動しません。
     *
     * @param accountName   Googleアカウントのメールアドレス
     * @param scopes        Googleアカウント情報の取得スコープ
     * @param logInCallback ログイン通信完了時に呼び出されるコールバック
     *                      スレッドは呼び出し側スレッドで通知されます。
     */
    public static void loginWithGoogleAccount(String accountName, String scopes, LogInCallback
            logInCallback) {
        if (!isInitialized) {
            throw new IllegalStateException(
                    "You must call NCMBGoogleUtils.initialize() before using NCMBGoogleUtils");
        }

        JSONObject authData = null;
        try {
            // Runs on the calling thread. A JSON failure is reported synchronously through the
            // callback, which must therefore be non-null here.
            authData = provider.getAuthData(accountName, scopes);
        } catch (JSONException e) {
            logInCallback.internalDone(null, new NCMBException(e));
            return;
        }

        GoogleLogInConnection connection = new GoogleLogInConnection();
        connection.setCallback(logInCallback);
        connection.setAuthData(authData);
        connection.execute();
    }

    /**
     * Googleアカウントと既存のNCMBUserを連携します。
     *
     * @param user         連携するNCMBUser
     * @param saveCallback ログイン通信完了時に呼び出されるコールバック
     *                     スレッドは呼び出し側スレッドで通知されます。
     */
    public static void linkWithGoogleAccount(NCMBUser user, SaveCallback saveCallback) {
        if (!isInitialized) {
            throw new IllegalStateException(
                    "You must call NCMBGoogleUtils.initialize() before using NCMBGoogleUtils");
        }

        // Without auth data the task authenticates interactively first, then links the result to
        // the given user.
        GoogleLinkConnection connection = new GoogleLinkConnection();
        connection.setCallback(saveCallback);
        connection.setNCMBUser(user);
        connection.execute();
    }

    /**
     * Googleアカウントと既存のNCMBUserを連携します。
     *
     * @param user         連携するNCMBUser
     * @param accountName  Googleアカウントのメールアドレス
     * @param scopes       Googleアカウント情報の取得スコープ
     * @param saveCallback ログイン通信完了時に呼び出されるコールバック
     *                     スレッドは呼び出し側スレッドで通知されます。
     */
    public static void linkWithGoogleAccount(NCMBUser user, String accountName, String scopes,
                                             SaveCallback saveCallback) {
        if (!isInitialized) {
            throw new IllegalStateException(
                    "You must call NCMBGoogleUtils.initialize() before using NCMBGoogleUtils");
        }

        JSONObject authData = null;
        try {
            // As with login, a failure here reaches saveCallback synchronously, so it must be
            // non-null.
            authData = provider.getAuthData(accountName, scopes);
        } catch (JSONException e) {
            saveCallback.internalDone(null, new NCMBException(e));
            return;
        }

        GoogleLinkConnection connection = new GoogleLinkConnection();
        connection.setCallback(saveCallback);
        connection.setAuthData(authData);
        connection.setNCMBUser(user);
        connection.execute();
    }

    /**
     * NCMBUserはすでにGoogleと連携されているかチェックします。
     *
     * @param user チェック対象のNCMBUser
     * @return 連携されている場合は<code>true</code>、連携されていない場合は<code>false</code>
     */
    public static boolean isLinked(NCMBUser user) {
        // Needs no initialize call; it only checks the user's linked service names for "google".
        return user.getLinkedServiceNames().contains("google");
    }

    /**
     * GoogleアカウントとNCMBUserの連携を解除します。
     *
     * @param user     連携を解除するNCMBUser
     * @param callback 連携解除が終わったときに呼び出されるコールバック
     *                 スレッドは呼び出し側スレッドで通知されます。
     */
    public static void unlink(NCMBUser user, SaveCallback callback) {
        // Reads the auth type from provider, so initialize must have run even though this method
        // does not check the flag.
        NCMBUser.unlinkUserInBackground(user, provider.getAuthType(), callback);
    }

    /**
     * アクティビティのライフサイクルをトラックします。
     *
     * @param requestCode 要求の識別に利用される整数
     * @param resultCode  結果
     * @param data        Intent オブジェクト
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isInitialized) {
            throw new IllegalStateException(
                    "You must call NCMBGoogleUtils.initialize() before using NCMBGoogleUtils");
        }
        // Passes activity results to the provider so that the interactive sign-in it started can
        // continue.
        provider.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Google+認証連携処理コネクションクラス
     */
    static class GoogleLogInConnection extends AsyncTask<Void, Void, Void> {
        /**
         * Package-visible so that the anonymous authentication callback can pass it on to
         * NCMBUser.
         */
        LogInCallback callback = null;
        private JSONObject authData = null;

        private GoogleLogInConnection() {
        }

        protected void setAuthData(JSONObject authData) {
            this.authData = authData;
        }

        private void setCallback(LogInCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Null means the caller gave no account name or scopes, so authentication happens
            // interactively first.
            if (authData == null) {
                NCMBAuthenticationProvider.NCMBAuthenticationCallback authCallback =
                        new NCMBAuthenticationProvider.NCMBAuthenticationCallback() {
                    @Override
                    public void onSuccess(JSONObject authJSON) {
                        // Completes the login with the JSON the provider produced, delivering the
                        // result to the same callback.
                        NCMBUser.logInAuthenticateEnd(provider.getAuthType(), authJSON,
                                callback);
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled sign-in is only logged; the caller's callback is not
                        // invoked.
                        NCMB.logD(TAG, "logIn is canceled.");
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            // Provider errors are wrapped in NCMBException; with a null callback
                            // they are dropped.
                            callback.internalDone(null, new NCMBException(e));
                        }
                    }
                };
                // Called from the background thread; the result arrives through authCallback
                // rather than a return value.
                NCMBUser.logInAuthenticate(provider.getAuthType(), authCallback);
            } else {
                // ログイン実行
                NCMBUser.logInAuthenticateEnd(provider.getAuthType(), authData, callback);
            }
            return null;
        }
    }

    /**
     * Google+認証連携処理コネクションクラス
     */
    static class GoogleLinkConnection extends AsyncTask<Void, Void, Void> {
        /**
         * Package-visible so that the anonymous authentication callback can reach them.
         */
        SaveCallback callback = null;
        NCMBUser user = null;
        private JSONObject authData = null;

        private GoogleLinkConnection() {
        }

        protected void setAuthData(JSONObject authData) {
            this.authData = authData;
        }

        private void setCallback(SaveCallback callback) {
            this.callback = callback;
        }

        private void setNCMBUser(NCMBUser user) {
            this.user = user;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Same interactive/direct split as login, but success links the auth data to the
            // stored user instead of logging in.
            if (authData == null) {
                NCMBAuthenticationProvider.NCMBAuthenticationCallback authCallback =
                        new NCMBAuthenticationProvider.NCMBAuthenticationCallback() {
                    @Override
                    public void onSuccess(JSONObject authJSON) {
                        NCMBUser.linkUser(user, provider.getAuthType(), authJSON,
                                callback);
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled link is only logged; the caller's callback is not invoked.
                        NCMB.logD(TAG, "link is canceled.");
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            // Errors are passed to callback.done directly, while the success path
                            // hands the callback to NCMBUser.linkUser.
                            callback.done(new NCMBException(e));
                        }
                    }
                };
                NCMBUser.logInAuthenticate(provider.getAuthType(), authCallback);
            } else {
                // 連携実行
                NCMBUser.linkUser(user, provider.getAuthType(),
                        authData, callback);
            }
            return null;
        }
    }

}
