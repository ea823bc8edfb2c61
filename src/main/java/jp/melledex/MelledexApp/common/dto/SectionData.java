/*
 * Plain record of one section within a chapter, with its title, creation date and question count.
 */
package jp.melledex.MelledexApp.common.dto;

public class SectionData {
	public String chapternumber;
	public String sectionnumber;
	public String title;
	public String createdate;
	public int questioncount;
}
