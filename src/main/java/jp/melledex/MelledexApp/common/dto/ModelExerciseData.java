/*
 * Snapshot of an exercise session: the current question, the chapter list, the exercise list, the
 * level, chapter, section and index counters, a max count and two flags. The only constructor
 * stores every argument as given and shares the list objects, so it always overwrites the false
 * initialisers on running and clickevent.
 */
package jp.melledex.MelledexApp.common.dto;

import java.util.ArrayList;

public class ModelExerciseData {
	
	public QuestionData questiondata;
	public ArrayList<ChapterData> categorylist;
	public ArrayList<QuestionListData> exerciselist;
	public int currentlevel;
	public int currentchapter;
	public int currentsection;
	public int currentindex;
	public int maxcount;
	public boolean running = false;
	public boolean clickevent = false;

	public ModelExerciseData(QuestionData questiondata,ArrayList<ChapterData> categorylist,ArrayList<QuestionListData> exerciselist,
			int currentlevel,int currentchapter,int currentsection,int currentindex,int maxcount,boolean running,boolean clickevent){
		this.questiondata = questiondata;
		this.categorylist = categorylist;
		this.exerciselist = exerciselist;
		this.currentlevel = currentlevel;
		this.currentchapter = currentchapter;
		this.currentsection = currentsection;
		this.currentindex = currentindex;
		this.maxcount = maxcount;
		this.running = running;
		this.clickevent = clickevent;
	}

}
