package jp.melledex.MelledexApp.top.view;

/**
 * Declaration order fixes ordinal(), with RUNNING as 0. Reordering the values changes those
 * numbers.
 */
public enum Actflg {
	RUNNING,				//開始時
	MAINTANANCE,		//メンテナンス中
	UPDATE,					//アップデート
	IOERROR,				//サーバーエラー
	JSONPARSEERROR		//解析エラー
}
