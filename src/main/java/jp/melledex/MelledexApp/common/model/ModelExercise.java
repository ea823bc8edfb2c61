/*
 * Holds the state of the exercise screen and passes most work to a DBAccess instance. That state
 * is the chapter tree, the current question list, the current question and the navigation
 * counters. Most methods hand their arguments straight to the DB layer. The methods that fill
 * categorylist, exerciselist or questiondata first empty the in-memory data, so reloads replace it
 * instead of adding to it. numberToQuestionPosition and questionPositionToNumber convert between a
 * running question number and chapter, section and question numbers. They walk the per-chapter and
 * per-section counts in categorylist, so getCategoryList has to have filled it first. UI
 * notifications go out through eventDispatch with the EVENT_ codes.
 */
package jp.melledex.MelledexApp.common.model;

import android.content.Context;

import java.util.ArrayList;

import jp.melledex.MelledexApp.common.EventHandlerDispatch;
import jp.melledex.MelledexApp.common.dao.DBAccess;
import jp.melledex.MelledexApp.common.dto.ChapterData;
import jp.melledex.MelledexApp.common.dto.ChoiceData;
import jp.melledex.MelledexApp.common.dto.CommentData;
import jp.melledex.MelledexApp.common.dto.ModelExerciseData;
import jp.melledex.MelledexApp.common.dto.QuestionData;
import jp.melledex.MelledexApp.common.dto.QuestionInfoData;
import jp.melledex.MelledexApp.common.dto.QuestionListData;
import jp.melledex.MelledexApp.common.dto.SectionData;

public class ModelExercise extends EventHandlerDispatch {

	/**
	 * Event codes passed as the first argument of eventDispatch: eventLoadingBar sends 1 or 2, and
	 * eventUnzipEnd sends 9.
	 */
	public static final int EVENT_LOADING_BAR_SHOW = 1;
	public static final int EVENT_LOADING_BAR_HIDE = 2;
	public static final int EVENT_UNZIP_END = 9;

	// DB関連
	private DBAccess db;
	/**
	 * Kept only to build the DBAccess in the constructor.
	 */
	private Context mContext;

	// 取り出してきたカテゴリリストと問題ID
	public ArrayList<ChapterData> categorylist;
	/**
	 * Filled from the DB by getQuestionList and getTestResultList, and emptied first by those and
	 * by both createError methods. It is read by the two position methods and saved by
	 * saveTestResult.
	 */
	public ArrayList<QuestionListData> exerciselist;
	public QuestionData questiondata;

	/**
	 * checkQuestionIndex compares maxcount and currentindex: with maxcount 10, an index of -1
	 * gives -1, 10 gives 1, and 0 through 9 give 0. The level, chapter and section counters are
	 * only carried through the save and restore methods here.
	 */
	public int maxcount;
	public int currentlevel;
	public int currentchapter;
	public int currentsection;
	public int currentindex;

	// アプリが実行中かどうか
	public boolean running = false;
	/**
	 * running and clickevent are not read in this class; they are only copied into and out of
	 * ModelExerciseData.
	 */
	public boolean clickevent = false;


	// コンストラクタ
	public ModelExercise(Context context) {

		mContext = context;

		// DB化
		db = new DBAccess(mContext);

		// All three containers start empty rather than null, so the size checks and loops below
		// can run before anything is loaded.
		categorylist = new ArrayList<ChapterData>();
		exerciselist = new ArrayList<QuestionListData>();
		questiondata = new QuestionData();

	}


	// 各値を保存
	public ModelExerciseData getModelExerciseData() {
		// Passes the current list and QuestionData references along with the counters, so a later
		// restore brings back the same positions and flags.
		return new ModelExerciseData(questiondata, categorylist, exerciselist, currentlevel, currentchapter, currentsection, currentindex, maxcount, running, clickevent);
	}

	// 各値を復元
	public void setModelExerciseData(ModelExerciseData data) {

		// Restoring replaces the field references, so lists obtained from this object before the
		// restore are not the ones that later loads clear and fill.
		questiondata = data.questiondata;
		categorylist = data.categorylist;
		exerciselist = data.exerciselist;
		currentlevel = data.currentlevel;
		currentchapter = data.currentchapter;
		currentsection = data.currentsection;
		currentindex = data.currentindex;
		maxcount = data.maxcount;
		running = data.running;
		clickevent = data.clickevent;

	}


