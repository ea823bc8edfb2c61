/*
 * Plain record of one notice row: id, type, display flag, text, link, update stamp and exist
 * marker.
 */
package jp.melledex.MelledexApp.common.dto;

public class NoticeData {
	public String noticeid;
	public int type;
	public boolean display;
	public String txt;
	public String link;
	public String lastupdate;
	public int exist;
}
