/*
 * Per-question record of a checked mark, the previous result, an error count and an answer date,
 * keyed by chapter, section and question numbers.
 */
package jp.melledex.MelledexApp.common.dto;

public class QuestionInfoData {
	public String chapternumber;
	public String sectionnumber;
	public String questionnumber;
	public String title;
	public int checked;
	public int result;// 前回の結果
	public int errcount;
	public String answerdate;
}
