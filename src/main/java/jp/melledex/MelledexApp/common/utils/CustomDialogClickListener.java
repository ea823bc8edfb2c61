/*
 * Callbacks for a dialog's positive button, negative button and text span.
 */
package jp.melledex.MelledexApp.common.utils;

public interface CustomDialogClickListener {
	public void onPositiveClicked();
	public void onNegativeClicked();
	public void onTextSpanClicked();
}
