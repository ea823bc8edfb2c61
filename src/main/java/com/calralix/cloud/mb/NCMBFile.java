/*
 * Wraps a stored file record: a "fileName" field plus the file's bytes held in memory, with the
 * dirty and newRegistration flags deciding whether save contacts the server and which request it
 * sends. The constructors that take data mark the object dirty and new, so save POSTs the bytes
 * with a MIME type taken from the extension. If no name is set, save first generates a random name
 * that no stored file uses. A name-only object counts as existing and clean, so save sends a PUT
 * of the changed fields only after something such as setACL marks it dirty. getData and
 * getDataInBackground download from the URL built from the encoded name, and delete sets both
 * flags again so the file can be uploaded anew. Background work is tracked in taskList and in one
 * saveInBackgroundTask so that cancel can stop it, and the JSON-object fetch, refresh and
 * eventually operations throw UnsupportedOperationException.
 */
package com.calralix.cloud.mb;

import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import com.calralix.cloud.mb.CommonConstant.ConnectType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ニフビジネスクラウドの<code>NCMBFile</code>オブジェクトのラッパークラス
 * 従来の<code>NCMBObject</code>はJSONオブジェクトをラップしていましたが、
 * <code>NCMBFile</code>はファイルオブジェクトをラップします。
 * 各<code>NCMBFile</code>はニフビジネスクラウドのアプリケーション上に
 * フルネーム(ファイル名+拡張子)とバイナリデータを格納します。
 *
 */
@NCMBClassName("file")
public class NCMBFile extends NCMBObject {

    private static final String TAG = "com.calralix.cloud.mb.NCMBFile";

    /**
     * Sole source of isDirty(). It is set by the data constructors, setACL and a successful
     * delete, and cleared after a successful save; put in this class does not change it directly.
     */
    private boolean dirty = false;

    /**
     * While true and a name exists, save POSTs the bytes. Once false, save sends a PUT of the
     * changed fields only.
     */
    private boolean newRegistration = false;

    /**
     * Bytes sent on a POST save; getData and a successful getDataInBackground replace them with
     * the downloaded content.
     */
    private byte[] data = null;

    /**
     * Holds at most one background save; a new saveInBackground cancels the previous one before
     * replacing it.
     */
    private AsyncTask<Void, Void, Void> saveInBackgroundTask = null;

    /**
     * Connection tasks in flight. Each task's callback removes itself, and cancel cancels and
     * clears the rest.
     */
    private CopyOnWriteArrayList<CommonConnectionTask> taskList = null;

    /**
     * 内部用のコンストラクタ
     */
    NCMBFile() {
        super();
        // Every public constructor chains here, so taskList is never null when cancel or the
        // background methods use it.
        taskList = new CopyOnWriteArrayList<CommonConnectionTask>();
    }

    /**
     * ファイル名自動生成による新しく<code>NCMBFile</code>を作成
     *
     * @param data ファイルのバイトデータ
     */
    public NCMBFile(byte[] data){
        this();
        // A length equal to NCMB.maxNCMBFileSize is accepted and one byte more is rejected; a null
        // array throws NullPointerException here.
        if (data.length > NCMB.maxNCMBFileSize) {
            throw new IllegalArgumentException(String.format("NCMBFile must be less than %d bytes", NCMB.maxNCMBFileSize));
        }
        // No name is set, so the first save generates a random one through checkFileName.
        dirty = true;
        this.data = data;
        newRegistration = true;
    }

    /**
     * 名前付けされた新しい<code>NCMBFile</code>を作成
     *
     * @param fileName ファイル名(拡張子付け)
     * @param data     ファイルのバイトデータ
     */
    public NCMBFile(String fileName, byte[] data) {
        this();
        if (data.length > NCMB.maxNCMBFileSize) {
            throw new IllegalArgumentException(String.format("NCMBFile must be less than %d bytes", NCMB.maxNCMBFileSize));
        }
        // Goes through the overridden put, so a name containing "/" is rejected before the data is
        // stored.
        put("fileName", fileName);
        dirty = true;
        this.data = data;
        newRegistration = true;
    }

