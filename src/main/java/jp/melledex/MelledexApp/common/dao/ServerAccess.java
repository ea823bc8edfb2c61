/*
 * Fetches update manifests from the content server, downloads the files they list and passes the
 * results to the model objects taken from the application. A run starts with loadInformationJSON
 * or downloadData. Each finished updateloadTask parses its JSON, queues follow-up items in
 * updatelist (notice and product feeds) or downloadlist (zip archives), and loadNextData starts
 * the next request, so the run is a chain of tasks driven by the two lists. The parsers read the
 * head of a queue, and that head is removed only after parsing. Downloaded zips are extracted on a
 * worker thread, and their exercise JSON becomes question, choice, comment, chapter and section
 * records; completeLoad or completeAddonDownload then reports the outcome. Addon content takes its
 * own path: downloadAddon posts to the download URL, saves the zip and imports its JSON list.
 */
package jp.melledex.MelledexApp.common.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dto.ChapterData;
import jp.melledex.MelledexApp.common.dto.ChoiceData;
import jp.melledex.MelledexApp.common.dto.CommentData;
import jp.melledex.MelledexApp.common.dto.NoticeData;
import jp.melledex.MelledexApp.common.dto.NoticeDataNew;
import jp.melledex.MelledexApp.common.dto.ProductData;
import jp.melledex.MelledexApp.common.dto.QuestionData;
import jp.melledex.MelledexApp.common.dto.SectionData;
import jp.melledex.MelledexApp.common.model.ModelBasic;
import jp.melledex.MelledexApp.common.model.ModelExercise;
import jp.melledex.MelledexApp.common.utils.JSONFileAccessAsyncTask;
import jp.melledex.MelledexApp.common.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ＜クラス説明＞
 * サーバーアクセスクラス。
 * 本クラスではサーバーアクセスのみを行い、端末内のデータアクセスは各クラスに委譲する。
 */
public class ServerAccess {
	
	/**
	 * Task codes stored in taskCd so that updateloadTask.onPostExecute and the download thread
	 * know which parser or extractor handles the finished request. COMMONUPDATEINFO and UPDATEINFO
	 * select the two manifest parsers, NOTICE and PRODUCTS the feed parsers, and EXERCISE and
	 * SLIDE the zip handling.
	 */
	public static final String COMMONUPDATEINFO = "CU";
	public static final String UPDATEINFO = "U";
	public static final String EXERCISE = "E";
	public static final String SLIDE = "S";
	public static final String ADDON = "A";
	public static final String NOTICE = "N";
	public static final String NOTICECOMMON = "C";
	public static final String PRODUCTS = "P";

	
	//コンテキスト
	protected Context context;
	protected CommonApp commonApp;
	
	//サーバーURL
	protected String serverURL;
	protected String productURL;
		
	//モデルクラス
	protected ModelBasic modelbasic;
	protected ModelExercise modelexercise;
		
	/**
	 * Queue of JSON feeds still to fetch. Each entry is a map with name, filename and lastupdate.
	 * The head is the entry being fetched, and the feed parsers read it before onPostExecute
	 * removes it.
	 */
	protected ArrayList<HashMap<String,String>> updatelist = new ArrayList<HashMap<String,String>>();
	/**
	 * Queue of zip archives still to download, with the same map keys plus json for exercise
	 * entries, naming their JSON list file. The head is the archive in flight: extractZipFile and
	 * analysisExerciseJSON read it, and the download thread removes it only after both have run.
	 */
	protected ArrayList<HashMap<String,String>> downloadlist = new ArrayList<HashMap<String,String>>();

	/**
	 * Notices collected from both notice feeds in the current run. It is recreated when the
	 * noticecommon entry is dequeued. The common manifest queues that entry ahead of the product
	 * notice entry, so by the time the product notice feed is parsed the list holds both feeds'
	 * notices.
	 */
	protected ArrayList<NoticeDataNew> noticeListApi;
	/**
	 * Copy of the stored notices built by handleListNewNotice. Each entry is flagged for deletion
	 * until a notice with the same id is found in noticeListApi.
	 */
	protected ArrayList<NoticeDataNew> noticeListNew;
	
	private final String exercise_dir;
	private final String appdata_dir;

	
	//ダウンロード種類定数
	protected String taskCd;
	/**
	 * Kind of run: CommonApp.UPDATE_INFO for the information refresh, otherwise a download scope
	 * such as DOWNLOAD_ALL, DOWNLOAD_EXERCISE or DOWNLOAD_SLIDE, which analysisUpdateJSON uses to
	 * choose which manifest sections to queue. Together with taskCd these fields carry the state
	 * of the current chain from one task to the next.
	 */
	protected int updatetype;
	protected String productCd;

	
	//コンストラクタ
	public ServerAccess(Context context) {
		this.context = context;
		// The context is cast to CommonApp, so it must be the application object. The model
		// objects, URLs and directories are read from it once and reused by every task.
		this.commonApp = (CommonApp)context;
		this.serverURL = this.context.getString(R.string.serverurl);
		this.productURL = Utils.getProductUrl(context);
		this.modelbasic =  this.commonApp.getModelBasic();
		this.modelexercise = this.commonApp.getModelExercise();
		this.appdata_dir = Utils.getAppDataDir(context);
		this.exercise_dir = Utils.getExerciseDir(context);
		
	}
	
	/**
	 * 共通情報をサーバーからロードする。
	 */
	public void loadInformationJSON() {
		
		//お知らせ反映、アップデート情報ロードフラグ設定
		this.updatelist.clear();
		this.downloadlist.clear();
		// Resets the notice existence flags at the start of the refresh. The notice parser later
		// marks each notice it finds, and removeNoticeDataNoExist runs once the product notice
		// feed has been parsed.
		this.modelbasic.initializeNoticeExist(0);
		// The refresh first fetches the common manifest. Its onPostExecute queues the common
		// notice feed and then chains to the product manifest.
		this.updatetype = CommonApp.UPDATE_INFO;

		String fullURL = Utils.appendingPathString(this.serverURL, "common/json/updateinfo.json");		
		start_update(fullURL,COMMONUPDATEINFO);//スクリプト実行
		
	}
	
	/**
	 * 解説データをダウンロードする。
	 */
	public void downloadData(int updatetype) {
												
		// Only the download queue is reset. This run skips the common manifest and goes straight
		// to the product manifest, whose parser queues zips into downloadlist for any updatetype
		// other than UPDATE_INFO.
		this.downloadlist.clear();
		
		//アップデート情報ロード
		this.updatetype = updatetype;
		
		String fullURL = Utils.appendingPathString(this.productURL, "json/updateinfolist.json");			
		start_update(fullURL,UPDATEINFO);//スクリプト実行
		
	}	
		
	/**
	 * Slideデータダウンロード
	 */
	public void downloadSlideData() {
		
		//Slideデータのみを対象にダウンロード
		downloadData(CommonApp.DOWNLOAD_SLIDE);
		
	}
	
	//***** async task開始 *****
	/**
	 * サーバーからのJSONを呼び出す
	 * @param url 対象URL
	 * @param tc タスクコード
	 */
	protected void start_update(String url,String tc) {
		// params[0] is the URL and params[1] the task code, which doInBackground stores in taskCd
		// before fetching.
		new updateloadTask().execute(url,tc);
	}
	/**
	 * ダウンロードを開始する。
	 * @param urltxt zipファイルのURL
	 * @param filename 保存ファイル名
	 * @param tc タスクコード
	 */
	protected void start_download(String urltxt,String filename,String tc) {
		// The saved file name is also the last path segment of the download URL. For exercise zips
		// the base URL already ends in update; for slides it is the product URL itself.
		String fullUrl = Utils.appendingPathString(urltxt, filename);	

		new downloadTask().execute(fullUrl,filename,tc);
	}
	
