/*
 * Holds one question with its choices and comments; the constructor creates both lists empty so
 * loaders can fill them directly.
 */
package jp.melledex.MelledexApp.common.dto;

import java.util.ArrayList;

public class QuestionData {
	public String chapternumber;
	public String sectionnumber;
	public String questionnumber;
	public int type;
	public int level;
	public String title;
	public String maintxt;
	public String subtxt;
	public String image;
	public String createdate;
	public int checked;
	public ArrayList<ChoiceData> choiceslist;
	public ArrayList<CommentData> commentlist;
	
	public QuestionData(){
		choiceslist = new ArrayList<ChoiceData>();
		commentlist = new ArrayList<CommentData>();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(choiceslist.size() > 0){
			choiceslist.clear();
			choiceslist = null;
		}
		if(commentlist.size() > 0){
			commentlist.clear();
			commentlist = null;
		}
	}
	
	/**
	 * Empties the choice list in place and keeps the same list object, so any other reference to
	 * it sees the empty list too; the size check only skips clearing a list that is already empty.
	 */
	public void clearChoicelist(){
		if(choiceslist.size() > 0)
			choiceslist.clear();
	}
	
	/**
	 * Works like clearChoicelist, on the comment list.
	 */
	public void clearCommentlist(){
		if(commentlist.size() > 0)
			commentlist.clear();
	}
}