	/**
	 * true shows the loading bar with the message; false hides it and sends no message.
	 */
	public void eventLoadingBar(boolean flag, String message) {
		if ( flag ) {
			this.eventDispatch(EVENT_LOADING_BAR_SHOW, 0, 0, message);
		} else {
			this.eventDispatch(EVENT_LOADING_BAR_HIDE, 0, 0, null);
		}
	}

	public void eventUnzipEnd() {
		// zip解凍完了通知
		this.eventDispatch(EVENT_UNZIP_END, 0, 0, null);
	}

	public boolean replaceChapterDataList(ArrayList<ChapterData> list) {
		// 章リストを一覧を更新
		return db.replaceChapterDataList(list);
	}
	public boolean replaceSectionDataList(ArrayList<SectionData> list) {
		// 節リストを更新
		return db.replaceSectionDataList(list);
	}
	public boolean updateChapterData(String chapternumber, String sectionnumber, String chaptertitle, String sectiontitle, String date) {
		return db.updateChapterData(chapternumber, sectionnumber, chaptertitle, sectiontitle, date);
	}
	public boolean checkDBjuly(String yearAndMonth) {
		return db.checkDBjuly(yearAndMonth);
	}
	public String checkDBSeptember() {
		return db.checkDBSeptember();
	}

	public boolean removeDataAll(){
		// 問題一式を削除
		return db.removeDataAll();
	}
	public boolean getCategoryList(int level) {
		// ユーザーのキャリアレベルに応じた出題カテゴリーのリストを作成

		if ( categorylist.size()>0 ) categorylist.clear();

		// Emptying categorylist first means loading another level replaces the chapter tree that
		// the position methods walk, instead of adding to it.
		return db.getCategoryList(categorylist, level);
	}
	public boolean createCheckedQuestionList() {
		// チェックした問題のみの問題リストを作成
		return db.createCheckQuestionList();
	}
	public boolean createHistoryQuestionList(String targetday) {
		// 指定日の履歴の問題リストを作成
		return db.createHistoryQuestionList(targetday);
	}
	public boolean isQuestionInfoExist() {
		// 「はじめから」プレイチェック
		return db.isQuestionInfoExist();
	}
	public boolean createQuestionList(String chapternumber, String sectionnumber, int level) {
		// 指定したセクションの問題リストを作成
		return db.createQuestionList(chapternumber, sectionnumber, level);
	}
	public String[] createQuestionListForFirstQuestion() {
		// 正解数の少ないセクションの問題リストを作成
		return db.createQuestionListForFirstQuestion();
	}
	public boolean createErrorQuestionList() {
		// コンプリートができていない問題のみの問題リストを作成

		if ( exerciselist.size()>0 ) exerciselist.clear();

		// Only the in-memory list is emptied here, since the DB call takes no list;
		// getQuestionList is what brings the new question set into exerciselist.
		return db.createErrorQuestionList();
	}
	public boolean createErrorQuestionListWithCount(int challengecount) {
		// コンプリートができていない問題のみの問題リストを作成

		if ( exerciselist.size()>0 ) exerciselist.clear();

		return db.createErrorQuestionListWithCount(challengecount);
	}
	public boolean getQuestionList() {
		// 作成した問題リストを取得

		if ( exerciselist.size()>0 ) exerciselist.clear();

		return db.getQuestionList(exerciselist);
	}

	public boolean removeQuestionList() {
		// 問題リストを削除

		return db.removeQuestionList();
	}

	public boolean checkQuestionExists(String chapternumber, String sectionnumber, String questionnumber) {
		return db.checkQuestionExists(chapternumber, sectionnumber, questionnumber);
	}

