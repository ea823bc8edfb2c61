/*
 * Bundles a notice list and a product list so they can be passed around together; the constructor
 * keeps the given list references rather than making copies.
 */
package jp.melledex.MelledexApp.common.dto;

import java.util.ArrayList;

public class ModelBasicData {
	public ArrayList<NoticeData> noticelist;
	public ArrayList<ProductData> productlist;

	//---------------------------------------------------------------
	// public
	//---------------------------------------------------------------
    public ModelBasicData(ArrayList<NoticeData> noticelist,ArrayList<ProductData> productlist){
    	this.noticelist = noticelist;
    	this.productlist = productlist;
    }
    
}
