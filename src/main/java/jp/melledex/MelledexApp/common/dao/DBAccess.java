/*
 * Wraps a single SQLite database file, opened read-write from the app's files directory, and
 * carries out the app's queries and updates on it through one shared db handle. The master tables
 * MST_CHAPTER, MST_SECTION, MST_QUESTION, MST_CHOICES and MST_COMMENT hold quiz content.
 * T_QUESTION holds the current working list of questions: the create*QuestionList methods and
 * createTestData rebuild it, and getQuestionList, getQuestionListData and getQuestionData read it
 * by position. T_QUESTIONINFO keeps per-question check marks, results, answer dates and error
 * counts, while T_TESTRESULT, T_NOTICE, T_PRODUCTS and T_UPDATE keep test results, notices,
 * products and download state. Purchase state read by isProductPurchased decides which question
 * levels count in mode 99 and in createTestData.
 */
package jp.melledex.MelledexApp.common.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.dto.ChapterData;
import jp.melledex.MelledexApp.common.dto.ChoiceData;
import jp.melledex.MelledexApp.common.dto.CommentData;
import jp.melledex.MelledexApp.common.dto.NoticeData;
import jp.melledex.MelledexApp.common.dto.ProductData;
import jp.melledex.MelledexApp.common.dto.QuestionData;
import jp.melledex.MelledexApp.common.dto.QuestionInfoData;
import jp.melledex.MelledexApp.common.dto.QuestionListData;
import jp.melledex.MelledexApp.common.dto.SectionData;

/**
 * Methods wrapped in try/catch turn an SQLException into a false, 0 or empty-string result, while
 * the plain db.delete wrappers let it propagate to the caller.
 */
public class DBAccess {
	/**
	 * DB設定
	 */
	static final int DB_VERSION = 1;
	/**
	 * Used both as the helper's name and as the file looked up with getFileStreamPath, so the
	 * database file is expected in the app's files directory rather than in the helper's usual
	 * databases directory.
	 */
	static final String DB_NAME = "MelledexApp.sqlite";

	protected Context context = null;
	/**
	 * The one connection every method uses; dbopen sets it and dbclose sets it to null, so after
	 * clearTables returns this instance holds no open connection.
	 */
	protected SQLiteDatabase db;
	protected DatabaseHelper dbHelper;

	/**
	 * DBアクセスクラスコンストラクタ
	 *
	 * @param context コンテキスト
	 */
	public DBAccess(Context context) {
		this.context = context;
		dbHelper = new DatabaseHelper(this.context);
		// Opening here lets any other method be called straight after construction without a
		// separate open step.
		dbopen();
	}