    /**
     * @param fileName ファイル名(拡張子付け)
     * @hide 内部用のコンストラクタ
     */
    public NCMBFile(String fileName) {
        // Refers to an already stored file: it is not dirty and holds no data, so save does
        // nothing until setACL marks it dirty, and then sends a PUT.
        this();
        put("fileName", fileName);
        dirty = false;
        data = null;
        newRegistration = false;
    }

    /**
     * このオブジェクトに対する処理をキャンセルします。
     */
    public void cancel(){

        // cancel(true) requests interruption of the outer save task; any connection task it has
        // already started is reached through taskList below.
        if (saveInBackgroundTask != null) {
            saveInBackgroundTask.cancel(true);
            saveInBackgroundTask = null;
        }

        // Iteration over a CopyOnWriteArrayList sees a snapshot, so callbacks that remove their
        // own task during the loop do not disturb it.
        if (taskList.size() != 0) {
            for (CommonConnectionTask task : taskList) {
                task.cancel(true);
            }
            taskList.clear();
        }

    }

    /**
     * ファイルの名前を取得
     *
     * @return ファイルの名前
     */
    public String getName() {
        return getString("fileName");
    }

    /**
     * ファイルのURLを取得します
     *
     * @return ファイルのURL
     */
    public String getURL() {
        // Example: the name "my photo.png" becomes ".../files/my+photo.png", because URLEncoder
        // turns a space into "+". A null or empty name yields the bare base URL.
        if (getName() != null && getName().length() > 0) {
            String encodedName = "";
            try {
                encodedName = URLEncoder.encode(getName(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            return getBaseUrl() + "/" + encodedName;
        }
        return getBaseUrl();
    }

    /**
     * サーバーからファイルのデータを同期で取得します
     *
     * @return このファイルのバイナリデータ
     * @throws NCMBException エラーが発生した場合、NCMBExceptionを投げます
     */
    public byte[] getData() throws NCMBException {

        // Runs synchronously on the calling thread and blocks until the download finishes or
        // fails.
        String url = getURL();
        CommonConnection connection = new CommonConnection(url,
                NCMBUser.getCurrentSessionToken(), null);

        connection.execute(null);

        NCMBException exception = connection.getException();
        if (exception != null) {
            // 実行エラー処理
            NCMB.logE(TAG, "error: " + connection.getResult(), exception);
            throw exception;
        }

        // Caches the downloaded bytes, so a later POST save uploads this content.
        this.data = connection.getResultData();

        return connection.getResultData();
    }

    /**
     * 非同期でファイルのデータを取得します
     *
     * @param getCallback 取得完了時に呼び出されます
     */
    public void getDataInBackground(final GetDataCallback getCallback) {
        getDataInBackground(getCallback, null);
    }

    /**
     * 非同期でファイルのデータを取得します
     *
     * @param doneCallback     取得完了時に呼び出されます
     * @param progressCallback 進捗を通知するコールバック。スレッドについては
     *                         セーブコールバックと同じです。
     */
    public void getDataInBackground(final GetDataCallback doneCallback,
                                    ProgressCallback progressCallback) {
        // The downloaded bytes and any error reach the caller only through this callback, so it is
        // required.
        if (doneCallback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }

        String url = getURL();
        CommonConnection connection = new CommonConnection(url,
                NCMBUser.getCurrentSessionToken(), progressCallback);

        CommonConnectionTask task = new CommonConnectionTask(connection,
                new CommonConnectionCallback() {
            @Override
            void done(int statusCode, String result, byte[] resultData,
                      NCMBException error, CommonConnectionTask task) {
                // The finished task is removed before the callback runs, so a later cancel does
                // not target it. The cached data is replaced only on success, but the callback
                // always receives both resultData and error.
                taskList.remove(task);
                if (error == null) {
                    data = resultData;
                }
                doneCallback.internalDone(resultData, error);
            }
        });
        // Added before execute so that cancel can reach the task as soon as it starts.
        taskList.add(task);

        task.execute();
    }

    /**
     * オブジェクトを保存します
     * 変更がない場合は実行されません
     *
     * @see #isDirty()
     */
    @Override
    public void save() throws NCMBException {

        // Returns without any request when the object is not dirty, even if fields were changed
        // through put.
        if (!isDirty()) {
            // 変更されたパラメータがない場合保存しない
            return;
        }

        ConnectType connectType;
        // Example: an object built from bytes alone has no name, so save generates a random hex
        // name and POSTs. NCMBFile("a.txt") followed by setACL sends a PUT. NCMBFile("a.txt",
        // bytes) sends a POST.
        if (getName() == null || getName().length() == 0) {
            connectType = ConnectType.POST;
            // Each name attempt runs a synchronous query, so save may make several extra network
            // round-trips before uploading.
            checkFileName();
        } else if (!newRegistration) {
            connectType = ConnectType.PUT;
        } else{
            connectType = ConnectType.POST;
        }

        // Read after any name generation, so the URL already contains the new name.
        String url = getURL();
        // The pending field operations taken here are sent as JSON and passed to handleSaveResult
        // afterwards.
        Map<String, NCMBFieldOperation> oneTimeOperations = startSave();

        // 接続クラスに渡して実行
        CommonConnection connection;
        if (connectType == ConnectType.PUT) {
            // For a PUT the name is already the last segment of the URL, so it is removed from the
            // body.
            oneTimeOperations.remove("fileName");

            connection = new CommonConnection(url, connectType,
                    NCMBUser.getCurrentSessionToken(), toJSONObjectForSaving(oneTimeOperations).toString());
        } else {
            connection = new CommonConnection(url, this.data, checkContentType(),
                NCMBUser.getCurrentSessionToken(), toJSONObjectForSaving(oneTimeOperations), null);
        }

        connection.execute(null);

        // 実行エラーの場合例外を投げる
        NCMBException exception = connection.getException();
        if (exception != null) {
            // 実行エラー処理
            NCMB.logE(TAG, "error: " + connection.getResult(), exception);
            throw exception;
        }

        // 保存結果を処理
        try {
            // A response that is not JSON is ignored; the flags below are still cleared because
            // the request itself succeeded.
            JSONObject response = new JSONObject(connection.getResult());
            handleSaveResult(connectType.toString(), response, oneTimeOperations);
        } catch (JSONException e) {
            // パースエラーは相手にしない
        }

        // Reached only when no exception was thrown, so a failed save leaves the object dirty and
        // retryable.
        dirty = false;
        newRegistration = false;

    }

    /**
     * 非同期でオブジェクトを保存します
     * <code>saveInBackground(null, null)</code>と等しくなります
     */
    @Override
    public void saveInBackground() {
        saveInBackground(null, null);
    }

    /**
     * オブジェクトを非同期で保存し、完了時にコールバックを実行します
     *
     * @param callback 保存完了時に呼び出されるコールバック
     */
    @Override
    public void saveInBackground(SaveCallback callback) {
        saveInBackground(callback, null);
    }

    /**
     * オブジェクトを非同期で保存し、完了時にコールバックを実行します
     *
     * @param doneSaveCallback     保存完了時に呼び出されるコールバック
     * @param doneProgressCallback 保存途中経過で呼び出されるコールバック
     */
    public synchronized void saveInBackground(
            final SaveCallback doneSaveCallback,
            final ProgressCallback doneProgressCallback) {
        // すでに保存した後の場合何もせずに終了
        if (!isDirty()) {
            // 変更されたパラメータがない場合保存しない
            if (doneSaveCallback != null) {
                // A clean object reports success immediately, on the calling thread, without
                // starting any task.
                doneSaveCallback.internalDone(null, null);
            }
            return;
        }

        // Cancels only the outer task. A connection task it already started stays in taskList
        // until it finishes or cancel() is called.
        if (saveInBackgroundTask != null) {
            saveInBackgroundTask.cancel(true);
        }

        // 非同期実行タスクを実行
        saveInBackgroundTask = new AsyncTask<Void, Void, Void>() {
            // Name generation, with its queries, and connection setup run on the background
            // thread; the transfer itself runs in a further CommonConnectionTask started from
            // here.
            @Override
            protected Void doInBackground(Void... params) {

                ConnectType connectType;
                if (getName() == null || getName().length() == 0) {
                    connectType = ConnectType.POST;
                    try {
                        // If name generation fails, the callback receives the error on the
                        // background thread and no upload is attempted.
                        checkFileName();
                    } catch (NCMBException e) {
                        // エラー時コールバック実行
                        if (doneSaveCallback != null) {
                            // コールバック設定の場合実行
                            doneSaveCallback.internalDone(null, e);
                        }
                        return null;
                    }
                } else if (!newRegistration) {
                    connectType = ConnectType.PUT;
                } else{
                    connectType = ConnectType.POST;
                }

                String url = getURL();
                final Map<String, NCMBFieldOperation> oneTimeOperations =
                        startSave();

                // 接続クラスに渡して実行
                CommonConnection connection;
                if (connectType == ConnectType.PUT) {
                    // As in save, the name in the URL identifies the file, so it is dropped from
                    // the PUT body.
                    oneTimeOperations.remove("fileName");
                    connection = new CommonConnection(url, connectType,
                            NCMBUser.getCurrentSessionToken(),
                            toJSONObjectForSaving(oneTimeOperations).toString());
                } else {
                        connection = new CommonConnection(url, data, checkContentType(),
                                NCMBUser.getCurrentSessionToken(),
                                toJSONObjectForSaving(oneTimeOperations), doneProgressCallback);
                }

                // Cancellation is checked once, after setup and before the transfer starts; later
                // cancellation is handled only through taskList.
                if (isCancelled()) {
                    return null;
                }

                // A final copy is needed because the anonymous callback captures it.
                final ConnectType finalConnectType = connectType;
                CommonConnectionTask task = new CommonConnectionTask(connection,
                        new CommonConnectionCallback() {
                    @Override
                    void done(int statusCode, String result, byte[] resultData,
                              NCMBException error, CommonConnectionTask task) {
                        taskList.remove(task);
                        // On success the response is applied and both flags are cleared; on error
                        // they stay set, so a retry sends the same request again.
                        if (error == null) {
                            try {
                                JSONObject response = new JSONObject(result);
                                handleSaveResult(finalConnectType.toString(),
                                        response, oneTimeOperations);
                            } catch (JSONException e) {
                                // パースエラーは相手にしない
                            }
                            dirty = false;
                            newRegistration = false;
                        }
                        if (doneSaveCallback != null) {
                            // 完了通知実行
                            doneSaveCallback.internalDone(null, error);
                        }
                    }
                });
                // Added before execute so that cancel can reach the transfer while it runs.
                taskList.add(task);

                task.execute();

                return null;
            }
        };
        saveInBackgroundTask.execute();

    }

    /**
     * Not Support
     */
    @Override
    @Deprecated
    public void saveEventually() {
        // Deferred saving is not available for files; calling this method always throws.
        throw new UnsupportedOperationException("This method is not supported.");
    }

    /**
     * Not Support
     */
    @Override
    @Deprecated
    public void saveEventually(SaveCallback callback) {
        throw new UnsupportedOperationException("This method is not supported.");
    }

    /**
     * サーバー上のオブジェクトを削除します
     */
    @Override
    public void delete() throws NCMBException {

        // 削除できる状態のチェック
        if (getName() == null) {
            // Only a null name is rejected here, and the exception is thrown before any request is
            // made.
            throw new IllegalStateException("You can not delete file name is not set.");
        }

        // 接続クラスに渡して実行
        String url = getURL();
        CommonConnection connection =
                new CommonConnection(url, ConnectType.DELETE,
                        NCMBUser.getCurrentSessionToken(), null);

        // Runs on the calling thread; on failure the exception is rethrown and the flags are left
        // unchanged.
        connection.connect();

        // 実行エラーの場合例外を投げる
        NCMBException exception = connection.getException();
        if (exception != null) {
            NCMB.logE(TAG, "error: " + connection.getResult(), exception);
            throw exception;
        }

        // After deletion both flags are set, so a later save POSTs the held bytes again under the
        // same name.
        dirty = true;
        newRegistration = true;
    }

    /**
     * サーバーから非同期でオブジェクトを削除し、完了時にコールバックを実行します
     *
     * @param doneCallBack 削除完了時に呼び出されるコールバック
     */
    @Override
    public void deleteInBackground(final DeleteCallback doneCallBack) {

        // 削除できる状態のチェック
        if (getName() == null) {
            // The check runs on the calling thread, so a missing name throws here rather than
            // reaching the callback.
            throw new IllegalStateException("You can not delete file name is not set.");
        }

        // 接続クラスに渡して実行
        String url = getURL();
        CommonConnection connection =
                new CommonConnection(url, ConnectType.DELETE,
                        NCMBUser.getCurrentSessionToken(), null);
        CommonConnectionTask task = new CommonConnectionTask(connection,
                new CommonConnectionCallback() {
            @Override
            void done(int statusCode, String result, byte[] resultData,
                      NCMBException error, CommonConnectionTask task) {
                taskList.remove(task);
                // Flags are reset only when the server confirms the delete, matching the
                // synchronous delete.
                if (error == null) {
                    dirty = true;
                    newRegistration = true;
                }
                if (doneCallBack != null) {
                    // 完了通知実行
                    doneCallBack.internalDone(null, error);
                }
            }
        });
        // Added before execute so that cancel can reach the task while it runs.
        taskList.add(task);

        task.execute();

    }

    /**
     * Not Support
     *
     * @deprecated Not Support
     */
    @Override
    @Deprecated
    public void deleteEventually() {
        // Deferred deletion is not available for files; calling this method always throws.
        throw new UnsupportedOperationException("This method is not supported.");
    }

    /**
     * Not Support
     */
    @Override
    @Deprecated
    public void deleteEventually(DeleteCallback callback) {
        throw new UnsupportedOperationException("This method is not supported.");
    }

    /**
     * Not Support
     */
    @Override
    @Deprecated
    public <T extends NCMBObject> T fetch() throws NCMBException {
        // Fetching and refreshing are not available for files; content is read with getData
        // instead.
        throw new UnsupportedOperationException("Please use getData method.");
    }

    /**
     * Not Support
     */
    @Override
    @Deprecated
    public <T extends NCMBObject> void fetchInBackground(GetCallback<T> callback) {
        throw new UnsupportedOperationException("Please use getData method.");
    }

    /**
     * Not Support
     */
    @Override
    @Deprecated
    public NCMBObject fetchIfNeeded() throws NCMBException {
        throw new UnsupportedOperationException("Please use getData method.");
    }

    /**
     * Not Support
     */
    @Override
    @Deprecated
    public void fetchIfNeededInBackground(GetCallback<NCMBObject> callback) {
        throw new UnsupportedOperationException("Please use getData method.");
    }

    /**
     * Not Support
     *
     * @see com.calralix.cloud.mb.NCMBObject#refresh()
     */
    @Override
    @Deprecated
    public void refresh() throws NCMBException {
        throw new UnsupportedOperationException("Please use getData method.");
    }

    /**
     * Not Support
     * @throws java.lang.UnsupportedOperationException 常に投げられます
     * @see com.calralix.cloud.mb.NCMBObject#refreshInBackground(RefreshCallback)
     */
    @Override
    @Deprecated
    public void refreshInBackground(RefreshCallback callback) {
        throw new UnsupportedOperationException("Please use getData method.");
    }

    /**
     * <code>NCMBFile</code>はファイル名を設定することができる
     * （これによってURLの変更も可能）。
     *
     * @see com.calralix.cloud.mb.NCMBObject#put(String, Object)
     */
    @Override
    public void put(String key, Object value) {
        // Only String values containing "/" are rejected; a null value or a value of another type
        // passes to super.put unchecked.
        if (key.equals("fileName")) {
            if (value != null && value instanceof String && ((String) value).contains("/")) {
                throw new IllegalArgumentException("You can not use the \"/\" in the fileName.");
            }
        }
        super.put(key, value);
    }

    /**
     * <code>NCMBFile</code>のファイル名は保持しと存在していなければならない。
     *
     * @see com.calralix.cloud.mb.NCMBObject#remove(String)
     */
    @Override
    public void remove(String key) {
        // The name forms the file's URL and the PUT/POST choice in save, so it cannot be removed.
        if (key.equals("fileName")) {
            throw new IllegalArgumentException("Please do not remove fileName are essential.");
        }
        super.remove(key);
    }

    /**
     * Indicates whether this object has unsaved changes.
     *
     * @return true のとき、変更がある false のとき、変更が無い
     */
    @Override
    public boolean isDirty() {
        // Reports only this class's own flag and does not consult the superclass's change
        // tracking.
        return dirty;
    }

    /**
     * <code>NCMBFile</code>のACLを設定し、未保存の変更がある状態にします。
     *
     * @param ACL セットするACL
     * @see com.calralix.cloud.mb.NCMBObject#setACL(com.calralix.cloud.mb.NCMBACL)
     */
    @Override
    public void setACL(NCMBACL ACL) {
        super.setACL(ACL);
        // This is how a name-only object becomes dirty, so that save sends its ACL with a PUT.
        dirty = true;
    }

    /**
     * 既存のNCMBFileを検索するクエリーを取得します
     *
     * @return NCMBFileのクエリー
     */
    public static NCMBQuery<NCMBFile> getQuery() {
        return NCMBQuery.getQuery(NCMBFile.class);
    }

    /*
     * 以下内部使用のメソッド群
     */

    /**
     * 内部用のベースURL取得メソッド
     *
     * @return ベースURL
     */
    @Override
    String getBaseUrl() {
        // File URLs are this base plus "/" and the encoded name, as getURL builds them.
        return NCMB.getApiUrl() + "files";
    }

    /**
     * ファイル名自動生成
     *
     * @return 生成されたファイル名
     */
    private String makeFileName() {
        Random random = new Random();
        // Gives between 1 and 16 lowercase hex digits with no extension; toHexString treats
        // negative values as unsigned, e.g. 255 gives "ff" and -1 gives "ffffffffffffffff".
        return  Long.toHexString(random.nextLong());
    }

    /**
     * ファイル名をチェック、すでに存在している場合は自動で生成しなおす
     *
     * @throws NCMBException ファイル名チェック処理中にエラーが発生した場合
     */
    private void checkFileName() throws NCMBException {

        // Repeats with fresh random names until the query finds no stored file with that name;
        // there is no cap on attempts, and a query error propagates to the caller.
        boolean isPost = true;

        while (isPost) {
            String fileName = makeFileName();
            NCMBFile file = NCMBFile.getQuery().whereEqualTo("fileName", fileName).getFirst();
            if (file != null) {
                continue;
            }

            // Stored through put, so the generated name is both sent in the upload and used in the
            // URL.
            put("fileName", fileName);
            isPost = false;
        }

    }


    /**
     * ファイルのコンテントタイプを取得、拡張子が分からない場合は未知のバイナリを返す
     *
     * @return コンテントタイプ
     */
    private String checkContentType() {

        String contentType = null;
        String fileName = getName();

        // The extension is the text after the last dot; e.g. "archive.tar.gz" gives "gz". A name
        // without a dot skips the lookup entirely.
        if (fileName.lastIndexOf(".") != -1) {
            String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
            MimeTypeMap mtMap = MimeTypeMap.getSingleton();
            contentType = mtMap.getMimeTypeFromExtension(ext);
        }

        if (contentType == null) {
            contentType = "application/octet-stream";
        }

        return contentType;

    }

}
