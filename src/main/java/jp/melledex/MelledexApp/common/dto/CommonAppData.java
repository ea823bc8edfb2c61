/*
 * Keeps app-wide values behind getters and setters that do no checks: screen density, a height in
 * pixels, a screen size value, a version name and a current function number. Each int stays zero
 * and the version name stays null until its setter runs, since the no-argument constructor sets
 * nothing.
 */
package jp.melledex.MelledexApp.common.dto;

public class CommonAppData {
	
	private int densityDpi;
	private int heightPixels;
	private int screenSize;
	private String versionName;
	private int currentFunction;

	//---------------------------------------------------------------
	// Accessor
	//---------------------------------------------------------------
	
	public int getDensityDpi() {
		return densityDpi;
	}
	public void setDensityDpi(int densityDpi) {
		this.densityDpi = densityDpi;
	}
	public int getHeightPixels() {
		return heightPixels;
	}
	public void setHeightPixels(int heightPixels) {
		this.heightPixels = heightPixels;
	}
	public int getScreenSize() {
		return screenSize;
	}
	public void setScreenSize(int screenSize) {
		this.screenSize = screenSize;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public int getCurrentFunction() {
		return currentFunction;
	}
	public void setCurrentFunction(int currentFunction) {
		this.currentFunction = currentFunction;
	}
	//---------------------------------------------------------------
	// Constructor
	//---------------------------------------------------------------
	public CommonAppData() {
		
	}

	
}
