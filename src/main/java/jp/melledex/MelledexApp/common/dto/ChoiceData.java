/*
 * Plain record of one answer choice, keyed by chapter, section and question numbers plus a choice
 * index.
 */
package jp.melledex.MelledexApp.common.dto;

public class ChoiceData {
	public String chapternumber;
	public String sectionnumber;
	public String questionnumber;
	public int choiceindex;
	public String txt;
	public String image;
	public int correct;
	public String createdate;
}