	public boolean getQuestionData(String chapternumber, String sectionnumber, String questionnumber) {

		// 指定の問題データを取得

		// 前の問題データが含まれていたら初期化
		if (questiondata.choiceslist.size()>0) questiondata.clearChoicelist();
		// The same QuestionData object is refilled for every question, so the old choices and
		// comments are cleared first and do not sit alongside the new question's entries.
		if (questiondata.commentlist.size()>0) questiondata.clearCommentlist();

		return db.getQuestionData(chapternumber, sectionnumber, questionnumber, questiondata);
	}
	public boolean getQuestionData(int questionindex) {

		// 指定の問題データを取得

		// 前の問題データが含まれていたら初期化
		if (questiondata.choiceslist.size()>0) questiondata.clearChoicelist();
		if (questiondata.commentlist.size()>0) questiondata.clearCommentlist();

		// Same reuse of the single questiondata object, looked up by list position instead of by
		// chapter, section and question numbers.
		return db.getQuestionData(questionindex, questiondata);
	}
	
	public boolean getQuestionDayList(ArrayList<String> questiondaylist) {
		// 履歴の日付リストを取得

        return db.getHistoryDateList(questiondaylist);
	}
	
	public String getSectionTitle(String chapternumber, String sectionnumber) {
		// 指定したセクションのタイトルを取得
			
		return db.getSectionTitle(chapternumber, sectionnumber);
	}
	public int getQuestionIndex(String questionnumber) {
		// 問題の番号からインデックスを取得
			
		return db.getQuestionIndex(questionnumber);
	}
	public int getQuestionCount(int mode) {
		// 問題の総数を取得
			
		return db.getQuestionCount(mode);
	}

	public boolean replaceQuestionDataList(ArrayList<QuestionData> list){
		// 問題一覧に挿入
		return db.replaceQuestionDataList(list);
	}
	public boolean replaceChoiceDataList(ArrayList<ChoiceData> list){
		// 選択肢一覧に挿入
		return db.replaceChoiceDataList(list);
	}
	public boolean replaceCommentDataList(ArrayList<CommentData> list){
		// 解説一覧に挿入
		return db.replaceCommentDataList(list);
	}
	

	public boolean checkQuestionInfoExists(String chapternumber, String sectionnumber, String questionnumber){
		// 問題メモ情報が存在しているかを確認

		return db.checkQuestionInfoExists(chapternumber, sectionnumber, questionnumber);

	}


	public boolean insertQuestionInfo(QuestionInfoData info){
		// 問題メモ情報を保存

		return db.insertQuestionInfo(info);

	}
	public boolean updateQuestionInfo(QuestionInfoData info){
		// 問題メモ情報を保存

		return db.updateQuestionInfo(info);

	}
	public boolean removeQuestionInfoAll(){
		// 問題メモ情報をすべて削除

		return db.removeQuestionInfoAll();

	}
	public boolean removeQuestionInfo(String chapternumber, String sectionnumber, String questionnumber){
		// 問題メモ情報を削除

		return db.removeQuestionInfo(chapternumber, sectionnumber, questionnumber);

	}
	public boolean updateQuestionCheck(String chapternumber, String sectionnumber, String questionnumber, int flg){
		// 問題チェックを保存

		return db.updateQuestionCheck(chapternumber, sectionnumber, questionnumber, flg);

	}
	public boolean initializeQuestionCheck(){
		// 問題チェックを初期化（すべてのチェックを外す）

		return db.initializeQuestionCheck();

	}
	public boolean initializeQuestionResult() {
		// 問題結果とチェックを初期化
		return db.initializeQuestionResult();

	}
	public boolean initializeQuestionDate() {
		// 正解数ボタンの日付を初期化

		return db.initializeQuestionDate();
	}
	public boolean initializeQuestionErrorCount() {
		// ミス問題の出題数を初期化(0)します

		return db.initializeQuestionErrorCount();
	}

	// 
	// 試験データを作成
	// 引数には指定した試験の問題数
	// 
	public boolean createTestData(int count) {
		return db.createTestData(count);
    }
	
	// 
	// 試験の結果
	// 
	public boolean getTestResultList() {
		// Test results are loaded into the same exerciselist used for questions, replacing its
		// contents; saveTestResult later writes back whatever it holds.
		if (exerciselist.size() > 0) exerciselist.clear();
		
		return db.getTestResultList(exerciselist);
		
	}

	// 
	// 試験の結果を保存
	// 
	public boolean saveTestResult(){
		// 試験の結果を保存
		
		return db.saveTestResult(exerciselist);
		
	}
	