	/**
	 * DBオープン
	 */
	private void dbopen(){
		// Closing an earlier handle first keeps a reopen from leaving a second connection to the
		// same file open.
		if (db != null) {
			db.close();
		}
		// Goes to the overridden getWritableDatabase below, which opens the existing file directly
		// and throws an Error if it cannot.
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * DBクローズ
	 */
	private void dbclose() {
		// db was opened outside the helper's own bookkeeping by the overridden method, so it is
		// closed separately and then cleared.
		dbHelper.close();
		db.close();
		db = null;
	}

	/**
	 * 一時テーブル操作
	 */
	public void clearTables(){
		try {
			// Reopens first so the deletes run on a fresh connection even after an earlier close;
			// the finally closes it again whether or not a delete failed.
			dbopen();
			// Only T_UPDATE, T_NOTICE, T_PRODUCTS and T_QUESTIONINFO are emptied; the MST_ tables,
			// T_QUESTION and T_TESTRESULT keep their rows.
			db.execSQL("delete from T_UPDATE;", new Object[] {});
			db.execSQL("delete from T_NOTICE;", new Object[] {});
			db.execSQL("delete from T_PRODUCTS;", new Object[] {});
			db.execSQL("delete from T_QUESTIONINFO;", new Object[] {});
		} catch (SQLException e) {
		} finally {
			dbclose();
		}
	}

	/**
	 * 章一覧取得
	 *
	 * @param _ar 章リスト
	 * @param _type モード
	 * @return 常にfalse
	 */
	public boolean getCategoryList(ArrayList<ChapterData> _ar, int _type){
		// Chapters are collected and their cursor closed before getSectionData runs, so the nested
		// per-section queries never run while this cursor is open.
		ArrayList<ChapterData> dataList = new ArrayList<ChapterData>();

        try {
            // abs() makes SQLite compare chapter_number as a number, so '10' comes after '9'
            // instead of before '2' as plain text ordering would put it.
            Cursor cursor = db.rawQuery(
                    "SELECT * FROM MST_CHAPTER ORDER BY abs(chapter_number) ASC;", new String[] {});

            if (cursor.moveToFirst()) {
                do {
                    ChapterData chapterdata = new ChapterData();
                    chapterdata.chapternumber = cursor.getString(cursor.getColumnIndex("chapter_number"));
                    chapterdata.title = cursor.getString(cursor.getColumnIndex("chapter_title"));
                    dataList.add(chapterdata);
                } while (cursor.moveToNext());
            }
            cursor.close();

            for (ChapterData _data : dataList){
            	// getSectionData appends this chapter's counted sections into its sectionlist and
            	// returns their summed question count for the mode.
            	int count = getSectionData(_data.chapternumber, _data.sectionlist, _type);
            	// A chapter with no section holding questions in this mode is left out of _ar
            	// entirely.
            	if (_data.sectionlist.size() != 0) {
	            	_data.questioncount = count;
					_ar.add(_data);
            	}
			}
        } catch (SQLException e) {
        }

		return false;
	}

	/**
	 * 節一覧取得
	 *
	 * @param String chapternumber 章番号
	 * @param ArrayList<SectionData> (ref.) _list 節リスト
	 * @param int _mode モード
	 * @return 問題数の合計
	 */
	public int getSectionData(String chapternumber, ArrayList<SectionData> _list, int _mode) {
		ArrayList<SectionData> dataList = new ArrayList<SectionData>();
		HashMap<String, String> questioncountmap;

		int totalcount = 0;
        
        try {
            // Sections are read and the cursor closed before any counting query runs, the same as
            // for chapters; abs() again gives numeric order.
            Cursor cursor = db.rawQuery(
                    "SELECT * FROM MST_SECTION WHERE chapter_number = ? ORDER BY abs(section_number) ASC;",
                    new String[] { chapternumber });
            if (cursor.moveToFirst()) {
                do {
                	SectionData secdata = new SectionData();
                	secdata.chapternumber = cursor.getString(cursor.getColumnIndex("chapter_number"));
                	secdata.sectionnumber = cursor.getString(cursor.getColumnIndex("section_number"));
                	secdata.title = cursor.getString(cursor.getColumnIndex("section_title"));
                	dataList.add(secdata);
                } while (cursor.moveToNext());
            }
            cursor.close();
		} catch (SQLException e) {
		}

        for (SectionData secdata : dataList) {
            // A fresh map for each section, keyed by the level text as SQLite returns it, with
            // that level's question count as a text value.
            questioncountmap = new HashMap<String, String>();
            getQuestionCount(secdata.chapternumber, secdata.sectionnumber, questioncountmap);
        	// Maps the mode to the levels it counts: 0 counts level 0, 1 counts levels 1 and 11, 2
        	// counts 2 and 12, 11 and 12 count only that level, and 99 counts every level present
        	// except 1 or 2 when that course is unpurchased. For example, a section with counts
        	// {0: 4, 1: 3, 11: 2} gives 4 in mode 0, 5 in mode 1 and 2 in mode 11. Any other mode
        	// leaves questioncount untouched by the switch.
        	switch (_mode) {
			case 0:
				// 検討モード
				secdata.questioncount = 0;
				if (questioncountmap.get(String.valueOf(0)) != null) {
					secdata.questioncount = Integer.parseInt(questioncountmap.get(String.valueOf(0)));
				}
				break;
			case 1:
				// 初歩モード
				secdata.questioncount = 0;
				if (questioncountmap.get(String.valueOf(1)) != null) {
					secdata.questioncount += Integer.parseInt(questioncountmap.get(String.valueOf(1)));
				}
				if (questioncountmap.get(String.valueOf(11)) != null) {
					secdata.questioncount += Integer.parseInt(questioncountmap.get(String.valueOf(11)));
				}
				break;
			case 2:
				// 発展モード
				secdata.questioncount = 0;
				if (questioncountmap.get(String.valueOf(2)) != null) {
					secdata.questioncount += Integer.parseInt(questioncountmap.get(String.valueOf(2)));
				}
				if (questioncountmap.get(String.valueOf(12)) != null) {
					secdata.questioncount += Integer.parseInt(questioncountmap.get(String.valueOf(12)));
				}
				break;
			case 11:
				// 初歩記述モード
				secdata.questioncount = 0;
				if (questioncountmap.get(String.valueOf(11)) != null) {
					secdata.questioncount = Integer.parseInt(questioncountmap.get(String.valueOf(11)));
				}
				break;
			case 12:
				// 発展記述モード
				secdata.questioncount = 0;
				if (questioncountmap.get(String.valueOf(12)) != null) {
					secdata.questioncount = Integer.parseInt(questioncountmap.get(String.valueOf(12)));
				}
				break;
			case 99:
				// 購入済みの講座のレベルのみ数える
				boolean isLight = isProductPurchased(1);
				boolean isDeep = isProductPurchased(2);
				int levelcount = 0;
				// Levels other than 1 and 2, such as 0, 11 and 12, are always counted here; with
				// neither course purchased the example map above gives 4 + 2 = 6.
				for (String _key : questioncountmap.keySet()) {
					if (_key.equals(String.valueOf(1)) && !isLight) {
						continue;
					}

					if (_key.equals(String.valueOf(2)) && !isDeep) {
						continue;
					}

					levelcount += Integer.parseInt(questioncountmap.get(_key));
				}
				secdata.questioncount = levelcount;
			// Mode 99 has no break and runs into default, which only breaks, so the outcome is the
			// same.
			default:
				break;
			}

        	// Sections that end with zero questions are neither added to _list nor summed, which
        	// is how empty sections drop out of the chapter list.
        	if (secdata.questioncount != 0) {
        		totalcount += secdata.questioncount;
        		_list.add(secdata);
        	}
		}

		return totalcount;
	}
	
	/**
	 * レベル別問題数取得
	 *
	 * @param String chapternumber 章番号
     * @param String sectionnumber 節番号
     * @param HashMap<String, String> (ref.) questioncountmap レベルごとの問題数
	 * @return true=成功
	 */
	private boolean getQuestionCount(String chapternumber, String sectionnumber, HashMap<String, String> questioncountmap) {

        try {
            // One row per distinct level in this section, so a level without questions never
            // becomes a key and the callers' null checks treat it as zero.
            Cursor cursor = db.rawQuery(
                    "SELECT level,count(*) AS COUNT FROM MST_QUESTION WHERE chapter_number = ? AND section_number = ? GROUP BY level ORDER BY level ASC;",
                    new String[] { chapternumber, sectionnumber });
            if (cursor.moveToFirst()) {
				do {
					String count = cursor.getString(cursor.getColumnIndex("COUNT"));
					questioncountmap.put(cursor.getString(cursor.getColumnIndex("level")), count);
				} while (cursor.moveToNext());
            }
            cursor.close();
		} catch (SQLException e) {
        	// A failed query can leave the map empty; getSectionData ignores this result and
        	// counts whatever keys are present.
        	return false;
		}

		return true;
	}

	/**
	 * 章リスト更新
	 *
	 * @param ArrayList<ChapterData> _ar 章リスト
	 * @return true=成功
	 */
	public boolean replaceChapterDataList(ArrayList<ChapterData> _ar){
		// All rows go in one transaction: setTransactionSuccessful is reached only after every
		// REPLACE succeeds, and the finally's endTransaction commits in that case or rolls
		// everything back otherwise, including when the catch returns false.
		try {
			//トランザクション開始
			db.beginTransaction();

			// REPLACE, as for sections: a chapter already stored takes the list's title and date.
			for (ChapterData _data : _ar) {
				//章情報を塗替え
				db.execSQL("REPLACE INTO MST_CHAPTER "
						+ "(chapter_number, chapter_title, create_date) "
						+ "VALUES (?,?,?);"
						,new Object[]{
						_data.chapternumber,
						_data.title,
						_data.createdate
						});
			}

			db.setTransactionSuccessful();

		} catch (SQLException e) {
        	return false;
		} finally {
        	db.endTransaction();
		}

		return true;
	}

	/**
	 * Writes one chapter row and one section row in a single transaction, so either both take the
	 * new title and date or, on SQLException, neither does. REPLACE deletes any row conflicting on
	 * a unique key and inserts a new one, so columns not listed here take their defaults.
	 */
	public boolean updateChapterData(String _chapternumber, String _sectionnumber, String _chaptertitle, String _sectitle, String _date) {

		try {
			db.beginTransaction();
			db.execSQL("REPLACE INTO MST_CHAPTER"
					+ " (chapter_title, create_date, chapter_number)"
					+ " VALUES (?,?,?);"
					, new Object[]{
					_chaptertitle,
					_date,
					_chapternumber
			});

			db.execSQL("REPLACE INTO MST_SECTION"
					+ " (section_title, create_date, chapter_number, section_number)"
					+ " VALUES (?,?,?,?);"
					, new Object[]{
					_sectitle,
					_date,
					_chapternumber,
					_sectionnumber
			});
			db.setTransactionSuccessful();

		} catch (SQLException e) {
			return false;
		} finally {
			db.endTransaction();
		}

		return true;
	}

	/**
	 * 節リスト置換
	 *
	 * @param ArrayList<SectionData> _ar 節リスト
	 * @return true=成功
	 */
	public boolean replaceSectionDataList(ArrayList<SectionData> _ar){
		// Same all-or-nothing transaction as replaceChapterDataList; an empty list commits nothing
		// and returns true.
		try {
			//トランザクション開始
			db.beginTransaction();

			for (SectionData _data : _ar) {
				//節情報を塗替え
				db.execSQL("REPLACE INTO MST_SECTION "
						+ "(chapter_number, section_number, section_title, create_date) "
						+ "VALUES (?,?,?,?);"
						,new Object[]{
						_data.chapternumber,
						_data.sectionnumber,
						_data.title,
						_data.createdate
						});
			}

			db.setTransactionSuccessful();

		} catch (SQLException e) {
        	return false;
		} finally {
			db.endTransaction();
		}

		return true;
	}

	/**
	 * 問題番号リスト生成
     * @param chapternumber
     * @param sectionnumber
     * @param _mode
	 * @return true=成功
	 */
	public boolean createQuestionList(String chapternumber, String sectionnumber, int _mode) {
		StringBuilder sql;

        try {
			StringBuilder sqlsb = new StringBuilder();

			// This INSERT column list is joined with one of the SELECTs below, so each mode copies
			// the matching question keys straight from MST_QUESTION into T_QUESTION in a single
			// statement.
			sqlsb.append("INSERT INTO T_QUESTION (chapter_number, section_number, question_number) ");
			String level_where_sql = "";

			//テーブルクリア
			db.delete("T_QUESTION", null, null);

			// The clear above runs outside any transaction, so if the INSERT fails T_QUESTION
			// stays empty and false is returned. In every mode abs(question_number) makes the rows
			// go in by numeric question number.
			if(_mode == 0) {
				// l1検討モード
				level_where_sql = "SELECT chapter_number, section_number, question_number FROM MST_QUESTION WHERE chapter_number = ? AND section_number = ? AND level = 0 ORDER BY abs(question_number) ASC;";

			} else if (_mode == 1) {
				// 初歩モード
				level_where_sql = "SELECT chapter_number, section_number, question_number FROM MST_QUESTION WHERE chapter_number = ? AND section_number = ? AND level IN ('1','11') ORDER BY abs(question_number) ASC;";

			} else if (_mode == 2) {
				// 発展モード
				level_where_sql = "SELECT chapter_number, section_number, question_number FROM MST_QUESTION WHERE chapter_number = ? AND section_number = ? AND level IN ('2','12') ORDER BY abs(question_number) ASC;";

			} else if (_mode == 11) {
				// 初歩記述モード
				level_where_sql = "SELECT chapter_number, section_number, question_number FROM MST_QUESTION WHERE chapter_number = ? AND section_number = ? AND level = 11 ORDER BY abs(question_number) ASC;";

			} else if (_mode == 12) {
				// 発展記述モード
				level_where_sql = "SELECT chapter_number, section_number, question_number FROM MST_QUESTION WHERE chapter_number = ? AND section_number = ? AND level = 12 ORDER BY abs(question_number) ASC;";

			} else if (_mode == 99) {
				// エキスモード
				boolean isLight = isProductPurchased(1);
				boolean isDeep = isProductPurchased(2);
				// Levels 0, 11 and 12 are always included here, and each unpurchased course
				// removes its own level, 1 for isLight and 2 for isDeep, mirroring the counting in
				// getSectionData mode 99.
				if (isLight && isDeep){
					level_where_sql = "SELECT chapter_number, section_number, question_number FROM MST_QUESTION WHERE chapter_number = ? AND section_number = ? ORDER BY abs(question_number) ASC;";

				} else if (isLight && !isDeep) {
					level_where_sql = "SELECT chapter_number, section_number, question_number FROM MST_QUESTION WHERE chapter_number = ? AND section_number = ? AND level NOT IN ('2') ORDER BY abs(question_number) ASC;";

				} else if (!isLight && isDeep) {
					level_where_sql = "SELECT chapter_number, section_number, question_number FROM MST_QUESTION WHERE chapter_number = ? AND section_number = ? AND level NOT IN ('1') ORDER BY abs(question_number) ASC;";

				} else if (!isLight && !isDeep) {
					level_where_sql = "SELECT chapter_number, section_number, question_number FROM MST_QUESTION WHERE chapter_number = ? AND section_number = ? AND level NOT IN ('1','2') ORDER BY abs(question_number) ASC;";
				}
			}
			
			// For a mode not handled above level_where_sql stays empty, so the statement is an
			// INSERT with no source; execSQL throws and false is returned after the table was
			// already cleared.
			sql = sqlsb.append(level_where_sql);
	        db.execSQL(sql.toString(),
		        	new Object[]{
	        			chapternumber,
	        			sectionnumber
			        });
		} catch (SQLException e) {
        	return false;
		}
		
		return true;
	}

	/**
	 * 問題番号リスト生成(初回表示用)
	 */
	public String[] createQuestionListForFirstQuestion() {
		StringBuilder sql;
		// Holds the chosen chapter and section numbers; both stay null if an SQLException is
		// thrown before they are read.
		String[] ret = new String[2];

		try {
			StringBuilder sqlsb = new StringBuilder();
			sqlsb.append("INSERT INTO T_QUESTION (chapter_number, section_number, question_number) ");

			//テーブルクリア
			db.delete("T_QUESTION", null, null);

			//最初の問題を取得
			Cursor cursor = db.rawQuery(
					"SELECT chapter_number, section_number, question_number FROM MST_QUESTION " +
							"WHERE level = 0 ORDER BY chapter_number, section_number LIMIT 1;"
					, null);

			// The ORDER BY compares chapter_number and section_number as text without abs(), so
			// section '10' sorts before '2'; the single row left after LIMIT 1 decides which
			// section is loaded.
			if (cursor.moveToFirst()) {
				do {
					ret[0] = cursor.getString(cursor.getColumnIndex("chapter_number"));
					ret[1] = cursor.getString(cursor.getColumnIndex("section_number"));
				} while (cursor.moveToNext());
			} else {
				cursor.close();
				// A RuntimeException is not an SQLException, so the catch below lets it pass to
				// the caller.
				throw new RuntimeException("有効な初級問題が一問も登録されていません。");
			}
			cursor.close();

			// l1検討モード
			sql = sqlsb.append("SELECT chapter_number, section_number, question_number FROM MST_QUESTION " +
							"WHERE chapter_number = ? AND section_number = ? AND level = 0 ORDER BY abs(question_number) ASC;");
			db.execSQL(sql.toString(), new String[]{ret[0], ret[1]});
		} catch (SQLException e) {
			Log.e("SQL Error", "実行できない SQL が発行されました。");
		}

		return ret;
	}

	/**
	 * チェック済問題番号リスト生成
	 *
	 * @return true=成功
	 */
	public boolean createCheckQuestionList() {
		StringBuilder sql;

        try {
			StringBuilder sqlsb = new StringBuilder();
			// Title is copied as well, because these rows come from T_QUESTIONINFO, which stores
			// one, instead of from MST_QUESTION.
			sqlsb.append("INSERT INTO T_QUESTION (chapter_number, section_number, question_number, title) ");
			String level_where_sql = "";

			//テーブルクリア
			db.delete("T_QUESTION", null, null);
			
	        // Only rows with checked = 1 are taken; the empty bind array matches a statement
	        // without placeholders.
	        level_where_sql = "SELECT chapter_number, section_number, question_number, title FROM T_QUESTIONINFO WHERE checked = 1 ORDER BY abs(question_number) ASC;";
			sql = sqlsb.append(level_where_sql);
	        
	        db.execSQL(sql.toString(),
		        	new Object[]{
			        });
		} catch (SQLException e) {
        	return false;
		}
		
		return true;
	}

	/**
	 * 履歴検索問題番号リスト生成
	 *
	 * @param lastupdate 回答日
	 * @return true=成功
	 */
	public boolean createHistoryQuestionList(String lastupdate) {
		StringBuilder sql;

        try {
			StringBuilder sqlsb = new StringBuilder();
			sqlsb.append("INSERT INTO T_QUESTION (chapter_number, section_number, question_number, title, result) ");
			String level_where_sql = "";

			//テーブルクリア
			db.delete("T_QUESTION", null, null);

	        // Takes questions whose stored answer date equals lastupdate exactly and whose result
	        // is not 0, so initializeQuestionResult takes every row out of this list.
	        level_where_sql = "SELECT chapter_number, section_number, question_number, title, result FROM T_QUESTIONINFO " +
	         	       "WHERE lastupdate = ? AND result != 0 ORDER BY lastupdate ASC;";
			sql = sqlsb.append(level_where_sql);

	        db.execSQL(sql.toString(),
		        	new Object[]{
	        			lastupdate
			        });
		} catch (SQLException e) {
        	return false;
		}
		
		return true;
	}

	/**
	 * 要注意問題番号リスト生成
	 *
	 * @return true=成功
	 */
	public boolean createErrorQuestionList() {
		StringBuilder sql;

        try {
			StringBuilder sqlsb = new StringBuilder();
			sqlsb.append("INSERT INTO T_QUESTION (chapter_number, section_number, question_number, title, result) ");

			//テーブルクリア
			db.delete("T_QUESTION", null, null);

	        // Copies rows with result = 2 together with their title and result; there is no ORDER
	        // BY, so the order is whatever SQLite returns.
	        sql = sqlsb.append("SELECT chapter_number, section_number, question_number, title, result FROM T_QUESTIONINFO " +
	         	       "WHERE result = 2;");

	        db.execSQL(sql.toString(), new Object[]{});
		} catch (SQLException e) {
        	return false;
		}
		
		return true;
	}


	/**
	 * Rebuilds T_QUESTION from T_QUESTIONINFO rows whose errcount is at least count; for example
	 * count 3 takes rows with 3 or more recorded wrong answers, and count 0 takes every row whose
	 * errcount is 0 or more. The table is cleared first outside a transaction, so a failing insert
	 * leaves it empty.
	 */
	public boolean createErrorQuestionListWithCount(int count) {
		StringBuilder sql;

		try {
			StringBuilder sqlsb = new StringBuilder();
			sqlsb.append("INSERT INTO T_QUESTION (chapter_number, section_number, question_number, title, result) ");

			//テーブルクリア
			db.delete("T_QUESTION", null, null);

			sql = sqlsb.append("SELECT chapter_number, section_number, question_number, title, result FROM T_QUESTIONINFO " +
					"WHERE errcount >= ?;");

			db.execSQL(sql.toString(), new Object[] {count});
		} catch (SQLException e) {
			return false;
		}

		return true;
	}


	/**
	 * 問題リスト取得
	 *
	 * @param ArrayList<QuestionListData> dataList 問題リスト
	 * @return true=成功
	 */
	public boolean getQuestionList(ArrayList<QuestionListData> dataList){
		
        try {
            // Reads every T_QUESTION row with no ORDER BY. The lists built from MST_QUESTION
            // insert neither title nor result, so for those rows both fields come from whatever
            // T_QUESTION stores by default.
            Cursor cursor = db.rawQuery(
                    "SELECT * FROM T_QUESTION;", null);

            if (cursor.moveToFirst()) {
                do {
                	QuestionListData questioninfo = new QuestionListData();
                	questioninfo.chapternumber = cursor.getString(cursor.getColumnIndex("chapter_number"));
                	questioninfo.sectionnumber = cursor.getString(cursor.getColumnIndex("section_number"));
                    questioninfo.questionnumber = cursor.getString(cursor.getColumnIndex("question_number"));
                    questioninfo.title = cursor.getString(cursor.getColumnIndex("title"));
                    questioninfo.result = cursor.getInt(cursor.getColumnIndex("result"));
                    dataList.add(questioninfo);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLException e) {
        	return false;
        }

		return true;
	}

	/**
	 * 問題リスト 全削除
	 *
	 * @return 成功した場合true
	 */
	public boolean removeQuestionList() {
		long result = -1;
		// delete returns the number of rows removed, so an already empty table still gives true.
		result = db.delete("T_QUESTION", null, null);

		return result != -1;
	}

	/**
	 * 問題リスト データ削除
	 *
	 * @param where_chapternumber 主キー
	 * @param where_sectionnumber 主キー
	 * @param where_questionnumber 主キー
	 * @return 成功した場合true
	 */
	public boolean removeQuestionListData(String where_chapternumber, String where_sectionnumber, String where_questionnumber) {
		long result = -1;
		// All three key parts must match; a key with no row removes nothing and still gives true.
		result = db.delete("T_QUESTION", "chapter_number = ? and section_number = ? and question_number = ?",
				new String[] { where_chapternumber, where_sectionnumber, where_questionnumber });

		return result != -1;
	}

	/**
	 * 問題存在確認
	 * 
	 * @param String chapternumber 主キー
	 * @param String sectionnumber 主キー
	 * @param String questionnumber 主キー
	 * @return true=存在する
	 */
	public boolean checkQuestionExists(String chapternumber, String sectionnumber, String questionnumber) {
		try {
	        Cursor cursor = db.rawQuery(
	                "SELECT * FROM MST_QUESTION WHERE chapter_number = ? AND section_number = ? AND question_number = ?;"
	        		, new String[] { chapternumber, sectionnumber, questionnumber });
	        boolean isExist = false;
	        // True once any row exists for the full key; both no row and a query error give false.
	        if (cursor.moveToFirst()) {
	        	do {
	        		isExist = true;
	        	} while (cursor.moveToNext());
	        }
	        
	        cursor.close();
	        if(isExist) {
	        	return isExist;
	        }
        } catch (SQLException e) {
        	return false;
        }

		return false;
	}

	/**
	 * 問題データ取得
	 * 
     * @param index
	 * @return true=成功
	 */
    public boolean getQuestionData(int index, QuestionData data){
        // Turns a zero-based position in T_QUESTION into the three-part key and then loads that
        // question; if index is past the end the map stays empty and null keys are passed on.
        HashMap<String, String> primarykeymap = new HashMap<String, String>();
        getQuestionListData(index, primarykeymap);
        String chapternumber = primarykeymap.get("chapter");
        String sectionnumber = primarykeymap.get("section");
        String questionnumber = primarykeymap.get("question");

        // 問題データを取得
        return getQuestionData(chapternumber, sectionnumber, questionnumber, data);
    }

	/**
	 * 問題データ取得
	 * 
	 * @param chapternumber 主キー
	 * @param sectionnumber 主キー
	 * @param questionnumber 主キー
	 * @return 常にtrue
	 */
	public boolean getQuestionData(String chapternumber, String sectionnumber, String questionnumber, QuestionData data){
        try {
            Cursor cursor = db.rawQuery(
                    "SELECT * FROM MST_QUESTION WHERE chapter_number = ? AND section_number = ? AND question_number = ?;",
                    new String[] { chapternumber,
                    	sectionnumber,
                    	questionnumber });

            // Fields come from the last matching row; with no row the key and content fields of
            // data are left as they were.
            if (cursor.moveToFirst()) {
                do {
                	data.chapternumber = chapternumber;
                    data.sectionnumber = sectionnumber;
                    data.questionnumber = questionnumber;
                	data.level = cursor.getInt(cursor.getColumnIndex("level"));
                	data.type = cursor.getInt(cursor.getColumnIndex("type"));
                	data.maintxt = cursor.getString(cursor.getColumnIndex("main_txt"));
                	data.subtxt = cursor.getString(cursor.getColumnIndex("sub_txt"));
                	data.image = cursor.getString(cursor.getColumnIndex("image"));
                } while (cursor.moveToNext());
            }
            cursor.close();

			// A stored T_QUESTIONINFO title wins; without one the title is built from the section,
			// for example section title Basics and question 3 give 'Basics No 3'.
			String title = getQuestionTitle(chapternumber, sectionnumber, questionnumber);
			if(title.isEmpty()) {
				data.title = getSectionTitle(chapternumber, sectionnumber) + " No " + questionnumber;
			} else {
				data.title = title;
			}
        	// 0 when the question has no T_QUESTIONINFO row.
        	data.checked = getQuestionCheck(chapternumber, sectionnumber, questionnumber);

            // Choices and comments are appended, in choice_index and comment_index order, to the
            // lists already in data; nothing clears them first, so a reused QuestionData gathers
            // both loads.
            getChoiceData(chapternumber, sectionnumber, questionnumber, data.choiceslist);

            getCommentData(chapternumber, sectionnumber, questionnumber, data.commentlist);
        } catch (SQLException e) {
        }

		return true;
	}

	// 問題の情報を取得する
	private QuestionListData getQuestionInfo(int index){
		// index is a zero-based offset into MST_QUESTION with no ORDER BY, so createTestData's
		// offset ranges depend on the table's stored row order.
		QuestionListData data = new QuestionListData();
		try {
			Cursor cursor = db.rawQuery(
					"SELECT * FROM MST_QUESTION LIMIT 1 OFFSET ?;",
					new String[] { String.valueOf(index)});

			if (cursor.moveToFirst()) {
				do {
					data.chapternumber = cursor.getString(cursor.getColumnIndex("chapter_number"));
					data.sectionnumber = cursor.getString(cursor.getColumnIndex("section_number"));
					data.questionnumber = cursor.getString(cursor.getColumnIndex("question_number"));
					data.title = "";
					data.result = 0;
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (SQLException e) {
		}

		// The fallback title uses getSectionTitleNoOpen in the same 'section title No number' form
		// as getQuestionData; if no row was found at index, the key fields keep whatever
		// QuestionListData starts with.
		String title = getQuestionTitle(data.chapternumber, data.sectionnumber, data.questionnumber);
		if(title.isEmpty() || title.equals("")) {
			data.title = getSectionTitleNoOpen(data.chapternumber, data.sectionnumber) + " No " + data.questionnumber;
		} else {
			data.title = title;
		}
		return data;
	}

	/**
	 * 問題リスト更新(全保存)
	 * 
	 * @param ArrayList<QuestionData> _ar 問題リスト
	 * @return true=成功
	 */
	public boolean replaceQuestionDataList(ArrayList<QuestionData> _ar){
		StringBuilder sql;
		
		try {
			//トランザクション開始
			db.beginTransaction();

			// Every question row is written inside one transaction, committed only if all REPLACEs
			// succeed and rolled back by endTransaction otherwise.
			for (QuestionData _data : _ar) {
				sql = new StringBuilder("REPLACE INTO MST_QUESTION (chapter_number, section_number, question_number, level, type, main_txt, sub_txt, image, create_date) ")
							.append("VALUES (?,?,?,?,?,?,?,?,?);");

				//問題情報を塗替え
				db.execSQL(sql.toString(),
						new Object[]{
								_data.chapternumber,
								_data.sectionnumber,
								_data.questionnumber,
								_data.level,
								_data.type,
								_data.maintxt,
								_data.subtxt,
								_data.image,
								_data.createdate
						});
			}

			db.setTransactionSuccessful();

		} catch (SQLException e) {
			return false;
		} finally {
			db.endTransaction();
		}

		return true;
	}

	// 節タイトルの取得
	public String getSectionTitle(String _chapternumber, String _sectionnumber) {

		// Empty string when the section does not exist or the query fails; with several rows the
		// last one wins.
		String sectiontitle = "";

		try {
			Cursor cursor = db.rawQuery(
					"SELECT section_title FROM MST_SECTION WHERE chapter_number = ? AND section_number = ?;",
					new String[] {
							_chapternumber, _sectionnumber});

			if (cursor.moveToFirst()) {
				do {
					sectiontitle = cursor.getString(cursor.getColumnIndex("section_title"));
				} while (cursor.moveToNext());
			}

			cursor.close();
		} catch (SQLException e) {
		}
		return sectiontitle;
	}

	// 節タイトルの取得
	public String getSectionTitleNoOpen(String _chapternumber, String _sectionnumber) {

		// Runs the same query and gives the same result as getSectionTitle; getQuestionInfo calls
		// this one.
		String sectiontitle = "";

		try {
			Cursor cursor = db.rawQuery(
					"SELECT section_title FROM MST_SECTION WHERE chapter_number = ? AND section_number = ?;",
					new String[] {
							_chapternumber, _sectionnumber});

			if (cursor.moveToFirst()) {
				do {
					sectiontitle = cursor.getString(cursor.getColumnIndex("section_title"));
				} while (cursor.moveToNext());
			}

			cursor.close();
		} catch (SQLException e) {
		}
		return sectiontitle;
	}

	/**
	 * 選択肢データ取得
	 * 
	 * @param String chapternumber 主キー
	 * @param String sectionnumber 主キー
	 * @param String questionnumber 主キー
	 * @param ArrayList<ChoiceData> (ref.) _ar 選択肢リスト
	 * @return true=成功
	 */
	private boolean getChoiceData(String chapternumber, String sectionnumber, String questionnumber, ArrayList<ChoiceData> _ar){
		
        try {
            // choice_index ascending gives the display order; only correct, choice_index, txt and
            // image are copied into each ChoiceData.
            Cursor cursor = db.rawQuery(
                    "SELECT * FROM MST_CHOICES WHERE chapter_number = ? AND section_number = ? AND question_number = ? ORDER BY choice_index ASC;",
                    new String[] { chapternumber,
                    		sectionnumber,
                    		questionnumber });

            if (cursor.moveToFirst()) {
                do {
                	ChoiceData choicedata = new ChoiceData();

                	choicedata.correct = cursor.getInt(cursor.getColumnIndex("correct"));
                	choicedata.choiceindex = cursor.getInt(cursor.getColumnIndex("choice_index"));
                	choicedata.txt = cursor.getString(cursor.getColumnIndex("txt"));
                	choicedata.image = cursor.getString(cursor.getColumnIndex("image"));
                	_ar.add(choicedata);
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (SQLException e) {
        	return false;
		}

		return true;
	}

	/**
	 * 選択肢リスト 更新
	 * 
	 * @param ArrayList<ChoiceData> _ar 選択肢リスト
	 * @return 成功した場合true
	 */
	public boolean replaceChoiceDataList(ArrayList<ChoiceData> _ar) {
		db.beginTransaction();
		for (ChoiceData data : _ar) {
			long result = -1;
			// Each choice first deletes the row with its own key and choice_index and then inserts
			// afresh, so rows for indexes missing from _ar remain; for example if a question holds
			// choices 1 to 4 and _ar brings 1 to 3, choice 4 stays.
			result = db.delete("MST_CHOICES", "chapter_number = ? and section_number = ? and question_number = ? and choice_index = ?",
					new String[] { data.chapternumber, data.sectionnumber, data.questionnumber, String.valueOf(data.choiceindex) });

			ContentValues values = new ContentValues();
			values.put("chapter_number", data.chapternumber);
			values.put("section_number", data.sectionnumber);
			values.put("question_number", data.questionnumber);
			values.put("choice_index", data.choiceindex);
			values.put("correct", data.correct);
			values.put("txt", data.txt);
			values.put("image", data.image);
			values.put("create_date", data.createdate);
			result = db.insert("MST_CHOICES", null, values);
			// insert returns -1 on failure; ending the transaction without
			// setTransactionSuccessful rolls back every choice written so far, and the connection
			// is then closed, leaving db null.
			if (result == -1) {
				db.endTransaction();
				dbclose();
				return false;
			}
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
		return true;
	}

	/**
	 * 選択肢リスト データ削除
	 * 
	 * @param where_chapternumber 主キー
	 * @param where_sectionnumber 主キー
	 * @param where_questionnumber 主キー
	 * 
	 * @return 成功した場合true
	 */
	public boolean removeChoiceData(String where_chapternumber, String where_sectionnumber, String where_questionnumber) {
		long result = -1;
		// Removes every choice of one question whatever its choice_index.
		result = db.delete("MST_CHOICES", "chapter_number = ? and section_number = ? and question_number = ?",
				new String[] { where_chapternumber, where_sectionnumber, where_questionnumber });

		return result != -1;
	}
	
	/**
	 * 選択肢リスト 全削除
	 * 
	 * @return 成功した場合true
	 */
	public boolean removeChoiceDataAll() {
		long result = -1;
		result = db.delete("MST_CHOICES", null, null);

		return result != -1;
	}

	/**
	 * 解説データ取得
	 * 
	 * @param String chapternumber 主キー
	 * @param String sectionnumber 主キー
	 * @param String questionnumber 主キー
	 * @param ArrayList<CommentData> (ref.) _ar 解説リスト
	 * @return true=成功
	 */
	private boolean getCommentData(String chapternumber, String sectionnumber, String questionnumber, ArrayList<CommentData> _ar){
		
        try {
            // comment_index ascending; only type, txt and image are copied into each CommentData.
            Cursor cursor = db.rawQuery(
                    "SELECT * FROM MST_COMMENT WHERE chapter_number = ? AND section_number = ? AND question_number = ? ORDER BY comment_index ASC;",
                    new String[] { chapternumber,
                    		sectionnumber,
                    		questionnumber });

            if (cursor.moveToFirst()) {
                do {
                	CommentData commentdata = new CommentData();

                	commentdata.type = cursor.getInt(cursor.getColumnIndex("type"));
                	commentdata.txt = cursor.getString(cursor.getColumnIndex("txt"));
                	commentdata.image = cursor.getString(cursor.getColumnIndex("image"));
                	_ar.add(commentdata);
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (SQLException e) {
        	return false;
		}

		return true;
	}

	/**
	 * 解説リスト更新
	 * 
	 * @param ArrayList<CommentData> _ar 解説リスト
	 * @return 成功した場合true
	 */
	public boolean replaceCommentDataList(ArrayList<CommentData> _ar) {
		db.beginTransaction();
		for (CommentData data : _ar) {
			long result = -1;
			// Same per-row delete-then-insert as replaceChoiceDataList, matched on comment_index,
			// with the same rollback and close when an insert fails.
			result = db.delete("MST_COMMENT", "chapter_number = ? and section_number = ? and question_number = ? and comment_index = ?",
					new String[] { data.chapternumber, data.sectionnumber, data.questionnumber, String.valueOf(data.commentindex) });
			ContentValues values = new ContentValues();
			values.put("chapter_number", data.chapternumber);
			values.put("section_number", data.sectionnumber);
			values.put("question_number", data.questionnumber);
			values.put("comment_index", data.commentindex);
			values.put("type", data.type);
			values.put("txt", data.txt);
			values.put("image", data.image);
			values.put("create_date", data.createdate);
			result = db.insert("MST_COMMENT", null, values);
			if (result == -1) {
				db.endTransaction();
				dbclose();
				return false;
			}
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
		return true;
	}
	
	/**
	 * 解説リスト データ削除
	 * 
	 * @param where_chapternumber 主キー
	 * @param where_sectionnumber 主キー
	 * @param where_questionnumber 主キー
	 * @return 成功した場合true
	 */
	public boolean removeCommentData(String where_chapternumber, String where_sectionnumber, String where_questionnumber) {
		long result = -1;
		result = db.delete("MST_COMMENT", "chapter_number = ? and section_number = ? and question_number = ?",
				new String[] { where_chapternumber, where_sectionnumber, where_questionnumber });

		return result != -1;
	}
	
	/**
	 * 解説リスト 全削除
	 * @return 成功した場合true
	 */
	public boolean removeCommentDataAll() {
		long result = -1;
		result = db.delete("MST_COMMENT", null, null);

		return result != -1;
	}

	/**
	 * 全てのデータ削除
	 * 
	 * @return 成功した場合true
	 */
	public boolean removeDataAll() {
		long result = -1;
		boolean choicesFlag;
		boolean commentFlag;
		boolean questionFlag;
		
		// Deletes question content only; MST_CHAPTER, MST_SECTION and the T_ tables keep their
		// rows. The three deletes are not in a transaction, so each stands on its own.
		result = db.delete("MST_CHOICES", null, null);
		choicesFlag = result != -1;

		result = db.delete("MST_COMMENT", null, null);
		commentFlag = result != -1;
		
		result = db.delete("MST_QUESTION", null, null);
		questionFlag = result != -1;
		
		return choicesFlag && commentFlag && questionFlag;
	}

	/**
	 * 問題情報存在確認
	 * 
	 * @param String chapternumber 主キー
	 * @param String sectionnumber 主キー
	 * @param String questionnumber 主キー
	 * @return true=存在する
	 */
	public boolean checkQuestionInfoExists(String chapternumber, String sectionnumber, String questionnumber) {
		try {
	        Cursor cursor = db.rawQuery(
	                "SELECT * FROM T_QUESTIONINFO WHERE chapter_number = ? AND section_number = ? AND question_number = ?;"
	        		, new String[] { chapternumber, sectionnumber, questionnumber });
	        boolean isExist = false;
	        // Same check as checkQuestionExists but on T_QUESTIONINFO, whose rows
	        // updateQuestionInfo and updateQuestionCheck can only change once they exist.
	        if (cursor.moveToFirst()) {
	        	do {
	        		isExist = true;
	        	} while (cursor.moveToNext());
	        }
	        
	        cursor.close();
	        if(isExist) {
	        	return isExist;
	        }
        } catch (SQLException e) {
        	return false;
        }
		
		return false;	
	}

	/**
	 * 問題情報登録
	 * 
	 * @param QuestionInfoData data 問題情報データ
	 * @return true=成功
	 */
	public boolean insertQuestionInfo(QuestionInfoData data){
		
		try {
			// answerdate goes into the lastupdate column, which the history list, the date list
			// and isQuestionInfoExist later filter and group on.
			String sql = new StringBuilder("INSERT INTO T_QUESTIONINFO (chapter_number, section_number, question_number, title, checked, result, lastupdate, errcount) ")
			.append("VALUES (?,?,?,?,?,?,?,?);")
			.toString();
			
			db.execSQL(sql,
					new Object[] {
							data.chapternumber,
							data.sectionnumber,
							data.questionnumber,
							data.title,
							data.checked,
							data.result,
							data.answerdate,
							data.errcount
					});
		} catch (SQLException e) {
			return false;
		}
		
		return true;
	}

	/**
	 * 問題情報更新
	 * @param QuestionInfoData data 問題情報データ
	 * @return true=成功
	 */
	public boolean updateQuestionInfo(QuestionInfoData data) {

		// Stays 0 when no row exists; the UPDATE below then changes nothing but the method still
		// returns true.
		int errorCount = 0;

		try {
			Cursor cursor = db.rawQuery(
					"SELECT errcount FROM T_QUESTIONINFO " +
							"WHERE chapter_number = ? AND section_number = ? AND question_number = ?;",
					new String[]{data.chapternumber, data.sectionnumber, data.questionnumber});

			if (cursor.moveToFirst()) {
				do {
					errorCount = cursor.getInt(cursor.getColumnIndex("errcount"));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException e) {
			return false;
		}

		//今回、間違った場合はerrcountをインクリメント
		if (data.result == CommonApp.INCORRECT) {
			// For example a stored errcount of 2 becomes 3 after a result equal to
			// CommonApp.INCORRECT and stays 2 otherwise; the value is also written back into the
			// caller's data.
			data.errcount = errorCount + 1;
		} else {
			data.errcount = errorCount;
		}

		try {
			// title and checked are left alone here; updateQuestionCheck sets checked.
			db.execSQL("UPDATE T_QUESTIONINFO SET result = ?, lastupdate = ?, errcount = ? " +
							"WHERE chapter_number = ? AND section_number = ? AND question_number = ?;",
					new Object[] {
							data.result,
							data.answerdate,
							data.errcount,
							data.chapternumber,
							data.sectionnumber,
							data.questionnumber
					});
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * 問題情報削除
	 * 
	 * @param String chapternumber 主キー
	 * @param String sectionnumber 主キー
	 * @param String questionnumber 主キー
	 * @return 成功した場合true
	 */
	public boolean removeQuestionInfo(String where_chapternumber, String where_sectionnumber, String where_questionnumber) {
		long result = -1;
		result = db.delete("T_QUESTIONINFO", "chapter_number = ? and section_number = ? and question_number = ?",
				new String[] { where_chapternumber, where_sectionnumber, where_questionnumber });

		return result != -1;
	}
	
	/**
	 * 問題情報削除(全削除)
	 * 
	 * @return 成功した場合true
	 */
	public boolean removeQuestionInfoAll() {
		long result = -1;
		// Clears marks, results, dates and error counts in one go, whereas each initialize* method
		// resets one column on every row.
		result = db.delete("T_QUESTIONINFO", null, null);
		
		return result != -1;
	}

	/**
	 * 問題情報から誤答回数取得
	 *
	 * @param String chapternumber 主キー
	 * @param String sectionnumber 主キー
	 * @param String questionnumber 主キー
	 * @return 誤答回数
	 */
	public int getErrorCount(String chapternumber, String sectionnumber, String questionnumber) {

		// 0 for a question without a T_QUESTIONINFO row or when the query fails.
		int errorCount = 0;

		try {
			Cursor cursor = db.rawQuery(
					"SELECT errcount FROM T_QUESTIONINFO " +
							"WHERE chapter_number = ? AND section_number = ? AND question_number = ?;",
					new String[]{chapternumber, sectionnumber, questionnumber});

			if (cursor.moveToFirst()) {
				do {
					errorCount = cursor.getInt(cursor.getColumnIndex("errcount"));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException e) {
		}

		return errorCount;
	}


	/**
	 * チェック問題情報取得
	 *
	 * @param String chapternumber 主キー
	 * @param String sectionnumber 主キー
	 * @param String questionnumber 主キー
	 * @return チェック状態
	 */
	private int getQuestionCheck(String chapternumber, String sectionnumber, String questionnumber){
		
		int questioncheck = 0;
		
		try {
	        Cursor cursor = db.rawQuery(
	                "SELECT checked FROM T_QUESTIONINFO " +
	        				 "WHERE chapter_number = ? AND section_number = ? AND question_number = ?;",
	                new String[] { chapternumber,
	                			   sectionnumber,
	                			   questionnumber });

	        if (cursor.moveToFirst()) {
	            do {
	                questioncheck = cursor.getInt(cursor.getColumnIndex("checked"));
	            } while (cursor.moveToNext());
	        }
	        cursor.close();
		} catch (SQLException e) {
		}
		
		return questioncheck;
	}

	/**
	 * 問題情報からタイトル取得
	 * 
	 * @param String chapternumber 主キー
	 * @param String sectionnumber 主キー
	 * @param String questionnumber 主キー
	 * @return タイトル(無い場合は空文字)
	 */
	public String getQuestionTitle(String chapternumber, String sectionnumber, String questionnumber) {

		// Empty string when there is no row; a row whose title column is null gives null instead.
		String title = "";

		try {
			Cursor cursor = db.rawQuery(
					"SELECT title FROM T_QUESTIONINFO " +
							"WHERE chapter_number = ? AND section_number = ? AND question_number = ?;",
					new String[]{chapternumber, sectionnumber, questionnumber});

			if (cursor.moveToFirst()) {
				do {
					title = cursor.getString(cursor.getColumnIndex("title"));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException e) {
		}

		return title;
	}

	/**
	 * 問題チェック更新
	 * 
	 * @param String chapternumber 主キー
	 * @param String sectionnumber 主キー
	 * @param String questionnumber 主キー
	 * @param int questioncheck チェック状態
	 * @return true=成功
	 */
	public boolean updateQuestionCheck(String chapternumber, String sectionnumber, String questionnumber, int questioncheck){
		try {
			// Changes only an existing row; for a question with no T_QUESTIONINFO row nothing is
			// written and true is still returned.
			db.execSQL("UPDATE T_QUESTIONINFO SET checked = ? " +
									  "WHERE chapter_number = ? AND section_number = ? AND question_number = ?;", 
									  new Object[] {questioncheck,
									  				chapternumber,
									  		    	sectionnumber,
						        					questionnumber });
        } catch (SQLException e) {
        	return false;
        }
		
		return true;
	}
	
	/**
	 * チェック状態を消す
	 */
	public boolean initializeQuestionCheck() {
		try {
			// Clears every mark, which leaves createCheckQuestionList with nothing to copy.
			db.execSQL("UPDATE T_QUESTIONINFO SET checked = 0;", new Object[] {});
		} catch (SQLException e) {
			return false;
		}
		
		return true;
	}

	/**
	 * 問題結果を消す
	 * 
	 */
	public boolean initializeQuestionResult() {
		try {
			// Result 0 takes every row out of createHistoryQuestionList, getHistoryDateList and
			// isQuestionInfoExist, which all require result != 0, and out of
			// createErrorQuestionList.
			db.execSQL("UPDATE T_QUESTIONINFO SET result = 0;", new Object[] {});
		} catch (SQLException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 問題回答日を消す
	 * 
	 * @return true=成功
	 */
	public boolean initializeQuestionDate() {
		try {
			// The empty string is exactly what getHistoryDateList and isQuestionInfoExist filter
			// out.
			db.execSQL("UPDATE T_QUESTIONINFO SET lastupdate = '';", new Object[] {});
		} catch (SQLException e) {
			return false;
		}
		
		return true;
	}

	/**
	 * 問題誤答回数を消す
	 *
	 * @return true=成功
	 */
	public boolean initializeQuestionErrorCount() {
		try {
			// With every errcount at 0, createErrorQuestionListWithCount selects rows only for a
			// count of 0 or less.
			db.execSQL("UPDATE T_QUESTIONINFO SET errcount = 0;", new Object[] {});
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 *
	 * 模擬試験用処理
	 *
	 */
	/**
	 * 指定の問題数からランダムで問題を抽出する
	 * 
	 * @param _num 問題数
     * @return true=成功
	 */
	public boolean createTestData(int _num){
		//問題数
        int count = getQuestionCount(0);
        // count, count_light and count_deep each include the level plus 10 (0 and 10, 1 and 11, 2
        // and 12), and count_all is every question.
        int count_light = getQuestionCount(1);
        int count_deep = getQuestionCount(2);
        int count_all = getQuestionTotalCount();
        
        boolean isLight = isProductPurchased(1);
        boolean isDeep = isProductPurchased(2);
		// Holds the chosen distinct MST_QUESTION offsets; the loop below only ends if the active
		// range holds at least _num offsets, and a range of zero makes nextInt throw
		// IllegalArgumentException.
		int[] tmpList = new int[_num];
		
		//重複しない問題数をランダム生成
		Random random = new Random();
		int index = 0;
		
		while (index < _num) {
	        int targetIndex = 0;
	        // Offsets are positions in MST_QUESTION's row order, and the ranges assume level 0/10
	        // rows come first, then 1/11, then 2/12. For example with count 50, count_light 30 and
	        // count_deep 20, deep-only draws 0 to 69 and shifts 50 and above by 30, so 60 becomes
	        // 90, inside the deep block 80 to 99.
	        if(!isLight && !isDeep) {
	        	targetIndex = random.nextInt(count);
	        } else if(isLight && !isDeep) {
	        	targetIndex = random.nextInt(count + count_light);
	        } else if(!isLight && isDeep) {
				targetIndex = random.nextInt(count + count_deep);
				if(targetIndex >= count) {
					targetIndex += count_light;
				}
	        } else {
	        	targetIndex = random.nextInt(count_all);
	        }
			boolean isOk = true;

			// Linear scan of the offsets kept so far; a repeat is discarded and redrawn, so a _num
			// close to the range size can take many draws.
			for (int i = 0; i < index; i++) {
				if (targetIndex == tmpList[i]) {
					isOk = false;
					break;
				}
			}
			
			if (isOk) {
				tmpList[index] = targetIndex;
				index++;
			}
		}

		try {
			// Clearing and refilling T_QUESTION share one transaction, so a failed insert leaves
			// the previous list in place.
			db.beginTransaction();
			//テーブルクリア
			db.execSQL("DELETE FROM T_QUESTION;", new Object[] {});
			
			for (int i=0; i < _num; i++) {
				// Each row takes its key and title from getQuestionInfo and is stored with result
				// 0.
				QuestionListData data = getQuestionInfo(tmpList[i]);
		        db.execSQL("INSERT INTO T_QUESTION (chapter_number, section_number, question_number, title, result) " +
				           "VALUES (?,?,?,?,0);"
						  ,new Object[]{
							  data.chapternumber,
							  data.sectionnumber,
							  data.questionnumber,
							  data.title
						  	});
			}

			db.setTransactionSuccessful();
		} catch (SQLException e) {
        	return false;
		} finally {
        	db.endTransaction();
		}
		
		return true;
	}

	/**
	 * 問題結果取得
	 * 
	 * @param ArrayList<QuestionListData> _ar 問題リスト
	 * @return true=成功
	 */
	public boolean getTestResultList(ArrayList<QuestionListData> _ar){

        try {
            // No ORDER BY; rows come back in whatever order SQLite returns them from T_TESTRESULT.
            Cursor cursor = db.rawQuery(
                    "SELECT * FROM T_TESTRESULT;", new String[] {});

            if (cursor.moveToFirst()) {
                do {
                	QuestionListData data = new QuestionListData();
                	data.chapternumber = cursor.getString(cursor.getColumnIndex("chapter_number"));
                	data.sectionnumber = cursor.getString(cursor.getColumnIndex("section_number"));
                    data.questionnumber = cursor.getString(cursor.getColumnIndex("question_number"));
                    data.title = cursor.getString(cursor.getColumnIndex("title"));
                    data.result = cursor.getInt(cursor.getColumnIndex("result"));
                    _ar.add(data);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLException e) {
        	return false;
        }

		return true;
	}
	
	/**
	 * 問題結果保存
	 * 
	 * @param ArrayList<QuestionListData> _ar 問題リスト
	 * @return 成功した場合true
	 */
	public boolean saveTestResult(ArrayList<QuestionListData> _ar) {
		// The delete runs inside the transaction, so a failed insert rolls back to the previous
		// results; on that path the connection is also closed.
		db.beginTransaction();
		db.delete("T_TESTRESULT", null, null);
		
		for (QuestionListData data : _ar) {
			ContentValues values = new ContentValues();
			values.put("chapter_number", data.chapternumber);
			values.put("section_number", data.sectionnumber);
			values.put("question_number", data.questionnumber);
			values.put("title", data.title);
			values.put("result", data.result);

			long result = db.insert("T_TESTRESULT", null, values);
			if (result == -1) {
				db.endTransaction();
				dbclose();
				return false;
			}
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
		
		return true;
	}

	/**
	 * 問題結果全削除
	 * 
	 * @return 成功した場合true
	 */
	public boolean removeTestResultAll() {
		long result = -1;
		result = db.delete("T_TESTRESULT", null, null);

		return result != -1;
	}

	/**
	 * 問題削除
	 * 
	 * @param where_chapternumber 主キー
	 * @param where_sectionnumber 主キー
	 * @param where_questionnumber 主キー
	 * @return 成功した場合true
	 */
	public boolean removeTestResult(String where_chapternumber, String where_sectionnumber, String where_questionnumber) {
		long result = -1;
		result = db.delete("T_TESTRESULT", "chapter_number = ? and section_number = ? and question_number = ?",
				new String[] { where_chapternumber, where_sectionnumber, where_questionnumber });

		return result != -1;
	}

	/**
	 *
	 * お知らせ等
	 *
	 */
	/**
	 * お知らせテーブルリストの取得
	 *
	 * @param ArrayList<NoticeData> dataList お知らせリスト
	 * @return true=成功
	 */
	public boolean getNoticeList(ArrayList<NoticeData> dataList){

		try {
			// Newest lastupdate first, compared as stored text.
			Cursor cursor = db.rawQuery(
					"select * from T_NOTICE order by lastupdate desc;",
					new String[] {});

			if (cursor.moveToFirst()) {
				do {
					NoticeData data = new NoticeData();
					data.noticeid = cursor.getString(cursor.getColumnIndex("noticeid"));

					// display is stored as an integer and only 1 counts as shown.
					int display = cursor.getInt(cursor.getColumnIndex("display"));
					if(display == 1) {
						data.display = true;
					} else {
						data.display = false;
					}

					data.type = cursor.getInt(cursor.getColumnIndex("type"));
					data.exist = cursor.getInt(cursor.getColumnIndex("exist"));
					data.txt = cursor.getString(cursor.getColumnIndex("txt"));
					data.link = cursor.getString(cursor.getColumnIndex("link"));
					data.lastupdate = cursor.getString(cursor.getColumnIndex("lastupdate"));
					dataList.add(data);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * お知らせテーブルポップアップリストの取得
	 *
	 * @param ArrayList<NoticeData> dataList お知らせリスト
	 * @return true=成功
	 */
	public boolean getNoticePopupList(ArrayList<NoticeData> dataList){

		try {
			// Only type 1 notices still at display 0; setNoticeDisplayed moves a notice out of
			// this list, which is why display is set false for every row read here.
			Cursor cursor = db.rawQuery(
					"select * from T_NOTICE  where type = 1 and display = 0 order by lastupdate desc;",
					new String[] {});

			if (cursor.moveToFirst()) {
				do {
					NoticeData data = new NoticeData();
					data.noticeid = cursor.getString(cursor.getColumnIndex("noticeid"));

					data.display = false;

					data.type = cursor.getInt(cursor.getColumnIndex("type"));
					data.exist = cursor.getInt(cursor.getColumnIndex("exist"));
					data.txt = cursor.getString(cursor.getColumnIndex("txt"));
					data.link = cursor.getString(cursor.getColumnIndex("link"));
					data.lastupdate = cursor.getString(cursor.getColumnIndex("lastupdate"));
					dataList.add(data);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * お知らせデータ更新チェック
	 *
	 * @param String noticeid 主キー
	 * @return 0=エラー 1=更新なし 2=要ダウンロード
	 */
	public int checkNoticeUpdate(String noticeid, String lastupdate) {

		// 0 also covers a notice id with no row, not only a failed query; with a row, equal
		// lastupdate text gives 1 and any difference gives 2.
		int ret = 0;

		try {
			Cursor cursor = db.rawQuery(
					"select lastupdate from T_NOTICE where noticeid = ?;",
					new String[] {
							noticeid });

			if (cursor.moveToFirst()) {
				do {
					if (lastupdate.equals(cursor.getString(cursor
							.getColumnIndex("lastupdate")))) {
						ret = 1;
					} else {
						ret = 2;
					}

				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (SQLException e) {
		}

		return ret;
	}

	/**
	 * お知らせデータ表示済み更新
	 *
	 * @param String noticeid 主キー
	 * @return true=成功
	 */
	public boolean setNoticeDisplayed(String noticeid){
		try {
			db.execSQL("update T_NOTICE set display = 1 where noticeid = ?;",
					new Object[] { noticeid });
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * お知らせデータ更新
	 *
	 * @param NoticeData data
	 * @return true=成功
	 */
	public boolean updateNoticeData(NoticeData data) {
		try {
			// Also sets exist to 1, so an updated notice no longer counts as new and survives
			// removeNoticeDataNoExist.
			db.execSQL("update T_NOTICE set type = ?, display = ?, txt = ?, link = ?, lastupdate = ?, exist = 1 where noticeid = ?;",
					new Object[] {
							data.type,
							data.display ? 1 : 0,
							data.txt,
							data.link,
							data.lastupdate,
							data.noticeid });
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * お知らせデータ存在状態初期化
	 *
	 * @param int exist 存在状態0or2
	 * @return true=成功
	 */
	public boolean initializeNoticeExist(int exist){
		try {
			// Rows at 2 are skipped so new notices keep their new state. Passing 0, then marking
			// each notice still present with updateNoticeExist, then calling
			// removeNoticeDataNoExist deletes exactly the rows left at 0.
			db.execSQL("update T_NOTICE set exist = ? where exist != 2;",
					new Object[] { exist });
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * お知らせデータ存在状態更新
	 *
	 * @param String noticeid 主キー
	 * @return true=成功
	 */
	public boolean updateNoticeExist(String noticeid) {
		try {
			// exist != 2 keeps a new notice from dropping to 1.
			db.execSQL("update T_NOTICE set exist = 1 where noticeid = ? and exist != 2;",
					new Object[] { noticeid });
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * お知らせデータ確定
	 *
	 * @return true=成功
	 */
	public boolean confirmedNoticeData(){

		try {
			// Sets every row, new ones at 2 included, to 1, so getNoticeNewCount drops to 0.
			db.execSQL("update T_NOTICE set exist = 1;", new Object[] {});
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * お知らせデータ追加
	 *
	 * @param NoticeData data
	 * @return true=成功
	 */
	public boolean insertNoticeData(NoticeData data) {
		try {
			// New notices start undisplayed (0) and marked new (2), the state getNoticeNewCount
			// counts and initializeNoticeExist and updateNoticeExist leave untouched.
			db.execSQL("insert into T_NOTICE (noticeid, type, display, txt, link, lastupdate, exist) "
					+ "values (?,?,0,?,?,?,2);", new Object[] {
					data.noticeid,
					data.type,
					data.txt,
					data.link,
					data.lastupdate
			});
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * お知らせデータを全て削除
	 *
	 * @return 成功した場合true
	 */
	public boolean removeNoticeDataAll() {
		long result = -1;
		result = db.delete("T_NOTICE", null, null);

		return result != -1;
	}

	/**
	 * お知らせデータを存在しないリストを削除
	 *
	 * @return 成功した場合true
	 */
	public boolean removeNoticeDataNoExist() {
		long result = -1;

		result = db.delete("T_NOTICE", "exist = 0", null);

		return result != -1;
	}

	/**
	 * 新しいお知らせ件数取得
	 *
	 * @return お知らせ件数
	 */
	public int getNoticeNewCount() {

		int ret = 0;
		try {
			Cursor cursor = db.rawQuery(
					"select count(*) as count from T_NOTICE where exist = 2;",
					new String[] {});

			if (cursor.moveToFirst()) {
				do {
					ret = cursor.getInt(cursor.getColumnIndex("count"));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException e) {
		}

		return ret;
	}

	/**
	 * 購入件数取得
	 *
	 * @return 購入件数
	 */
	public int getIsPurchase() {

		int ret = 0;
		try {
			// Counts purchased rows, not distinct courses; 0 also when the query fails.
			Cursor cursor = db.rawQuery(
					"select count(*) as count from T_PRODUCTS where purchase = 1;",
					new String[] {});

			if (cursor.moveToFirst()) {
				do {
					ret = cursor.getInt(cursor.getColumnIndex("count"));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException e) {
		}

		return ret;
	}

	/**
	 * 商品テーブルリストの取得
	 *
	 * @param ArrayList<ProductData> dataList 商品リスト
	 * @return true=成功
	 */
	public boolean getProductList(ArrayList<ProductData> dataList){

		try {
			// relation is sorted as text; the description column fills summary, and any non-zero
			// purchase value counts as purchased.
			Cursor cursor = db.rawQuery(
					"select * from T_PRODUCTS order by relation asc;",
					new String[] {});

			if (cursor.moveToFirst()) {
				do {
					ProductData data = new ProductData();
					data.productid = cursor.getString(cursor.getColumnIndex("productid"));
					data.title = cursor.getString(cursor.getColumnIndex("title"));
					data.summary = cursor.getString(cursor.getColumnIndex("description"));
					data.detail = cursor.getString(cursor.getColumnIndex("detail"));
					data.type = cursor.getInt(cursor.getColumnIndex("type"));
					data.filename = cursor.getString(cursor.getColumnIndex("filename"));
					data.json = cursor.getString(cursor.getColumnIndex("json"));
					data.relation = cursor.getString(cursor.getColumnIndex("relation"));
					data.price = cursor.getString(cursor.getColumnIndex("price"));
					int purchase = cursor.getInt(cursor.getColumnIndex("purchase"));
					if(purchase == 0) {
						data.purchase = false;
					} else {
						data.purchase = true;
					}
					data.lastupdate = cursor.getString(cursor.getColumnIndex("lastupdate"));
					dataList.add(data);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * 商品データ更新チェック
	 *
	 * @param String productid 主キー
	 * @return 0=エラー 1=更新なし 2=要ダウンロード
	 */
	public int checkProductUpdate(String productid, String lastupdate){

		// Same 0/1/2 rule as checkNoticeUpdate: 0 for a missing row or a failed query, 1 for equal
		// lastupdate text, 2 otherwise.
		int ret = 0;

		try {
			Cursor cursor = db.rawQuery(
					"select lastupdate from T_PRODUCTS where productid = ?;",
					new String[] {
							productid });

			if (cursor.moveToFirst()) {
				do {
					if (lastupdate.equals(cursor.getString(cursor
							.getColumnIndex("lastupdate")))) {
						ret = 1;
					} else {
						ret = 2;
					}

				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (SQLException e) {
		}

		return ret;
	}

	/**
	 * 商品データ購入状態更新
	 *
	 * @param String productid 主キー
	 * @return true=成功
	 */
	public boolean setProductPurchased(String productid){
		try {
			db.execSQL("update T_PRODUCTS set purchase = 1 where productid = ?;",
					new Object[] { productid });
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * 商品データ購入状態削除
	 *
	 * @param String productid 主キー
	 * @return true=成功
	 */
	public boolean delProductPurchased(String productid){
		try {
			db.execSQL("update T_PRODUCTS set purchase = 0 where productid = ?;",
					new Object[] { productid });
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * 商品データ購入状態更新
	 *
	 * @param String productid 主キー
	 * @return true=成功
	 */
	public boolean setProductPurchased2(String productid){

		String productidall;
		String productidweb;

		// The given id is a prefix; for example 'p' marks the rows 'pall' and 'pweb', and a suffix
		// with no row is simply not updated.
		productidall = productid + "all";
		productidweb = productid + "web";

		try {
			db.execSQL("update T_PRODUCTS set purchase = 1 where productid = ? or productid = ?;",
					new Object[] { productidall, productidweb });
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * 商品データ購入状態削除
	 *
	 * @param String productid 主キー
	 * @return true=成功
	 */
	public boolean delProductPurchased2(String productid){

		String productidall;
		String productidweb;

		productidall = productid + "all";
		productidweb = productid + "web";

		try {
			db.execSQL("update T_PRODUCTS set purchase = 0 where productid = ? or productid = ?;",
					new Object[] { productidall, productidweb });
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * 商品データ更新
	 *
	 * @param ProductData data
	 * @return true=成功
	 */
	public boolean updateProductData(ProductData data) {

		try {
			// type and purchase are left as stored, and exist is set to 1 so the row survives
			// removeProductDataNoExist.
			db.execSQL("update T_PRODUCTS set title = ?, description = ?, detail = ?, filename = ?, json = ?, relation = ?, price = ?, exist = 1, lastupdate = ? where productid = ?",
					new Object[] {
							data.title,
							data.summary,
							data.detail,
							data.filename,
							data.json,
							data.relation,
							data.price,
							data.lastupdate,
							data.productid });
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * 商品データ存在状態初期化
	 *
	 * @return true=成功
	 */
	public boolean initializeProductExist(){
		try {
			// After this, rows re-marked by updateProductExist or updateProductData hold exist 1
			// and removeProductDataNoExist can drop the others.
			db.execSQL("update T_PRODUCTS set exist = 0;",
					new Object[] {});
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * 商品データ存在状態更新
	 *
	 * @param String productid 主キー
	 * @return true=成功
	 */
	public boolean updateProductExist(String productid) {
		try {
			db.execSQL("update T_PRODUCTS set exist = 1 where productid = ?;",
					new Object[] { productid });
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * 商品データ追加
	 *
	 * @param ProductData data
	 * @return true=成功
	 */
	public boolean insertProductData(ProductData data) {
		try {
			// New products start unpurchased (0) and present (1).
			String sql = new StringBuilder("insert into T_PRODUCTS ")
			.append("(productid, title, description, detail, type, filename, json, relation, price, purchase, exist, lastupdate) ")
			.append("values (?,?,?,?,?,?,?,?,?,0,1,?);")
			.toString();
			
			db.execSQL(sql, new Object[] {
					data.productid,
					data.title,
					data.summary,
					data.detail,
					data.type,
					data.filename,
					data.json,
					data.relation,
					data.price,
					data.lastupdate
			});
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * 商品データを存在しないリストを削除
	 *
	 * @return 成功した場合true
	 */
	public boolean removeProductDataNoExist() {
		long result = -1;

		// A purchased product is kept even when it is no longer marked present.
		result = db.delete("T_PRODUCTS", "exist = 0 and purchase = 0", null);

		return result != -1;
	}

	/**
	 * 商品データ確認
	 *
	 * @param String productid 商品IDの接頭部
	 * @return all・webの両方が購入済みの場合true
	 */
	public boolean checkProduct(String productid){

		String productidall;
		String productidweb;

		// Both the 'all' and the 'web' row must exist with purchase 1; a missing row or a failed
		// query counts as not purchased.
		productidall = productid + "all";
		productidweb = productid + "web";

		int ret = 0;

		try {
			Cursor cursor = db.rawQuery(
					"SELECT purchase  FROM T_PRODUCTS WHERE productid = ?;",
					new String[] {
							productidall });

			if (cursor.moveToFirst()) {
				do {
					if (cursor.getInt(cursor.getColumnIndex("purchase")) == 1) {
						ret = 1;
					}
				} while (cursor.moveToNext());
			} else {
				ret = 0;
			}
			cursor.close();

		} catch (SQLException e) {
		}

		int retweb = 0;

		try {
			Cursor cursor = db.rawQuery(
					"SELECT purchase  FROM T_PRODUCTS WHERE productid = ?;",
					new String[] {
							productidweb });

			if (cursor.moveToFirst()) {
				do {
					if (cursor.getInt(cursor.getColumnIndex("purchase")) == 1) {
						retweb = 1;
					}
				} while (cursor.moveToNext());
			} else {
				retweb = 0;
			}
			cursor.close();

		} catch (SQLException e) {
		}

		boolean isPurchase = false;

		if(ret == 1 && retweb == 1){
			isPurchase = true;
		}

		return isPurchase;
	}

	/**
	 * 講座の購入状態確認
	 * 
	 * @param int type 講座番号
	 * @return 購入済みの場合true, 未購入・エラーの場合false
	 */
	public boolean isProductPurchased(int type) {
		boolean isPurchased = false;
		try {
			// Every product row is scanned, and only the last dot-separated segment of its id
			// decides which course it covers.
			Cursor cursor = db.rawQuery("select * from T_PRODUCTS;", new String[]{});
			if (cursor.moveToFirst()) {
				do {
					String productid = cursor.getString(cursor.getColumnIndex("productid"));
					int purchased = cursor.getInt(cursor.getColumnIndex("purchase"));

					String[] relations = productid.split("\\.");
					// An id made only of dots splits into an empty array and is skipped.
					if (relations != null && relations.length != 0) {
						String relation = relations[relations.length - 1];
						// A segment ending in 'all' is tested first and, when purchased, answers
						// true for any type and stops the scan; for example 'x.y.midall' purchased
						// counts for both courses even though it starts with 'mid'.
						if (relation.endsWith("all")) {
							// 一括購入済みなら全講座購入済み
							if (purchased == 1) {
								isPurchased = true;
								break;
							}
						} else if (relation.startsWith("mid") || relation.startsWith("middle")) {
							if (type == 1 && purchased == 1) {
								isPurchased = true;
							}
						} else if (relation.startsWith("high") && type == 2 && purchased == 1) {
							isPurchased = true;
						}
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException e) {
			// A query error reports not purchased.
			return false;
		}

		return isPurchased;
	}

	/**
	 * アップデータ情報追加 (最新更新日＝未適用)
	 *
	 * @param String name データ種別
	 * @param String filename ファイル名
	 * @param String lastupdate 最新更新日
	 * @return true=成功
	 */
	public boolean insertUpdate(String name, String filename, String lastupdate) {
		try {
			// New rows start with apply 0, so checkUpdate reports 2 for them until
			// updateUpdateData runs.
			db.execSQL("insert into T_UPDATE (name, filename, lastupdate, apply) values (?, ?, ?, 0);",
					new Object[] {
							name,
							filename,
							lastupdate
					});
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * 更新情報更新 (最新更新日＝適用済)
	 *
	 * @param String name データ種別
	 * @param String filename ファイル名
	 * @param String lastupdate 更新日
	 * @return true=成功
	 */
	public boolean updateUpdateData(String name, String filename, String lastupdate){
		try {
			// Matches on name and filename together and sets the applied date and apply 1 in one
			// statement.
			db.execSQL("update T_UPDATE set lastupdate = ?, apply = 1 where name = ? and filename = ?;",
					new Object[] { lastupdate, name, filename});
		} catch (SQLException e) {
			return false;
		}
		return true;
	}

	/**
	 * アップデート状態チェック
	 *
	 * @param String name データ種別
	 * @param String filename ファイル名
	 * @param String lastupdate ファイル更新日
	 * @return 0=なし, 1=最新更新適用済, 2=最新更新は未適用
	 */
	public int checkUpdate(String name, String filename, String lastupdate) {

		int ret = 0;

		try {
			Cursor cursor = db.rawQuery(
					"select * from T_UPDATE where name = ? and filename = ?;",
					new String[] {
							name,
							filename
					});

			// Only a row whose stored lastupdate equals the given text and whose apply is 1 gives
			// 1; a stored date A with apply 1 checked against date B gives 2, as does date A with
			// apply 0. No row gives 0.
			if (cursor.moveToFirst()) {
				do {
					int apply = cursor.getInt(cursor
							.getColumnIndex("apply"));
					if (lastupdate.equals(cursor.getString(cursor
							.getColumnIndex("lastupdate")))
							&& apply == 1) {
						ret = 1;
					} else {
						ret = 2;
					}

				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (SQLException e) {
		}

		return ret;
	}

	/**
	 * 設問データ以外アップデータ情報を削除
	 * 
	 * @return 成功した場合true
	 */
	public boolean removeUpdateData() {
		long result = -1;

		// Keeps rows named products, exercise and addon; a row with a NULL name is kept too, since
		// a comparison with NULL is never true in SQL.
		result = db.delete("T_UPDATE", "name != ? and name != ? and name != ?", new String[] {
				"products", "exercise", "addon" });

		return result != -1;
	}

	/**
	 * 指定種別のアップデータ情報を削除
	 * 
	 * @return 成功した場合true
	 */
	public boolean removeUpdateData(String where_name) {
		long result = -1;

		result = db.delete("T_UPDATE", "name = ?", new String[] {
				where_name });

		return result != -1;
	}

	/**
	 * アップデータ情報削除
	 *
	 * @return 成功した場合true
	 */
	public boolean removeUpdateData(String where_name, String where_filename) {
		long result = -1;

		result = db.delete("T_UPDATE", "name = ? and filename = ?", new String[] {
				where_name,
				where_filename });

		return result != -1;
	}

	/**
	 * slideデータ最終更新日の取得
	 *
	 * @return 更新日
	 */
	public String getSlideLastUpdate() {

		String lastupdate = "";
		try {
			// Matches the slide.zip filename under any name; empty string when absent, and the
			// last row wins if there are several.
			Cursor cursor = db.rawQuery(
					"select lastupdate from T_UPDATE where filename = 'slide.zip';",
					new String[] {});

			if (cursor.moveToFirst()) {
				do {
					lastupdate = cursor.getString(cursor
							.getColumnIndex("lastupdate"));
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (SQLException e) {
		}

		return lastupdate;
	}

	/**
	 * インデックスから問題の主キーを取得
     * @param index
     * @param primarykeymap
	 * @return true 問題の主キーを取得に成功
	 */
	public boolean getQuestionListData(int index, HashMap<String, String> primarykeymap){

		try {
			// index is a zero-based offset into T_QUESTION with no ORDER BY; past the end no keys
			// are added and true is still returned.
			Cursor cursor = db.rawQuery(
					"SELECT * FROM T_QUESTION LIMIT 1 OFFSET ?;",
					new String[] {String.valueOf(index)});

			if (cursor.moveToFirst()) {
				do {
					primarykeymap.put("chapter", cursor.getString(cursor.getColumnIndex("chapter_number")));
					primarykeymap.put("section", cursor.getString(cursor.getColumnIndex("section_number")));
					primarykeymap.put("question", cursor.getString(cursor.getColumnIndex("question_number")));
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * 問題番号取得
	 *
	 * @param _no インデックス
	 * @return String
	 */
	public String getQuestionNumber(int _no) {

		String result = "";
		try {
			// Offset into MST_QUESTION, not T_QUESTION; empty string when past the end.
			Cursor cursor = db.rawQuery(
					"SELECT question_number FROM MST_QUESTION LIMIT 1 OFFSET ?;",
					new String[]{String.valueOf(_no)});

			if (cursor.moveToFirst()) {
				do {
					result = cursor.getString(cursor.getColumnIndex("question_number"));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException e) {
		}

		return result;
	}

	/**
	 * 回答履歴からインデックスを取得
     * @param questionnumber
	 * @return index
	 */
	public int getQuestionIndex(String questionnumber){
		int index = 0;

		try {
			// Matches question_number alone, so when several sections share a number the last row
			// read wins; the result is the SQLite rowid, not the offset getQuestionListData takes,
			// and 0 when nothing matches.
			Cursor cursor = db.rawQuery(
					"SELECT *,rowid FROM T_QUESTION WHERE question_number = ?;",
					new String[] {questionnumber});

			if (cursor.moveToFirst()) {
				do {
					index = cursor.getInt(cursor.getColumnIndex("rowid"));
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (SQLException e) {
		}

		return index;
	}

	/**
	 * 日付リストを取得
     * @param datelist
	 * @return true=成功
	 */
	public boolean getHistoryDateList(ArrayList<String> datelist){

		try {
			// GROUP BY gives one entry per date, newest first as text; rows with an empty date or
			// result 0 are left out, the same filter createHistoryQuestionList applies.
			Cursor cursor = db.rawQuery(
					"SELECT lastupdate FROM T_QUESTIONINFO WHERE lastupdate != '' AND result != 0 GROUP BY lastupdate ORDER BY lastupdate DESC;",
					new String[] {});

			if (cursor.moveToFirst()) {
				do {
					datelist.add(cursor.getString(cursor.getColumnIndex("lastupdate")));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * Questionデータが存在するかを確認
	 * @return boolean
	 */
	public boolean isQuestionInfoExist(){
		int count = 0;

		try {
			// Same filter as getHistoryDateList, so this is true exactly when that list would be
			// non-empty; a failed query gives false.
			Cursor cursor = db.rawQuery(
					"SELECT count(*) AS COUNT FROM T_QUESTIONINFO WHERE lastupdate != '' AND result != 0 ;",
					new String[] {});

			if (cursor.moveToFirst()) {
				do {
					count = cursor.getInt(cursor.getColumnIndex("COUNT"));

				} while (cursor.moveToNext());
			} else {
				count = 0;
			}
			cursor.close();
		} catch (SQLException e) {
		}

		boolean isQuestionInfoExist = false;

		if(count != 0){
			isQuestionInfoExist = true;
		}

		return isQuestionInfoExist;
	}

	/**
	 * 問題総数取得
	 *
	 * @return 問題総数
	 */
	public int getQuestionTotalCount() {

		int ret = 0;

		try {
			// Counts every level; createTestData uses it as the range when both courses are
			// purchased.
			Cursor cursor = db.rawQuery(
					"SELECT count(*) AS COUNT FROM MST_QUESTION;",
					new String[] {});
			if (cursor.moveToFirst()) {
				do {
					ret = cursor.getInt(cursor.getColumnIndex("COUNT"));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException e) {
		}

		return ret;
	}

	/**
	 * 該当問題数取得
     * @param level
	 * @return 指定された問題数
	 */
	public int getQuestionCount(int level) {

		int ret = 0;

		try {
			// Counts level and level + 10 together, for example 1 counts levels 1 and 11.
			Cursor cursor = db.rawQuery(
					"SELECT count(*) AS COUNT FROM MST_QUESTION " +
							"WHERE level = ? OR level = ?;",
					new String[]{String.valueOf(level), String.valueOf(level+10)});
			if (cursor.moveToFirst()) {
				do {
					ret = cursor.getInt(cursor.getColumnIndex("COUNT"));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException e) {
		}

		return ret;
	}


	/**
	 * Overwrites one question's level, which moves it into the lists and counts for that level;
	 * the level is bound as text, and true is returned even when no row matches.
	 */
	public boolean setQuestionDataToSample(String chapter_number, String section_number, String question_number, int level){
		try {
			db.execSQL("UPDATE MST_QUESTION SET level = ? " +
							"WHERE chapter_number = ? AND section_number = ? AND question_number = ?;",
					new Object[] {
							String.valueOf(level),
							chapter_number,
							section_number,
							question_number
					});
		} catch (SQLException e) {
			return false;
		}
		return true;
	}


	/**
	 * 問題が指定レベルかを確認
	 */
	public boolean checkDB(String chapter_number, String section_number, String question_number, int level){
		boolean result = false;

		try {
			// True if the row for the key has exactly this level; false when it is absent or the
			// query fails.
			Cursor cursor = db.rawQuery(
					"SELECT level FROM MST_QUESTION " +
							"WHERE chapter_number = ? AND section_number = ? AND question_number = ?;",
					new String[]{chapter_number, section_number, question_number});
			if (cursor.moveToFirst()) {
				do {
					int Qlevel = cursor.getInt(cursor.getColumnIndex("level"));
					if(Qlevel == level){
						result = true;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException e) {
		}

		return result;
	}

	/**
	 * Reads create_date from one MST_QUESTION row (LIMIT 1 with no ORDER BY) and returns true when
	 * it sorts before date as text. An empty table gives '', which sorts before any non-empty
	 * date, so the result is true; a failed query gives false.
	 */
	public boolean checkDBjuly(String date){

		String createdate = "";
		boolean ret = false;

		try {
			Cursor cursor = db.rawQuery(
					"SELECT create_date FROM MST_QUESTION LIMIT 1;",
					new String[] {});

			if (cursor.moveToFirst()) {
				do {
					createdate = cursor.getString(cursor.getColumnIndex("create_date"));
				} while (cursor.moveToNext());
			} else {
				createdate = "";
			}
			cursor.close();
		} catch (SQLException e) {
			return false;
		}

		if(createdate.compareTo(date) < 0){
			ret = true;
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Returns that same single create_date, or an empty string for an empty table or a failed
	 * query.
	 */
	public String checkDBSeptember(){
		String createdate = "";

		try {
			Cursor cursor = db.rawQuery(
					"SELECT create_date FROM MST_QUESTION LIMIT 1;",
					new String[] {});

			if (cursor.moveToFirst()) {
				do {
					createdate = cursor.getString(cursor.getColumnIndex("create_date"));
				} while (cursor.moveToNext());
			} else {
				createdate = "";
			}
			cursor.close();
		} catch (SQLException e) {
		}

		return createdate;
	}

	/**
	 * Deletes the row for this exact id; when hasProduct finds none it returns false without
	 * deleting, so the result tells whether a row was there.
	 */
	public boolean deleteWebProduct(String productid) {
		boolean result = false;

		boolean hasProduct = hasProduct(productid);
		if (!hasProduct) {
			return result;
		}

		try {
			db.execSQL("DELETE FROM T_PRODUCTS WHERE productid = ?;", new String[]{productid});
			result = true;
		} catch (SQLException e) {
			return false;
		}

		return result;
	}

	/**
	 * Null or empty ids give false without a query; this method does not catch SQLException.
	 */
	public boolean hasProduct(String productid){
		boolean result = false;
		if (productid != null && !productid.equals("")) {
			Cursor cursor = db.rawQuery("SELECT productid FROM T_PRODUCTS WHERE productid = ?;", new String[]{productid});
			result = cursor.moveToFirst();
			cursor.close();
		}

		return result;
	}

	/**
	 * お知らせデータ存在状態を未存在に更新
	 *
	 * @param String noticeid 主キー
	 * @return true=成功
	 */
	public boolean updateNoticeExist0(String noticeid) {
		try {
			// Unlike updateNoticeExist, this also changes new notices at 2, so
			// removeNoticeDataNoExist will delete this one.
			db.execSQL("update T_NOTICE set exist = 0 where noticeid = ?;",
					new Object[]{noticeid});
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * アプリのファイル領域にあるデータベースを開くヘルパークラス
	 * 
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Kept to resolve the database path under the app's files directory.
		 */
		protected Context mContext = null;

		/**
		 * DatabaseHelper コンストラクタ
		 * 
		 * @param _context コンテキスト
		 */
		public DatabaseHelper(Context _context) {
			// DB_VERSION is passed on, but both get*Database methods are overridden, so the
			// helper's own create and upgrade flow does not run through them and onCreate and
			// onUpgrade stay empty.
			super(_context, DB_NAME, null, DB_VERSION);
			this.mContext = _context;
		}

		@Override
		public SQLiteDatabase getWritableDatabase() {
			SQLiteDatabase db = null;
			try {
				String path = mContext.getFileStreamPath(DB_NAME).getAbsolutePath();
				// OPEN_READWRITE without CREATE_IF_NECESSARY only opens a file that already
				// exists; a missing or unopenable file becomes an Error, which catch (Exception)
				// blocks do not catch.
				db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
			} catch (SQLiteException se) {
				//DBOpen失敗
				throw new Error("Error opening database");
			}
			return db;
		}

		@Override
		public SQLiteDatabase getReadableDatabase() {
			SQLiteDatabase db = null;
			try {
				String path = mContext.getFileStreamPath(DB_NAME).getAbsolutePath();
				// Same as above but read-only; DBAccess itself only calls getWritableDatabase.
				db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
			} catch (SQLiteException se) {
				//DBOpen失敗
				throw new Error("Error opening database");
			}
			return db;
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
}
