/*
 * Short entry for a question list: its three numbers, a title and a result value.
 */
package jp.melledex.MelledexApp.common.dto;

public class QuestionListData {
	public String chapternumber;
	public String sectionnumber;
	public String questionnumber;
	public String title;
	public int result;
}
