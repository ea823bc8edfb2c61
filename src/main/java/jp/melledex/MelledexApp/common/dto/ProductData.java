/*
 * Plain record of one product row, including its file name, price text, purchase flag and a
 * relation string.
 */
package jp.melledex.MelledexApp.common.dto;

public class ProductData {
	public String productid;
	public int type;
	public String filename;
	public String lastupdate;
	public String title;
	public String summary;
	public String detail;
	public String json;
	public String price;
	public boolean purchase;
	public String relation;
}