	// 
	// 試験の結果を全削除
	// 
	public boolean removeTestResultAll() {
		// 試験の結果を全削除
		
		return db.removeTestResultAll();
		
	}
	
	// 
	// 試験の結果の指定の問題を削除
	// 
	public boolean removeTestResult(String chapternumber, String sectionnumber, String questionnumber) {
		
		return db.removeTestResult(chapternumber, sectionnumber, questionnumber);
		
	}
	
	// 
	// 現在のインデックスが遷移可能な範囲かを判定
	// 
	public int checkQuestionIndex() {
		
		// 遷移可能な場合は遷移可能な方向によって返す値を設定
		if ( currentindex < 0 ) {
			// 過去に戻れない
			return -1;
		} else if ( maxcount <= currentindex ) {
			// 最新で未来に進めない
			return 1;
		} else {
			// 遷移可能
			return 0;
		}

	}

	public SectionData getSectionData(String chapternumber, String sectionnumber) {
	    // 章と節の番号から配列の場所を指定して節のデータを取得します
		for (ChapterData chapter : categorylist) {
			// Only the first chapter with a matching number is searched; if none of its sections
			// match, null comes back without looking at later chapters.
			if (chapter.chapternumber.equals(chapternumber)) {
				for (SectionData section : chapter.sectionlist) {
					if (section.sectionnumber.equals(sectionnumber)) {
						return section;
					}
				}
				return null;
			}
		}
		return null;
	}

	public QuestionListData numberToQuestionPosition(int number, boolean flg) {
		// 問題の増加値から配列の場所を指定して問題の番号を取得
		int n = number + 1;
		QuestionListData position;

		position = new QuestionListData();

		for (ChapterData chapter : categorylist) {
			if (chapter.questioncount >= n) {
				for (SectionData section : chapter.sectionlist) {
					if (section.questioncount >= n) {

						position.chapternumber = chapter.chapternumber;
						position.sectionnumber = section.sectionnumber;

						// 該当節の問題リストを取得し、指定した問題数で取り出す
						if (!flg) {
							// With flg false, exerciselist is reloaded and entry n-1 is taken, n
							// now being the 1-based place inside the section. With flg true,
							// questionnumber stays unset and only chapter and section are filled.
							this.getQuestionList();
							position.questionnumber = exerciselist.get(n - 1).questionnumber;
						}

						// 取得できた場合は問題の位置を返す
						return position;
					} else {
						n = n - section.questioncount;
					}
				}
				// If a chapter's sections together hold fewer than n, the loop stops here and null
				// is returned. Null also comes back when number runs past the total of all
				// chapters.
				break;
			} else {
				n = n - chapter.questioncount;
			}
		}
		return null;
	}

	/**
	 * Works the reverse way and returns a 1-based result. It sums the counts of earlier chapters
	 * and earlier sections, then adds the question's place in exerciselist. With a first chapter
	 * of 5 and a first section of 3, the third question of section two in chapter two gives 11,
	 * which numberToQuestionPosition(10) maps back. 0 means not found.
	 */
	public int questionPositionToNumber(String chapternumber, String sectionnumber, String questionnumber) {
		// 問題の番号から通し番号を取得
		int n = 0;

		for (ChapterData chapter : categorylist) {
			if (chapter.chapternumber.equals(chapternumber)) {
				for (SectionData section : chapter.sectionlist) {
					if (section.sectionnumber.equals(sectionnumber)) {
						// exerciselist is reloaded before counting, so the place inside the
						// section is taken from the freshly fetched list.
						this.getQuestionList();
						for(QuestionListData question: exerciselist) {
							n++;
							if (question.questionnumber.equals(questionnumber)) {
								return n;
							}
						}
						return 0;
					} else {
						n = n + section.questioncount;
					}
				}
				return 0;
			} else {
				n = n + chapter.questioncount;
			}
		}
		return 0;
	}


	public boolean checkDB(String chapternumber, String sectionnumber, String questionnumber, int level) {
		return db.checkDB(chapternumber, sectionnumber, questionnumber, level);
	}
	
	public boolean setQuestionDataToSample(String chapternumber, String sectionnumber, String questionnumber, int level) {
		return db.setQuestionDataToSample(chapternumber, sectionnumber, questionnumber, level);
	}

}