	/**
	 * 追加コンテンツ（App課金)をダウンロードする。
	 * @param downloadFile ダウンロード対象urlファイル名
	 * @param jsonFile json配列リストファイル名
	 */
	public void downloadAddon(String downloadFile,String jsonFile) {
		// The addon task receives the download endpoint, the zip name to save and the JSON list
		// file to import after extraction.
		new downloadAddonTask().execute(this.context.getString(R.string.url_download),downloadFile,jsonFile);
	}
	
	/**
	 * ロード完了時処理
	 * @param status 実行種類　0:情報更新　それ以外:データダウンロード
	 * @param result ロード結果
	 */
	protected void completeLoad(int status,boolean result) {
		
		//ローディング中表示クローズ
		this.modelbasic.eventHideLoadingBar();

		// Downloads report through eventFinishDownload with their result, while the information
		// refresh reports through eventFinishUpdate, which takes no result.
		if (status == CommonApp.UPDATE_INFO) {
			this.modelbasic.eventFinishUpdate();					//情報更新完了通知
		} else {
			this.modelbasic.eventFinishDownload(result);			//ダウンロード完了通知
		}
	}
	
	/**
	 * 追加コンテンツダウンロード完了時処理
	 * @param result ロード結果
	 */
	protected void completeAddonDownload(boolean result) {
		
		//ローディング中表示クローズ
		this.modelbasic.eventHideLoadingBar();

		//追加コンテンツダウンロード完了通知
		this.modelbasic.eventFinishAddonDownload(result);

	}


	/**
	 * ローディング中メッセージ表示処理
	 * @param message
	 */
	protected void showMessage(String message) {
		this.modelbasic.eventShowLoadingBar(message);

	}
	
	/**
	 * ローディング中表示クローズ処理
	 */
	protected void closeLoading() {
		this.modelbasic.eventHideLoadingBar();
	}
	
