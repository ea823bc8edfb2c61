/*
 * Holds one chapter's fields and its sections; the constructor starts the section list empty so
 * callers can add sections right away.
 */
package jp.melledex.MelledexApp.common.dto;

import java.util.ArrayList;

public class ChapterData{
	public String chapternumber;
	public String title;
	public String createdate;
	public int questioncount;
	public ArrayList<SectionData> sectionlist;
	
	public ChapterData(){
		sectionlist = new ArrayList<SectionData>();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(sectionlist.size()> 0){
			sectionlist.clear();
			sectionlist = null;
		}
	}
}
