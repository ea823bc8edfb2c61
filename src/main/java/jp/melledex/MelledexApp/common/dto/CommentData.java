/*
 * Plain record of one comment on a question, keyed by chapter, section and question numbers and an
 * index.
 */
package jp.melledex.MelledexApp.common.dto;

public class CommentData {
	public String chapternumber;
	public String sectionnumber;
	public String questionnumber;
	public int commentindex;
	public int type;
	public String txt;
	public String image;
	public String createdate;
}
