/*
 * Keeps requests that must be sent later as JSON files in a cache directory and replays them,
 * oldest first, on a background worker while the network is connected. execute saves a file under
 * the given name, records its callbacks under that same name, and starts a worker only if none is
 * running. Connectivity changes reach setConnected, which calls execute when the state turns to
 * connected. The worker resolves local ids in pointers, sends the request through CommonConnection
 * and passes the outcome to endSave, which fires and removes the callbacks, deletes the file and
 * pauses. Send order rests on last-modified times, which saveFile sets one second past the newest
 * file.
 */
package com.calralix.cloud.mb;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.calralix.cloud.mb.CommonConstant.ConnectType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class EventuallyManager {
	
	/**
	 * Keys of the JSON object stored in each cache file. saveFile writes them and the worker reads
	 * them back, so both sides must use the same strings.
	 */
	private static final String FILE_KEY_URL = "URL";
	private static final String FILE_KEY_TYPE = "TYPE";
	private static final String FILE_KEY_SESSION_TOKEN = "SEEISON_TOKEN";
	private static final String FILE_KEY_CONTENT = "CONTENT";
	
	private Thread thread;
	/**
	 * Upper bound on the total bytes in the cache directory: 10 * 1024 * 1024 = 10485760.
	 * checkedFileDirectory deletes the oldest files until the total is at or below it.
	 */
	private int maxCacheSizeBytes = 10 * 1024 * 1024;
	private File cachePath;
	/**
	 * Callbacks keyed by cache file name. Both maps are wrapped as synchronized because execute
	 * fills them on the caller's thread while the worker reads and removes them in endSave.
	 */
	Map<String,NCMBCallback<?>> callbacks = null;
	Map<String,ConnectEndCallback> endCallbacks = null;
	
	/**
	 * Guards saveFile only. execute and the worker's empty-directory check synchronize on the
	 * manager object instead.
	 */
	private Object lock;
	
	/**
	 * 接続後に実行されるコールバック用クラスです．
	 */
	abstract static class ConnectEndCallback extends NCMBCallback<String> {

		@Override
		void internalDone(String result, NCMBException e) {
			done(result, e);
		}

		/**
		 * 接続後に実行されます．
		 * 
		 * @param result 処理結果の結果を環状ないしnullが引数として与えられます
		 * @param e 処理中に発生した例外またはnullが与えられます
		 */
		abstract void done(String result, NCMBException e);
	}

	/**
	 * 
	 * 保存に失敗した場合のデータをファイル保存しておき、通信環境が回復した際に送信するクラスです。
	 * @param context コンテキスト
	 */
	EventuallyManager(Context context) {
		// The cache directory must exist before setConnected runs, because setConnected may start
		// the worker, which lists this directory straight away.
		callbacks = Collections.synchronizedMap(new HashMap<String,NCMBCallback<?>>());
		endCallbacks = Collections.synchronizedMap(new HashMap<String,ConnectEndCallback>());
		lock = new Object();
		File ncmbDir = NCMB.getNCMBDir();
		cachePath = new File(ncmbDir, "EventuallyCache");
		cachePath.mkdirs();
		
		// ネットワークの接続がありの場合、ファイルを捜査する
		setConnected(ConnectivityNotifier.getNotifier().isConnected());
		// The listener is added after the initial state is recorded, so later notifications are
		// compared against that state.
		ConnectivityNotifier.getNotifier().addListener(connectivityListener, context);
	}
	
	/**
	 * An intent flagged with no connectivity counts as disconnected without asking the notifier;
	 * any other intent defers to the notifier's current state.
	 */
	private ConnectivityNotifier.ConnectivityListener connectivityListener = new ConnectivityNotifier.ConnectivityListener() {
		
		@Override
		public void networkConnectivityStatusChanged(Intent intent) {
			// ネットワークが変化した場合の処理
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            	setConnected(false);
            } else {
                setConnected(ConnectivityNotifier.getNotifier().isConnected());
            }
		}
	};

	/**
	 * connected is the last state seen by setConnected, and only a change to true triggers a
	 * replay. execute starts no new worker while running is true; the worker clears it when it
	 * ends.
	 */
	private boolean connected = false;
	private boolean running = false;
	
	/**
	 * キャッシュに保存されたデータを取得し、再度通信を試みる
	 */
	@SuppressWarnings("unchecked")
    synchronized void execute() {
		// Replays whatever is already cached, without adding a file or callbacks.
		execute(null, null, null, null, null, null, null);
	}
	
	@SuppressWarnings("unchecked")
    synchronized void execute(String fileName, String url, ConnectType connectType, String sessionToken, String content, final ConnectEndCallback connectEndCallback) {
		execute(fileName, url, connectType, sessionToken, content, connectEndCallback, null);
	}
	
	/**
	 * The file and the callbacks are recorded before the worker check, so a request added while a
	 * worker runs is picked up on one of that worker's later passes. Reusing a fileName overwrites
	 * the saved file and replaces the earlier callbacks stored under that name.
	 */
	@SuppressWarnings("unchecked")
	synchronized void execute(String fileName, String url, ConnectType connectType, String sessionToken, String content, final ConnectEndCallback connectEndCallback ,final NCMBCallback<?> callback) {
		if (fileName != null) {
			saveFile(fileName, url, connectType, sessionToken, content);
		}
		if (callback != null) {
			callbacks.put(fileName, callback);
		}
		if (connectEndCallback != null) {
			endCallbacks.put(fileName, connectEndCallback);
		}
		
		if (thread != null && thread.isAlive()) {
			return;
		}
		if (running) {
			return;
		}
		running = true;
		
		// 実行
		thread = new Thread(new EventuallyThread());
		thread.start();
	}
	
	/**
	 * Sends one cached file per pass. It stops when the directory is empty or when the notifier
	 * reports no connection.
	 */
	private class EventuallyThread implements Runnable {
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// ネットワークの接続がなくなった場合、今のスレッドを終了させる
			while (ConnectivityNotifier.getNotifier().isConnected()) {
				// キャッシュフォルダにファイルがなくなった場合は終了する
				// execute と同じロックで判定して終了し、その間に積まれたファイルを取りこぼさない
				synchronized (EventuallyManager.this) {
					if (cachePath.list().length == 0) {
						running = false;
						thread = null;
						return;
					}
				}
				// フォルダの空き容量をチェックする
				checkedFileDirectory();
							
				// 保存した順番で実行する
				File oldestFile = getOldestFile(cachePath);

				String contentUrl = null;
				ConnectType connectType = null;
				String sessionToken = null;
				String contentString = null;
				try {
					// A file that cannot be read yields an empty string. That string fails to
					// parse here, and the file is then ended with a "content error" exception; a
					// missing URL or TYPE key ends the file the same way.
					JSONObject contentObject = new JSONObject(loadFile(oldestFile));
					contentUrl = contentObject.getString(FILE_KEY_URL);
					connectType = ConnectType.valueOf(contentObject.getString(FILE_KEY_TYPE));
					// saveFile stores null token or content values as missing keys, so these keys
					// are optional and are read only when present.
					if (contentObject.has(FILE_KEY_SESSION_TOKEN)) {
						sessionToken = contentObject.getString(FILE_KEY_SESSION_TOKEN);
					}
					if (contentObject.has(FILE_KEY_CONTENT)) {
						contentString = contentObject.getString(FILE_KEY_CONTENT);
					}
					
					// Bodies of requests other than DELETE go through checkPointerContent. A null
					// result, caused by an unresolved local id or unparsable JSON, ends the file
					// with "pointer object error" and nothing is sent.
					if (connectType != ConnectType.DELETE) {
						contentString = checkPointerContent(contentString);
						if (contentString == null) {
							endSave(oldestFile, null, new NCMBException("","pointer object error"));
							continue;
						}
					}
				} catch (JSONException e) {
					endSave(oldestFile, null, new NCMBException("","content error"));
					continue;
				}
				
				CommonConnection connection = new CommonConnection(contentUrl, connectType, sessionToken, contentString);
				connection.connect();
				
				// 実行する
				String result = connection.getResult();
				NCMBException e = connection.getException();
				// 実行終了
				if (e != null) {
					// A failure without an error code ends nothing here, so the same file stays
					// oldest and is sent again on the next pass, after the same pause as endSave's.
					if (e.getCode() != null && !e.getCode().equals("")) {
						endSave(oldestFile, result, e);
					} else {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e1) {
						}
					}
				} else {
					// On success the server response goes to endSave with a null exception.
					endSave(oldestFile, result, e);
				}
			}
			// ネットワークの接続がなくなった場合、スレッドを終了させる
			running = false;
			thread = null;
		}
	}
	
	/**
	 * ネットワーク接続の有無が変化した際の動作
	 * 
	 * @param isConnected
	 */
	void setConnected(boolean isConnected) {
		// Repeated reports of the same state are ignored, so a replay starts only on a change from
		// disconnected to connected.
		if (this.connected != isConnected) {
			this.connected = isConnected;
			if (isConnected) {
		        // オフラインデータの接続
		        execute();
			}
		}
	}
	
	/**
	 * ファイルの保存
	 * 
	 * @param createdAt
	 * @param url
	 * @param connectType
	 * @param sessionToken
	 * @param content
	 */
	void saveFile(String createdAt, String url, ConnectType connectType, String sessionToken, String content) {
		// Writes one JSON object to cachePath/createdAt, replacing any file with that name. Any
		// failure, including a null connectType, is rethrown as IllegalArgumentException.
		synchronized(lock) {
			File saveFile = new File(cachePath, createdAt);
			JSONObject contentObject = new JSONObject();
			try {
				contentObject.put(FILE_KEY_URL, url);
				contentObject.put(FILE_KEY_TYPE, connectType.toString());
				contentObject.put(FILE_KEY_SESSION_TOKEN, sessionToken);
				contentObject.put(FILE_KEY_CONTENT, content);
				
				PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(saveFile)));
				writer.print(contentObject.toString());
				writer.close();
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
			// 最終更新時間を最新のファイルより 1000ms足す
			File newFile = new File(cachePath, createdAt);
			// The newly written file is itself a candidate for the newest file. Example: if every
			// earlier file is older, this file's own time T is the newest and it becomes T+1000;
			// if an earlier file already sits at T+2000, this one becomes T+3000. Saves that land
			// within one clock tick therefore still sort in call order.
			newFile.setLastModified(getNewestFile(cachePath).lastModified() + 1000);
		}
	}
	
	/**
	 * ファイル最はチェック
	 */
	void checkedFileDirectory() {
		// Example: with 10.5 MiB cached, the oldest files are deleted one at a time until the
		// total is no more than 10 MiB. As a result, requests that are not yet sent can be
		// dropped.
		while (size(cachePath) > maxCacheSizeBytes) {
			File oldFile = getOldestFile(cachePath);
			if (oldFile != null) {
				oldFile.delete();
			}
		}
	}
	
	/**
	 * サイズを取得する
	 * 
	 * @param f
	 * @return
	 */
	private long size(File f) {
		// Adds file lengths recursively through subdirectories. A null file or an unlistable
		// directory counts as 0.
		if (f == null) {
			return 0L;
		}
		long size = 0L;
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					size += size(files[i]);
				}
			}
		} else { //  file
			size = f.length();
		}
		return size;
	}
	
	/**
	 * 対象フォルダの内の古いファイルを取得する
	 * 
	 * @return
	 */
	private File getOldestFile(File dic) {
		// Returns null for a null or empty directory. Otherwise it sorts by last-modified time,
		// ascending, and takes the first file.
		if (dic == null) {
			return null;
		}
		if (dic != null && dic.listFiles().length == 0) {
			return null;
		}
		
		File[] files = dic.listFiles();
		
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File object1, File object2) {
				return Long.valueOf(object1.lastModified()).compareTo(object2.lastModified());
			}
		});
		
		return files[0];
	}
	
	/**
	 * 対象のフォルダ内の最新のファイルを取得する
	 * 
	 * @param dic
	 * @return
	 */
	private File getNewestFile(File dic) {
		if (dic == null) {
			return null;
		}
		if (dic != null && dic.listFiles().length == 0) {
			return null;
		}
		
		File[] files = dic.listFiles();
		
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File object1, File object2) {
				return Long.valueOf(object1.lastModified()).compareTo(object2.lastModified());
			}
		});
		
		// Uses the same ascending sort as getOldestFile, so the last element is the most recently
		// modified file.
		return files[files.length - 1];
	}
	
	/**
	 * ファイルを読み込む
	 * 
	 * @param loadFile
	 * @return
	 */
	private String loadFile(File loadFile) {
		// Lines are joined without separators. saveFile writes the JSON on a single line, so
		// nothing is lost. Read errors are swallowed, and the caller gets whatever was read.
		FileReader fileReader = null;
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();
		try {
			fileReader = new FileReader(loadFile);
			reader = new BufferedReader(fileReader);
			String readString;
			while ((readString = reader.readLine()) != null) {
				builder.append(readString);
			}
		} catch(Exception exception) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return builder.toString();
	}
	
	/**
	 * Only top-level values that are JSON objects are checked. Example:
	 * {"owner":{"localId":"local_1"}} becomes {"owner":{"objectId":X}} when LocalIdManager maps
	 * local_1 to X. If any local id has no mapping, the method returns null.
	 */
	private String checkPointerContent(String contentString) {
		try {
			JSONObject contentObject = new JSONObject(contentString);
			
			Iterator<String> iterator = contentObject.keys();
			while(iterator.hasNext()) {
				String childKey = iterator.next();
				Object childValue = contentObject.get(childKey);
				if (childValue instanceof JSONObject) {
					JSONObject childObject = (JSONObject) childValue;
					
					if (childObject.has("localId")) {
						String localId = childObject.getString("localId");
						String objectId = LocalIdManager.getDefaultInstance().getObjectId(localId);
						if (objectId == null || objectId.equals("")) {
							return null;
						}
						childObject.put("objectId", objectId);
						childObject.remove("localId");
					}
					contentObject.put(childKey, childObject);
				}
			}
			
			return contentObject.toString();
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Plain callbacks receive a null result and the exception. End callbacks receive the response
	 * JSON. The 3-second sleep at the end paces successive sends, including failures.
	 */
	private void endSave(File waitSaveFile, String json, NCMBException exception) {
		// callback を使う場合
		String key = waitSaveFile.getName();
		if (callbacks != null && callbacks.containsKey(key)) {
			callbacks.get(key).internalDone(null, exception);
			callbacks.remove(key);
		}
		// connect end callback を尽く場合
		if (endCallbacks != null && endCallbacks.containsKey(key)) {
			endCallbacks.get(key).internalDone(json, exception);
		}
		
		// localId を objectId に置き変える
		if (json != null && endCallbacks.containsKey(waitSaveFile.getName())) {
			try {
				JSONObject result = new JSONObject(json);
				if (waitSaveFile.getName().startsWith("local_")) {
					LocalIdManager.getDefaultInstance().setObjectId(waitSaveFile.getName(), result.getString("objectId"));
				}
			} catch (JSONException e) {
			}
		}
		endCallbacks.remove(key);
		waitSaveFile.delete();
		
        try {
            // スリープ
            Thread.sleep(3000);
        } catch (InterruptedException e1) {
        }
	}
}