	/**
	 * ダウンロードした解説JSONファイルを処理する。
	 */
	private void analysisExerciseJSON(boolean addonupdate) {
		
		//ダウンロード対象解説データ情報取得
		HashMap<String, String> item = this.downloadlist.get(0);
		// Reads the head of downloadlist, so this must run before the download thread removes that
		// entry.
		String objectname = item.get("name");
		String filename = item.get("filename");
		String jsonlistname = item.get("json");
		String lastupdate = item.get("lastupdate");
						
		//JSONデータロード
		String fullfilename= Utils.appendingPathString(this.exercise_dir,"json/" + jsonlistname);
		try {
			// The list file is looked up in the exercise json directory. A name that resolves
			// outside that directory, such as one containing ../, is rejected as not found.
			if (!isInsideDir(Utils.appendingPathString(this.exercise_dir, "json"), fullfilename)) {
				throw new FileNotFoundException(fullfilename);
			}
				
			//displayパラメータ読み込み
			InputStream is = new FileInputStream(fullfilename);  

			//ファイルから読み込み 
			int size = is.available();  
			// The buffer is sized from available(), which for a freshly opened FileInputStream is
			// the remaining file length, and is filled with a single read call. The bytes are
			// decoded with the platform default charset.
			byte[] buffer = new byte[size];  
			is.read(buffer);  
			is.close();  
			//byteArrayからJSONObject作成
			String jsonStr = new String(buffer);  
			JSONObject displayjson = new JSONObject(jsonStr);  
	
			
			
			// The file is an object whose jsonlist array names the JSON files to import. An empty
			// list records the update at once, since there is nothing to parse.
			JSONArray ja = displayjson.getJSONArray("jsonlist");
			//JSONArrayが空の場合はそのまま更新処理を行う
			if (ja == null || ja.length() == 0) {

				//更新データ登録
				this.modelbasic.updateUpdateData(objectname,filename,lastupdate);	

				return;
			}			
			
			// complete stays true only if every listed file parses and imports. A single failure
			// removes the update record instead of recording the new lastupdate.
			boolean complete = true;
			
			for (int i=0;i<ja.length();i++) {
				
				//jsonlist.txtに記載された各jsonファイルを解析
				String targetfile = ja.getString(i);
				
				//タイプを取得
				String type = targetfile.split("_")[1];
				
				//カテゴリーに関するデータの場合は、カテゴリ用解析メソッド呼び出し
				if (type.equals("category")) {
					
					// The type is the second underscore-separated token of the file name. So
					// ex_category_1.json goes to the category parser, and ex_question_1.json goes
					// to the question parser.
					if (!analysisExerciseCategoryJSON(targetfile,addonupdate)) {
						complete = false;
					}
					
				} else {
					
					//解説リスト解析処理
					if (!analysisExerciseJSON(targetfile,false,addonupdate)) {
						complete = false;
					}
					
				}
			
					
			}
			
			// Once the record is removed, the next manifest check finds no record for this zip
			// (result 0 in checkUpdate's legend) and queues it again.
			if (complete) {
				
				//更新データ登録
				this.modelbasic.updateUpdateData(objectname,filename,lastupdate);
				
			} else {
												
				//更新データ削除
				this.modelbasic.removeUpdateData(objectname,filename);
								
			}
			
		} catch (FileNotFoundException e) {
			// If the list file itself cannot be read or parsed, neither branch runs, so the update
			// record keeps whatever checkUpdate and insertUpdate left in it.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
	}
	
	
	/** 
	 * ダウンロードしたExercise用JSONからQuestion用のオブジェクトリストを作成し、SQLITEに登録する。
	 * @param jsonName JSONファイル名
	 */
	private boolean analysisExerciseJSON(String jsonName,boolean addon_kaiseki,boolean addonupdate) {
		
		//JSONデータ作成
		String fullfilename= Utils.appendingPathString(this.exercise_dir, "json/" + jsonName);
		try {
			if (!isInsideDir(Utils.appendingPathString(this.exercise_dir, "json"), fullfilename)) {
				throw new FileNotFoundException(fullfilename);
			}
			
			//displayパラメータ読み込み
			InputStream is = new FileInputStream(fullfilename);  
		
			//ファイルから読み込み 
			int size = is.available();  
			// Same whole-file read as for the list file: one buffer sized by available() and one
			// read call.
			byte[] buffer = new byte[size];  
			is.read(buffer);  
			is.close();  
						
			//byteArrayからJSONObject作成
			String jsonStr = new String(buffer);  
			// Expected layout: an array of chapters with chapter, lastupdate and contents. Each
			// contents entry is a section with section and questions, and each question carries
			// level, number, type, question, choices and comments. Every date stored below is the
			// chapter's lastupdate.
			JSONArray rootjson = new JSONArray(jsonStr);
					
			QuestionData dqi;
			CommentData dci;
			ChoiceData dcj;
			
			//ArrayList設定
			ArrayList<QuestionData> list = new ArrayList<QuestionData>();
			ArrayList<CommentData> list2 = new ArrayList<CommentData>();
			ArrayList<ChoiceData> list3 = new ArrayList<ChoiceData>();
			
			for (int i=0;i<rootjson.length();i++) {

				JSONObject chapterjson = rootjson.getJSONObject(i);
				
				String lastupdate = chapterjson.getString("lastupdate");
				String chapternumber = chapterjson.getString("chapter");
				
				JSONArray sectionarray = chapterjson.getJSONArray("contents");
				
				if (sectionarray==null) {
					continue;
				}
					
				for (int z=0;z<sectionarray.length();z++) {
					
					JSONObject sectionjson = sectionarray.getJSONObject(z);
					String sectionnumber = sectionjson.getString("section");
					
					JSONArray jsonarray = sectionjson.getJSONArray("questions");
	
					for (int y=0;y<jsonarray.length();y++) {
	
						//Questionオブジェクト生成
						JSONObject questionjson = jsonarray.getJSONObject(y);
	
						int sortlevel = questionjson.getInt("level");
						String num = questionjson.getString("number");
					
						Log.d("exercise_version",chapternumber + "-" + sectionnumber + "-" + num);
						
						
						//問題の指定レベルが0以外、またはaddon解説データ作成中以外の条件をチェック
						if (sortlevel > 0 && !addon_kaiseki) {
							// A question with a positive level is imported only when the model
							// already holds that chapter, section and number. For example, a level
							// 2 question 3-1-5 is skipped on a device without 3-1-5. Addon imports
							// pass addon_kaiseki true and take every question whatever its level.
							if (!this.modelexercise.checkQuestionExists(chapternumber, sectionnumber, num)) {
								//レベル指定ありで未登録の問題は取り込まない
								continue;
							}
						}
										
						dqi = new QuestionData();
						dqi.chapternumber = chapternumber;
						dqi.sectionnumber = sectionnumber;
						dqi.questionnumber = num;
						dqi.level = sortlevel;
						dqi.type = questionjson.getInt("type");
												
						//Questionオブジェクト生成
						JSONObject qj = questionjson.getJSONObject("question");
						dqi.maintxt = qj.getString("main");
						dqi.subtxt = qj.getString("sub");
						dqi.image = qj.getString("img");
						dqi.createdate = lastupdate;

						//QuestionDataListに追加
						list.add(dqi);
	
						//選択肢オブジェクト生成
						JSONArray cjson = questionjson.getJSONArray("choices");
							
						// Choice rows share the question's chapter, section and number keys and
						// are told apart by their index field.
						for (int j=0;j<cjson.length();j++) {
							JSONObject choiceobj = cjson.getJSONObject(j);
							
							dcj = new ChoiceData();
							dcj.chapternumber = chapternumber;
							dcj.sectionnumber = sectionnumber;
							dcj.questionnumber = num;
							dcj.choiceindex = choiceobj.getInt("index");
							dcj.correct = choiceobj.getInt("correct");
							dcj.txt = choiceobj.getString("txt");
							dcj.image = choiceobj.getString("img");	
							dcj.createdate = lastupdate;
							
							//list3に追加
							list3.add(dcj);
						}
						
						//commentオブジェクト生成
						JSONArray jsoncomment = questionjson.getJSONArray("comments");
							
						for (int j=0;j<jsoncomment.length();j++) {
							JSONObject commentobj = jsoncomment.getJSONObject(j);
							
							dci = new CommentData();
							dci.chapternumber = chapternumber;
							dci.sectionnumber = sectionnumber;
							dci.questionnumber = num;
							dci.commentindex = commentobj.getInt("index");
							dci.type = commentobj.getInt("type");
							dci.txt = commentobj.getString("txt");
							dci.image = commentobj.getString("img");	
							dci.createdate = lastupdate;
							
							//list2に追加
							list2.add(dci);
						}
						
		
						//全データ一括登録対応
						//同じデータがDBにすでに存在する場合、削除しておく。
						this.modelexercise.removeQuestionInfo(chapternumber, sectionnumber, num);
						// Both removals run per question before the batch writes below, so each
						// imported key is cleared in the model before its new rows are written.
						this.modelexercise.removeTestResult(chapternumber,  sectionnumber,  num);
													
					}
				}
				
			}
			
			//テーブルにインサート
			if (list.size() > 0) {
				// Each list is written in one call and only when it is non-empty. A file whose
				// questions were all skipped by the level rule writes nothing.
				this.modelexercise.replaceQuestionDataList(list);
			}
			
			if (list3.size() > 0) {
				this.modelexercise.replaceChoiceDataList(list3);
			}

			if (list2.size() > 0) {
				this.modelexercise.replaceCommentDataList(list2);
			}
			
			//追加データ取り込み後、ファイル削除
			if (addonupdate) {
				// The exercise download path also passes addonupdate true, so its JSON files are
				// deleted once they have been imported.
				File file = new File(fullfilename);
				file.delete();
			}
			
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Returning false lets the caller mark the whole archive incomplete.
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
		
	}
	
	private boolean analysisExerciseCategoryJSON(String json_category,boolean addondata) {
		
		//JSONデータ作成
		String fullfilename= Utils.appendingPathString(this.exercise_dir, "json/" + json_category);
		try {
			if (!isInsideDir(Utils.appendingPathString(this.exercise_dir, "json"), fullfilename)) {
				throw new FileNotFoundException(fullfilename);
			}
			
			//displayパラメータ読み込み
			InputStream is = new FileInputStream(fullfilename);  
		
			//ファイルから読み込み 
			int size = is.available();  
			byte[] buffer = new byte[size];  
			is.read(buffer);  
			is.close();  
						
			//byteArrayからJSONObject作成
			String jsonStr = new String(buffer);  
			// The category file is a single object. Its lastupdate applies to every chapter and
			// section row, chapters hold their sections, and each section row takes its chapter
			// number from the enclosing chapter.
			JSONObject rootjson = new JSONObject(jsonStr);
		
			ChapterData cd;
			SectionData sd;
			
			//配列作成
			ArrayList<ChapterData> chapterlist = new ArrayList<ChapterData>();
			ArrayList<SectionData> sectionlist = new ArrayList<SectionData>();
			
			//lastupdate取得
			String lastupdate = rootjson.getString("lastupdate");
			
			//chapterデータ取得
			JSONArray chapterarray = rootjson.getJSONArray("chapters");
			
			for (int i=0;i<chapterarray.length();i++) {
				JSONObject cj = chapterarray.getJSONObject(i);
				
				cd = new ChapterData();
				cd.chapternumber = cj.getString("chapter");
				cd.title = cj.getString("title");
				cd.createdate = lastupdate;
				
				//配列に追加
				chapterlist.add(cd);
				
				//sectionデータ取得
				JSONArray sectionarray = cj.getJSONArray("sections");
				
				for (int z=0;z<sectionarray.length();z++) {
					JSONObject sj = sectionarray.getJSONObject(z);
					
					sd = new SectionData();
					sd.chapternumber = cd.chapternumber;
					sd.sectionnumber = sj.getString("section");
					sd.title = sj.getString("title");
					sd.createdate = lastupdate;
					
					//配列に追加
					sectionlist.add(sd);
				}
				
			}
			
			
			//テーブルにインサート
			this.modelexercise.replaceChapterDataList(chapterlist);;
			// Chapters and sections are written only after the whole file has parsed, so a JSON
			// error leaves both writes undone for this file.
			this.modelexercise.replaceSectionDataList(sectionlist);
						
			//追加データ取り込み後、ファイル削除
			if (addondata) {
				// addondata is the addonupdate flag passed through from the caller.
				File file = new File(fullfilename);
				file.delete();
			}
						
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
		
	}
	

	/**
	 * Zipファイルを展開する
	 */
	private boolean extractZipFile() {
		
		// The returned flag starts true and is not changed by the extraction. The outcome goes
		// into the update table through updateUpdateData or removeUpdateData instead.
		boolean complete = true;
		
		//ダウンロード対象解説データ情報取得
		HashMap<String, String> item = this.downloadlist.get(0);
		String objectname = item.get("name");
		String filename = item.get("filename");
		String lastupdate = item.get("lastupdate");

		//ZIPパス
		String fullFileName = Utils.appendingPathString(this.context.getFilesDir().getPath(), filename);;
		
		// downloadTask saved the zip under getFilesDir with the entry's filename, and it is
		// unpacked here into the app data directory.
		boolean result = Utils.extract(this.context, fullFileName, appdata_dir);
		
		if (result) {
			
			//更新データ登録
			this.modelbasic.updateUpdateData(objectname,filename,lastupdate);			

		} else {
						
			//更新データ削除
			this.modelbasic.removeUpdateData(objectname,filename);			

		}
		
		
		//ダウンロードしたzipファイル削除
		this.context.deleteFile(filename);
		
		
		return complete;
	}


	private boolean extractAddonZipFile(String downloadfile,String jsonfile) {
		
		// Here complete becomes false on a failed extraction or an unreadable jsonlist. The
		// results of the per-file imports are not folded into it.
		boolean complete = true;
		
		//ZIPパス
		String fullFileName = Utils.appendingPathString(this.context.getFilesDir().getPath(), downloadfile);;	
		boolean result = Utils.extract(this.context, fullFileName, appdata_dir);
		
		if (result) {
			String fullfilename= Utils.appendingPathString(this.exercise_dir,"json/" + jsonfile);

			//追加コンテンツデータ設定
			try {
				
				this.modelbasic.eventShowLoadingBar("追加コンテンツデータ設定中...");

				if (!isInsideDir(Utils.appendingPathString(this.exercise_dir, "json"), fullfilename)) {
					throw new FileNotFoundException(fullfilename);
				}
								
				//displayパラメータ読み込み
				InputStream jsonis = new FileInputStream(fullfilename);  
	
				//ファイルから読み込み 
				int size = jsonis.available();  
				byte[] buffer = new byte[size];  
				jsonis.read(buffer);  
				jsonis.close();  
				//byteArrayからJSONObject作成
				String jsonStr = new String(buffer);  
				JSONObject displayjson = new JSONObject(jsonStr);  
				JSONArray ja = displayjson.getJSONArray("jsonlist");
				
				// Each listed file is imported with addon_kaiseki true, which bypasses the level
				// filter, and addonupdate true, which deletes the file after import.
				for (int i=0;i<ja.length();i++) {
					//jsonlist.txtに記載された各jsonファイルを解析
					String targetfile = ja.getString(i);
					
					//解説リスト解析処理
					analysisExerciseJSON(targetfile,true,true);
					
				}	
				
			} catch (IOException e) {
				// A FileNotFoundException from the directory check is an IOException, so it also
				// lands here.
				complete = false;
			} catch (JSONException e) {
				complete = false;
			}
			
		} else {
			complete = false;
		}
		
		//ダウンロードしたzipファイル削除
		this.context.deleteFile(downloadfile);

		
		return complete;
	}

	/**
	 * Canonical paths resolve .. and symbolic links before the comparison. A separator is appended
	 * to the base so that a sibling with the same prefix fails: with base /files/json,
	 * /files/json/a.json passes but /files/json2/a.json does not. The base itself also fails, and
	 * any canonicalisation error returns false.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
		

	//***** Async Task *****

	/**
	 * JSONサーバーアクセス処理
	 *
	 */
	protected class updateloadTask extends JSONFileAccessAsyncTask {
		/**
		 * Runs on the background thread. The task code is saved to the shared field before the
		 * parent class fetches the JSON at params[0].
		 */
		@Override
		protected JSONObject doInBackground(String... params) {			
			taskCd = params[1];
			return super.doInBackground(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			
			
			// A failed fetch ends the run with a false result, whichever task code was in flight.
			// For an information refresh, completeLoad ignores the flag.
			if (result == null) {
				completeLoad(updatetype,false);
				return;
			}
			
			boolean ret = false;
			
			// The common manifest is followed by the product manifest rather than by loadNextData.
			// So the common notice entry queued here waits until the product manifest has queued
			// its own entries behind it.
			if (taskCd.equals(COMMONUPDATEINFO)) {
				
				//共通情報解析
				analysisUpdateCommonJSON(result);

				//自己情報解析
				String fullURL = Utils.appendingPathString(productURL, "json/updateinfolist.json");	
				start_update(fullURL,UPDATEINFO);
				
			} else {
			
				
				if (taskCd.equals(UPDATEINFO)) {
					
					//プロダクト用JSON解析
					analysisUpdateJSON(result);
					
					// After the product manifest, loadNextData starts the first queued feed, or
					// the first zip when no feed is queued.
					ret= loadNextData();
					
				} else if (taskCd.equals(NOTICECOMMON)) {
					//共通部分JSON解析
					analysisUpdateCommonJSON(result);
					updatelist.remove(0);
					
					ret = loadNextData();

				} else if (taskCd.equals(NOTICE)) {
					analysisNoticeJSON(result);
					// The head entry is removed only after the parser has read it for the update
					// table.
					updatelist.remove(0);

					ret = loadNextData();
					
				} else if (taskCd.equals(PRODUCTS)) {
					analysisProductJSON(result);

					updatelist.remove(0);
					
					ret = loadNextData();
					
				}
				
				//次のロードすべきデータがない場合は終了
				if (!ret) {
					
					//アップデートの場合の終了処理
					if (updatetype == CommonApp.UPDATE_INFO) {
						// When nothing is left to start, both queues are empty and the run ends
						// here with success. A run that started a zip ends in downloadTask
						// instead.
						completeLoad(CommonApp.UPDATE_INFO, true);
					} else {
						if (downloadlist.size()==0) {
							completeLoad(1, true);
						}
					}
				}
			}
			
		}
		
		
		/**
		 * 次のロードが必要なJSONデータがある場合はJSONデータを取得 (updatelist)
		 * 次のダウンロードが必要なJSONデータがある場合はダウンロード処理を実行 (downloadlist)
		 */
		private boolean loadNextData() {
			
			// Feeds are drained before any zip, so downloads start only once updatelist is empty.
			boolean ret = false;
			
			String filename = null;
			String pname = null;
			
			String fullURL = null;

			
			//jsonダウンロード実行
			if (updatelist.size() != 0) {

				// 更新ファイルリスト、ダウンロードリストを元にダウンロード処理を実行
				HashMap<String, String> item = updatelist.get(0);
				pname = item.get("name");
				filename = item.get("filename");

				// Both notice feeds are fetched under NOTICE. Only their base URL differs: the
				// product json directory or the server's common json directory.
				if (pname.equals("notice")) {
					
					taskCd = NOTICE;					
					
					fullURL = Utils.appendingPathString(productURL, "json");					
										

				} else if (pname.equals("noticecommon")) {
					
					//共通お知らせもお知らせとして解析する
					taskCd = NOTICE;					
					// Starting the common notice feed also resets noticeListApi for this run.
					fullURL = Utils.appendingPathString(serverURL, "common/json");
					
					//リスト初期化
					noticeListApi = new ArrayList<NoticeDataNew>();

				} else if (pname.equals("products")) {
					
					taskCd = PRODUCTS;					
					fullURL = Utils.appendingPathString(productURL, "json");

				} 

				// The feed's file name from the manifest is appended to the chosen base URL.
				fullURL = Utils.appendingPathString(fullURL, filename);
				start_update(fullURL,taskCd);

				ret = true;
			} else if (downloadlist.size() != 0) {
				
				// 更新ファイルリスト、ダウンロードリストを元にダウンロード処理を実行
				HashMap<String, String> item = downloadlist.get(0);
				pname = item.get("name");
				filename = item.get("filename");

				// A slide zip is fetched from the product URL root, and an exercise zip from its
				// update directory.
				if (pname.equals("slide")) {
					
					//スライドデータダウンロード
					taskCd = SLIDE;					
					fullURL = productURL;

				} else if (pname.equals("exercise")) {
					
					//解説データダウンロード
					taskCd = EXERCISE;					
					fullURL = Utils.appendingPathString(productURL,"update");
					
				} 
				
				//ローディング中表示クローズ
				closeLoading();

				// The loading bar is closed first because downloadTask shows its own progress
				// through eventDownloadStart.
				start_download(fullURL, filename, taskCd);

				ret = true;
				
			}
			
			return ret;
			
		}
		
		/**
		 * アップデート情報共通情報解析処理
		 * @param jobj
		 */
		private void analysisUpdateCommonJSON(JSONObject jobj) {
						
			// For a slide-only run, nothing is queued from the common manifest.
			if (updatetype == CommonApp.DOWNLOAD_SLIDE) {
				//slide必要データダウンロード時は処理不要
				return;
			}
			
			
			String filename;
			String lastupdate;
			int result;
			
			try {
				
				//お知らせデータ解析
				JSONObject nj = (JSONObject)jobj.get("notice");

				// The common manifest's notice object gives the file name and date of the common
				// notice feed.
				filename = nj.getString("filename");
				lastupdate = nj.getString("lastupdate");

				//アップデート情報取得 
				result = modelbasic.checkUpdate("noticecommon",filename,lastupdate);

				//レコーディング 0:レコードなし 1：最新データ存在　2:新しいデータ登録あり
				if (result == 0) {

					//レコードなし→新規登録
					modelbasic.insertUpdate("noticecommon",filename,lastupdate);
				} 

				//JSON読み込み用配列にデータ取得
				HashMap<String, String> item = new HashMap<String, String>();

				// The entry is queued whatever checkUpdate returned, so the common notice feed is
				// fetched on every refresh. checkUpdate only decides whether a first record is
				// inserted.
				item.put("name", "noticecommon");
				item.put("filename", filename);
				item.put("lastupdate", lastupdate);

				updatelist.add(item);
				
			}catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	
	
		/**
		 * アップデート情報各プロダクト別解析処理
		 * @param jobj
		 */
		private void analysisUpdateJSON(JSONObject jobj) {

			
			String filename;
			String jsonname;
			String os;
			String lastupdate;
			int result;

			try {
				
				// A refresh queues the product notice feed and the Android product list. Any other
				// updatetype goes to the download branch, which fills downloadlist instead.
				if (updatetype == CommonApp.UPDATE_INFO) {
					
					//お知らせデータ解析
					JSONObject nj = (JSONObject)jobj.get("notice");

					filename = nj.getString("filename");
					lastupdate = nj.getString("lastupdate");

					//アップデート情報取得 
					result = modelbasic.checkUpdate("notice",filename,lastupdate);

					//レコーディング 0:レコードなし 1：最新データ存在　2:新しいデータ登録あり
					if (result == 0) {

						//レコードなし→新規登録
						modelbasic.insertUpdate("notice",filename,lastupdate);
					} 

					//JSON読み込み用配列にデータ取得
					HashMap<String, String> item = new HashMap<String, String>();

					item.put("name", "notice");
					item.put("filename", filename);
					item.put("lastupdate", lastupdate);

					updatelist.add(item);
					
					//商品データ解析
					nj = (JSONObject)jobj.get("products_android");

					// The product list is read from products_android and queued under the name
					// products, which loadNextData maps to the PRODUCTS task.
					filename = nj.getString("filename");
					lastupdate = nj.getString("lastupdate");

					//アップデート情報取得 
					result = modelbasic.checkUpdate("products",filename,lastupdate);

					//レコーディング 0:レコードなし 1：最新データ存在　2:新しいデータ登録あり
					if (result == 0) {

						//レコードなし→新規登録
						modelbasic.insertUpdate("products",filename,lastupdate);
					} 

					//JSON読み込み用配列にデータ取得
					item = new HashMap<String, String>();

					item.put("name", "products");
					item.put("filename", filename);
					item.put("lastupdate", lastupdate);

					updatelist.add(item);
					
				} else {
					
					
					//解説データ解析											
					if (updatetype == CommonApp.DOWNLOAD_ALL || updatetype == CommonApp.DOWNLOAD_EXERCISE) {
						
						
						//exercise_versionを取得
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = prefs.edit();
						// Both versions are read from preferences with 0.0 as the default. This
						// method writes neither of them.
						String ver = prefs.getString("exercise_version", "0.0");
						String sver = prefs.getString("exercise_version_server","0.0");
						
						Log.d("exercise_version","check new version");
						
						//バージョンを比較し、サーバーのバージョンが新しい場合は
						//解説の履歴データを削除する。
						int pv = (int)Double.parseDouble(ver);
						// Versions are compared by their integer part only. 1.9 against 2.0 gives
						// 1 < 2 and clears all question data and results, while 1.2 against 1.8
						// gives 1 against 1 and clears nothing.
						int sv = (int)Double.parseDouble(sver);
						if (pv < sv) {
							//すべて初期化
							modelexercise.removeQuestionInfoAll();
							modelexercise.removeTestResultAll();
							editor.putString("lastquestion", "0-1-1-0");	//最後に見ていた問題情報もリセットする
							Log.d("exercise_version","delete histories.");

							// The editor is committed only inside the wipe branch, so the reset of
							// lastquestion is stored only when the history is cleared.
							editor.commit();
						}
						
							
						JSONArray exerciseArray = jobj.getJSONArray("exercise");
							for (int i = 0; i < exerciseArray.length(); i++) {
								JSONObject nj = exerciseArray.getJSONObject(i);

							filename = nj.getString("filename");
							jsonname = nj.getString("json");
							lastupdate = nj.getString("lastupdate");
							os = nj.getString("os");

							// Entries for other platforms are skipped. A checkUpdate result of 0
							// or 2 queues a download, and only 0 also inserts a record. An
							// existing record therefore keeps its older lastupdate until the
							// import succeeds and updateUpdateData records the new one.
							if (os.equals("android") || os.equals("both")) {

								//アップデート情報取得 
								result = modelbasic.checkUpdate("exercise",filename,lastupdate);

								//レコーディング 0:レコードなし 1：最新データ存在　2:新しいデータ登録あり
								if (result != 1) {

									//JSON読み込み用配列にデータ取得
									HashMap<String, String> item = new HashMap<String, String>();

									item.put("name", "exercise");
									item.put("filename", filename);
									item.put("json", jsonname);
									item.put("lastupdate", lastupdate);

									downloadlist.add(item);

									if (result == 0) {									
										//レコードなし→新規登録
										modelbasic.insertUpdate("exercise",filename,lastupdate);
									}
								}
							
							}

						}
					
					}
	
					//スライド用zipファイル解析
					if (updatetype == CommonApp.DOWNLOAD_ALL || updatetype ==CommonApp.DOWNLOAD_SLIDE) {
												
						//最新アップデート日取得
						String last_slide_updatedate = 	modelbasic.getSlideLastUpdate();
						
						// The stored slide date is read once before the loop, so every entry is
						// compared with the date held at the start of this run.
						JSONArray slideArray = jobj.getJSONArray("slide");														
						for (int i = 0; i < slideArray.length(); i++) {
							JSONObject nj = slideArray.getJSONObject(i);

							filename = nj.getString("filename");
							// The first run, with no stored slide date, takes only the full
							// slide.zip. Later runs take only the other files newer than the stored
							// date.
							lastupdate = nj.getString("lastupdate");

							//初回はslide.zipのみ、以降は更新対象となるslide.zip以外のファイルのみ処理する
							if (last_slide_updatedate.isEmpty()) {						
								if (!filename.equals("slide.zip")) {
									continue;
								}
							} else {
								if (filename.equals("slide.zip")
										|| Utils.compareLastUpdate(lastupdate, last_slide_updatedate) != 1) {
									continue;
								}
							}
							
							//アップデート情報取得 
							result = modelbasic.checkUpdate("slide", filename,lastupdate);

							//レコーディング 0:レコードなし 1：最新データ存在　2:新しいデータ登録あり
							if (result != 1) {
								//JSON読み込み用配列にデータ取得
								HashMap<String, String> item = new HashMap<String, String>();

								item.put("name", "slide");
								item.put("filename", filename);
								item.put("lastupdate", lastupdate);

								downloadlist.add(item);
								
								if (result == 0) {								
									//レコードなし→新規登録
									modelbasic.insertUpdate("slide", filename,
													lastupdate);
								}

							}

						}
											
					}
								
					
				}
				
			} catch (JSONException e) {
				
				// A missing key or wrong type stops parsing at that point. Entries already added
				// to the queues stay there and are still processed.
				e.printStackTrace();
				
			}	
			
		}
	
	
		/**
		 * Parses a notice feed whose noticelist array holds objects with id, type, txt, link and
		 * createdate. It updates the stored notices and collects each notice into noticeListApi.
		 */
		private void analysisNoticeJSON(JSONObject jsonobj) {
			
			String id;
			String lastupdate;
			
			//jsonエラーの場合、jsonobj==null なので更新テーブルデータを削除する
			if ( jsonobj == null){
				
				//更新情報取得
				HashMap<String, String> item = updatelist.get(0);

				String objectname = item.get("name");
				String filename = item.get("filename");
				

				//更新テーブルデータ削除
				modelbasic.removeUpdateData(objectname,filename);			

			}
			
			
			try {
				JSONArray noticearray = jsonobj.getJSONArray("noticelist");

				// noticearrayがcount=0のとき処理しない。
				if (noticearray != null && noticearray.length() > 0) {

					for (int i = 0; i < noticearray.length(); i++) {

						JSONObject noticejson = noticearray.getJSONObject(i);

						// Entries without an id are skipped and are neither stored nor collected.
						if (!noticejson.has("id")) {
							continue;
						}

						id = noticejson.getString("id");
						lastupdate = noticejson.getString("createdate");

						// Every notice with an id is collected, including ones already stored
						// unchanged, so handleListNewNotice can match all ids seen in this run.
						NoticeDataNew notticeNew = new NoticeDataNew(id,noticejson.getInt("type"), false,
								noticejson.getString("txt"), noticejson.getString("link"),
								lastupdate, 2);
						// 取得したお知らせリスト保存
						noticeListApi.add(notticeNew);

						//Noticeの対象データがあるか確認
						int resultid = modelbasic.checkNoticeUpdate(id, lastupdate);

						// A checkNoticeUpdate result of 1 keeps the stored row and only marks it
						// present, and 0 inserts a new row. Any other value passes the feed data,
						// with display false, to updateNoticeData.
						if (resultid == 1) {
							//同じIDで同じデータが存在している場合、そのまま使用できるデータ扱いにする。
							modelbasic.updateNoticeExist(id);							
						} else {
							NoticeData noticedata = new NoticeData();

							noticedata.noticeid = id;
							noticedata.display = false;
							noticedata.type = noticejson.getInt("type");
							noticedata.txt = noticejson.getString("txt");
							noticedata.link = noticejson.getString("link");
							noticedata.lastupdate = lastupdate;

							if (resultid == 0) {
								// レコードなし→新規登録
								modelbasic.insertNoticeData(noticedata);
							} else {
								// レコードあり→更新
								modelbasic.updateNoticeData(noticedata);
							}
						}
					}

				}

				//更新情報取得
				HashMap<String, String> item = updatelist.get(0);

				String objectname = item.get("name");
				String filename1 = item.get("filename");
				String lastupdate1 = item.get("lastupdate");

       			//更新テーブルデータ登録
				modelbasic.updateUpdateData(objectname, filename1, lastupdate1);
				
				// Stale-notice handling runs only for the product notice feed, after the common
				// feed has already added its notices to noticeListApi.
				if (objectname.equals("notice")) {
		        	//新しくできたお知らせがないか確認
		        	handleListNewNotice();
		        	
		        	modelbasic.removeNoticeDataNoExist();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 更新条件の確認
		 */
		private void handleListNewNotice() throws JSONException {
			
			// getNoticeList fills modelbasic.noticelist, which this method reads by index and
			// clears at the end.
			modelbasic.getNoticeList();			// データベースに保存している情報取得

			if (modelbasic.noticelist.size() > 0) {
				noticeListNew = new ArrayList<NoticeDataNew>();
				
				for (int i = 0; i <= modelbasic.noticelist.size() - 1; i++) {
					
					// DB内データ保存
					noticeListNew.add(i, new NoticeDataNew(
							modelbasic.noticelist.get(i).noticeid,
							modelbasic.noticelist.get(i).type,
							modelbasic.noticelist.get(i).display,
							modelbasic.noticelist.get(i).txt,
							modelbasic.noticelist.get(i).link,
							modelbasic.noticelist.get(i).lastupdate,
							modelbasic.noticelist.get(i).exist, true));
				}
			}
			
			if (noticeListApi != null && noticeListApi.size() > 0) {
				
				for (int j = 0; j < noticeListApi.size(); j++) {
					//api情報内データ保存
					String noticeId_api = noticeListApi.get(j).noticeid;

					// Matching works by position: index k in noticeListNew is the same row as
					// index k in modelbasic.noticelist. The replacement copies that row with its
					// delete flag set to false.
					for (int k= 0;k<=noticeListNew.size()-1; k++) {
						if (noticeListNew.get(k).getNoticeid().equals(noticeId_api)) {
							//DB内データが存在する場合　→deteleStateをfalseにしてセット
							noticeListNew.set(k, new NoticeDataNew(modelbasic.noticelist.get(k).noticeid,
									modelbasic.noticelist.get(k).type,
									modelbasic.noticelist.get(k).display,
									modelbasic.noticelist.get(k).txt,
									modelbasic.noticelist.get(k).link,
									modelbasic.noticelist.get(k).lastupdate,
									modelbasic.noticelist.get(k).exist, false));
						}
					}

				}
	
				// Stored notices whose id appeared in neither feed keep the flag true and are
				// passed to updateNoticeExist0.
				for (int m = 0; m <= noticeListNew.size() - 1; m++) {
					if (noticeListNew.get(m).deteleState){
						//Exist=0セット
						modelbasic.updateNoticeExist0(noticeListNew.get(m).noticeid);
					}
				}
			}

			//一覧情報クリア
			modelbasic.noticelist.clear();										

		}

			
		/**
		 * Parses the product list feed. Each object in productlist needs productid and lastupdate,
		 * and new or changed products also need title, description, detail, type, filename, json,
		 * relation and price.
		 */
		private void analysisProductJSON(JSONObject jsonobj) {		
			String productid;
			String lastupdate;
			
			try {
					
				//jsonエラーの場合、jsonobj==null なので更新テーブルデータを削除する
				if ( jsonobj == null){	
					//更新情報取得
					HashMap<String, String> item = updatelist.get(0);

				 	String objectname = item.get("name");
					String filename = item.get("filename");

					//更新テーブルデータ削除
					modelbasic.removeUpdateData(objectname,filename);			

				}
								
				JSONArray productarray = jsonobj.getJSONArray("productlist");
				
				// productarrayがcount=0のとき処理しない。
				if (productarray != null && productarray.length() > 0) {
					
					for (int i = 0; i < productarray.length(); i++) {

						JSONObject productjson = productarray.getJSONObject(i);

						productid = productjson.getString("productid");
						lastupdate = productjson.getString("lastupdate");

						//商品情報取得
						int resultid = modelbasic.checkProductUpdate(productid, lastupdate);
						
						// A result of 1 keeps the stored product and marks it present, and 0
						// inserts it. Any other value passes the feed data to updateProductData;
						// description is stored as summary.
						if (resultid == 1) {
							//同じIDで同じデータが存在している場合、そのまま使用できるデータ扱いにする。
							modelbasic.updateProductExist(productid);
						} else {
							
							ProductData productData = new ProductData();
							
							productData.productid = productid;
							productData.title = productjson.getString("title");
							productData.summary = productjson.getString("description");
							productData.detail = productjson.getString("detail");
							productData.type = productjson.getInt("type");
							productData.filename = productjson.getString("filename");
							productData.json = productjson.getString("json");
							productData.relation = productjson.getString("relation");
							productData.price = productjson.getString("price");
							productData.lastupdate = lastupdate;
							
							if (resultid == 0) {
								// レコードなし→新規登録
								modelbasic.insertProductData(productData);
							} else {
								// レコードあり→更新
								modelbasic.updateProductData(productData);
							}

						}
						
					}
					
					
					// Products not marked present are cleaned up only when the feed listed at
					// least one product, so an empty list leaves stored products in place.
					modelbasic.removeProductDataNoExist();
					
					
				}
	
				//更新情報取得
				HashMap<String, String> item = updatelist.get(0);

				// The update record is written after the products, so a parse error stops before
				// the feed's new lastupdate is recorded.
				String objectname = item.get("name");
				String filename1 = item.get("filename");
				String lastupdate1 = item.get("lastupdate");

       			//更新テーブルデータ登録
				modelbasic.updateUpdateData(objectname, filename1, lastupdate1);					
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}		
	
	}

	
	/**
	 * Downloads one zip into the app's files directory under the given file name, reporting
	 * progress to the model. On success, its onPostExecute extracts and imports the zip on a
	 * worker thread and starts the next queued download.
	 */
	protected class downloadTask extends AsyncTask<String, Integer, Boolean> {
    	
		/**
		 * Timeouts are in milliseconds, as URLConnection takes them: 5 seconds between reads and
		 * 30 seconds to connect.
		 */
		private final int TIMEOUT_READ = 5000;
    	private final int TIMEOUT_CONNECT = 30000;

    	/**
    	 * Each read copies at most 1024 bytes, and publishProgress reports that chunk's size, not
    	 * a running total.
    	 */
    	private final int BUFFER_SIZE = 1024;
    	
    	private String urlString;
    	private String outputFile;
    	private int totalByte = 0;
    	
    	private URL url;
    	private URLConnection urlConnection;
    	private InputStream inputStream;
    	private BufferedInputStream bufferedInputStream;
    	private FileOutputStream fileOutputStream;
    	
    	private byte[] buffer = new byte[BUFFER_SIZE];
 	
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
		protected Boolean doInBackground(String... params) {
			
        	
        	Boolean result = false;
        	
        	urlString = params[0];
        	outputFile =  params[1];
        	 
        	try {
				this.connect();
			} catch (IOException e) {
				// A failed connect cancels the task, and the cancelled path below closes whatever
				// streams were opened. For a cancelled task AsyncTask calls onCancelled instead of
				// onPostExecute, which reports the failure.
				this.cancel(true);
			}
        	
        	//キャンセル時はストリームをクローズして終了
        	if (this.isCancelled()) {
        		try {
					this.close();
				} catch (IOException e) {
				}        		
        		return result;
        	}
        	
			//ダウンロード実行
			if (this.bufferedInputStream != null) {
        	
	           	// Progress is published per chunk from the background thread and delivered to
	           	// onProgressUpdate on the main thread.
	           	try {
	    			while(true) {
	                    // BufferedInputStreamから読み出す
	                    int readByte = this.bufferedInputStream.read(buffer);

	                   //　終端に到達
	                    if(readByte == -1){
	                    	break;
	                    }
	                    
		                // 取り出したデータをストリームに書き出し
	                    this.fileOutputStream.write(buffer, 0, readByte);
		                
		                // 進行状況
	                    this.publishProgress(readByte);
		                
		                if(this.isCancelled()){
		                    // ASyncTaskのキャンセルフラグが立ったら中止
		                	break;
		                }
		                
	    			}
	    			
					result = true;
					
				} catch (IOException e) {
					try {
						this.close();
					} catch (IOException e1) {
					}
					return result;
				}    
				
	           	try {
	           		this.close();
				} catch (IOException e) {
				}
	        	
			}
        	
        	return result;
			
		}
		
        @Override
        protected void onProgressUpdate(Integer... values) {
            //ダウンロード進行状態更新
            modelbasic.eventDownloadProgress(values[0]);
        }
 
        @Override
        protected void onPostExecute(Boolean result) {
            
    		// A failed download ends the run with completeLoad(1, false), and zips queued after it
    		// are not started.
    		if (!result) {

    			completeLoad(1, false);
    			return;
    		}
    		
    		//ダウンロードデータ展開
    		modelbasic.eventShowLoadingBar("データ展開中．．．");
					
			// Extraction and import run on a plain thread so that they stay off the main thread.
			// The completion calls are then made from that thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
		
					boolean dr = false;
					
					// taskCd still holds this download's code, because loadNextData sets it only
					// when the next download starts, after the head entry is processed.
					if (taskCd.equals(EXERCISE)) {
						
						//Exerciseデータの場合
						
						//ファイルを解凍して設定
						extractZipFile();
	
						//JSONデータから解説リスト作成処理
						analysisExerciseJSON(true);
	
						//ダウンロード情報を更新し、次の解説情報処理の有無を判別
						downloadlist.remove(0);
	
						// The head entry is removed only after extractZipFile and
						// analysisExerciseJSON have read it. loadNextData then starts the next
						// zip.
						dr = loadNextData();
						
					} else if (taskCd.equals(SLIDE)) {
						
						//スライドデータの場合
						//ファイルを解凍して設定
						extractZipFile();
						
						//ダウンロード情報を更新し、次の解説情報処理の有無を判別
						downloadlist.remove(0);
						
						dr = loadNextData();
						
					} 
					
					//次のダウンロード対象がない場合は正常終了
					if (!dr) {
						// dr false means downloadlist is empty, so the run reports success.
						// Outcomes of single archives show up in the update records rather than in
						// this result.
						completeLoad(1, true);
					}
					
				}
			}).start();

    		
        }
 
        @Override
        protected void onCancelled() {
            super.onCancelled();
            completeLoad(1, false);
        }
        
        /**
         * openFileOutput writes the file under getFilesDir, where extractZipFile looks for it.
         * getContentLength gives -1 when the server sends no length, and that value is passed to
         * eventDownloadStart as is.
         */
        private void connect() throws IOException {

        	url = new URL(urlString);
        	
            // Connectionの準備
            urlConnection = url.openConnection();
            urlConnection.setReadTimeout(TIMEOUT_READ);
            urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
                
            // InputStreamの生成
            this.inputStream = urlConnection.getInputStream();
            this.bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
            
            // Outputファイルの生成
            this.fileOutputStream = context.openFileOutput(outputFile, Context.MODE_MULTI_PROCESS);
            
            //全体サイズ取得
            this.totalByte = urlConnection.getContentLength();
            
            //ダウンロード開始通知
            modelbasic.eventDownloadStart(totalByte,"コンテンツダウンロード中...");
            
        }
        
        /**
         * Only the streams that were opened are closed, and the output is flushed before it is
         * closed.
         */
        private void close() throws IOException {
        	
            // close
        	if (this.fileOutputStream != null) {
        		this.fileOutputStream.flush();
        		this.fileOutputStream.close();
        	}
        	if (this.bufferedInputStream != null) {
        		this.bufferedInputStream.close();
        	}
        }
        
		/**
		 * 次のダウンロード対象がある場合は処理実行
		 */
		private boolean loadNextData() {
					
			//ダウンロード対象情報をリストから取得
			if (downloadlist.size() == 0) {
				
				//すべてのダウンロードが終了した場合
				return false;
			}

			// 更新ファイルリスト、ダウンロードリストを元にダウンロード処理を実行
			HashMap<String, String> item = downloadlist.get(0);
			// Same dispatch as the zip branch of updateloadTask.loadNextData, except that it does
			// not close the loading bar. It returns false on an empty queue and otherwise starts
			// the download of the head entry.
			String pname = item.get("name");
			String filename = item.get("filename");

			String fullURL = null;	//ダウンロードURL

			if (pname.equals("slide")) {
				//スライドデータダウンロード
				taskCd = SLIDE;
				fullURL = productURL;

			} else if (pname.equals("exercise")) {
				
				//解説データダウンロード
				taskCd = EXERCISE;
				fullURL = Utils.appendingPathString(productURL,"update");
				
			} 
										
			//ダウンロード開始
			start_download(fullURL, filename, taskCd);
			
			return true;
			
		}
		
    }
	
	
	/**
	 * Fetches an addon zip by POSTing the product identifiers to the download endpoint and stores
	 * the body under getFilesDir. It then extracts and imports the zip on a worker thread.
	 */
	protected class downloadAddonTask extends AsyncTask<String, Integer, Boolean> {
		
    	private final int TIMEOUT_READ = 5000;
    	private final int TIMEOUT_CONNECT = 30000;

    	/**
    	 * Reads use a 16384-byte buffer, and progress is again reported per chunk.
    	 */
    	private final int BUFFER_SIZE = 16384;
    	
		private String urlString;
		private String downloadFile;
		private String jsonFile;
	
		
    	private URL url;
    	private HttpURLConnection conn;
    	private InputStream inputStream;

    	private byte[] buffer = new byte[BUFFER_SIZE];
     	private long totalByte = 0;

    	protected downloadAddonTask() {
    		super();
  
    	}
		
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
		protected Boolean doInBackground(String... params) {

        	Boolean result = false;
      	
        	urlString = params[0];
        	downloadFile =  params[1];
        	jsonFile = params[2];
        	RandomAccessFile raf = null;
        	
        	int responsecode = 0;
        	
        	try {
            	        		
        		//URL設定
                url = new URL(urlString);
                                
                // Connectionの準備
                conn = (HttpURLConnection)url.openConnection();
                conn.setDoOutput(true);
                conn.setReadTimeout(TIMEOUT_READ);
                conn.setConnectTimeout(TIMEOUT_CONNECT);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Referer", "http://app.sample-host.example");
                conn.setRequestProperty("content-type","application/zip");
                
        		
                //現行のダウンロードファイルからフォルダ名取得
                int index = this.downloadFile.lastIndexOf(".");
                // The name field is the last underscore-separated part of the file name without
                // its extension: addon_pack_b2.zip becomes addon_pack_b2, then b2.
                String productdir = this.downloadFile.substring(0,index);
                String[] split = productdir.split("_");
        		productdir = split[split.length-1];
        		
        		
        		//post処理
            	String postStr;
            	// The POST body carries the productdir string resource as id, the derived name,
            	// and os=a. It is written without URL encoding.
            	postStr = "id=" + context.getString(R.string.productdir) + "&name=" + productdir + "&os=" + "a";
        	
        		
        		PrintStream ps = new PrintStream(conn.getOutputStream());
        		ps.print(postStr);
        		ps.close();
        		ps.flush();
        		
        		responsecode = conn.getResponseCode();
        		// Any status other than 200 leaves result false without reading the body.
        		if (responsecode == HttpURLConnection.HTTP_OK) {
                    
                                        
                    // InputStreamの生成
                    this.inputStream = conn.getInputStream();
                    
                    //全体サイズ取得
                    int contentLength = conn.getContentLength();
                    
                	//ダウンロード開始通知
                    modelbasic.eventDownloadStart(contentLength,"追加コンテンツデータダウンロード中...");

                    
                    //ダウンロードファイルを作成
                    String path = Utils.appendingPathString(context.getFilesDir().getPath(), downloadFile);        	
                    // The target must resolve inside getFilesDir; otherwise an IOException ends
                    // the download with false.
                    if (!isInsideDir(context.getFilesDir().getPath(), path)) {
                        throw new IOException(path);
                    }
                    File file = new File(path);
                    
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    
                    //アクセスファイルをセット
                    raf = new RandomAccessFile(file, "rw");
                    
                    // An existing file is truncated to zero length before writing, so any leftover
                    // content with that name is overwritten.
                    raf.setLength(0);
                    raf.seek(0);
                    this.totalByte = raf.length();
                    
                    boolean flg = true;
        			
                    //ダウンロード実行
			    	while(true) {
		                // InputStreamから読み出す
		                int readByte = this.inputStream.read(buffer);
		
		               //　終端に到達
		                if(readByte == -1){
		                	break;
		                }
		                
		                // Cancellation is checked after each read and before the write, so the
		                // chunk just read is dropped and result becomes false.
		                if (this.isCancelled()) {
		                	flg = false;
		                	break;
		                }
		                
		                //合計バイト数更新
		                this.totalByte += readByte;
		                
		                // totalByte is capped at the announced length. It is only tracked here and
		                // is not reported.
		                if ((int)this.totalByte > contentLength) {	//コンテンツサイズを超えた場合
		                	this.totalByte = contentLength;
		                }
		            
		                //ファイルに展開
		    			raf.write(buffer,0,readByte);

		                //進捗状況表示
		                this.publishProgress(readByte);

			    	}
			    	
					result = flg;
        		}
			    
			} catch (IOException e1) {
				e1.printStackTrace();
				result = false;
			} finally {

	           	// Cleanup runs on every path and closes the response stream, the connection and
	           	// the file, in that order.
	           	try {
	           		if (this.inputStream != null) {
	           			this.inputStream.close();
	           		}
	           		if (conn != null) {
	           			conn.disconnect();
	           		}
	           		if (raf != null) {
	           			raf.close();
	           		}
				} catch (IOException e) {
					e.printStackTrace();
				}
	        	
			}
        	
        	
        	return result;
			
		}
		
        @Override
        protected void onProgressUpdate(Integer... values) {
            //ダウンロード進行状態更新
            modelbasic.eventDownloadProgress(values[0]);
        }
 
        @Override
        protected void onPostExecute(Boolean result) {
            
    		// A failed download skips extraction and reports false at once.
    		if (!result) {
    			completeAddonDownload(false);
    			return;
    		}
    		
    		
    		//ダウンロードデータ展開
    		modelbasic.eventShowLoadingBar("追加コンテンツデータ展開中...");
					
			new Thread(new Runnable() {
				@Override
				public void run() {
				
					// The reported result is extractAddonZipFile's outcome for extraction and
					// reading the list file.
					if (extractAddonZipFile(downloadFile,jsonFile)) {
						completeAddonDownload(true);
					} else {
						completeAddonDownload(false);
					}
					
				}
			}).start();

    		
        }
 
        @Override
        protected void onCancelled() {
            // Cancellation reports nothing to the model here, unlike downloadTask.
            super.onCancelled();
        }
			
	}

	
	
}
