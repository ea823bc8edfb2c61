/*
 * Notice record with the same fields as NoticeData plus a deletion flag and bean-style accessors.
 * Four constructors cover empty, id-only, full, and full-without-deletion-flag creation, and any
 * field they leave unset keeps its Java default of null, 0 or false. The fields stay public, so
 * the getters and setters are one way to reach them but not the only one. toString prints every
 * field.
 */
package jp.melledex.MelledexApp.common.dto;

public class NoticeDataNew {

    public String noticeid; // お知らせID
    public int type;        // タイプ
    public boolean display; // ポップアップ済 true：表示済 false：未表示
    public String txt;      // 件名
    public String link;     // リンク
    public String lastupdate;// 最終更新
    public int exist;       // サーバーに有るか
    public boolean deteleState;//true:削除

    /**
     * Leaves every field at its default: null strings, zero ints and false booleans.
     */
    public NoticeDataNew() {
    }

    /**
     * Id-only form; every other field keeps its default, so deteleState is false.
     */
    public NoticeDataNew(String noticeid) {
        this.noticeid = noticeid;
    }

    public NoticeDataNew(String noticeid, int type, boolean display, String txt, String link, String lastupdate, int exist, boolean deteleState) {
        this.noticeid = noticeid;
        this.type = type;
        this.display = display;
        this.txt = txt;
        this.link = link;
        this.lastupdate = lastupdate;
        this.exist = exist;
        this.deteleState = deteleState;
    }

    /**
     * Matches the eight-argument constructor without deteleState, which therefore stays false.
     */
    public NoticeDataNew(String noticeid, int type, boolean display, String txt, String link, String lastupdate, int exist) {
        this.noticeid = noticeid;
        this.type = type;
        this.display = display;
        this.txt = txt;
        this.link = link;
        this.lastupdate = lastupdate;
        this.exist = exist;
    }

    public String getNoticeid() {
        return noticeid;
    }

    public void setNoticeid(String noticeid) {
        this.noticeid = noticeid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLastupdate() {
        return lastupdate;
    }

    public void setLastupdate(String lastupdate) {
        this.lastupdate = lastupdate;
    }

    public int getExist() {
        return exist;
    }

    public void setExist(int exist) {
        this.exist = exist;
    }

    public boolean isDeteleState() {
        return deteleState;
    }

    public void setDeteleState(boolean deteleState) {
        this.deteleState = deteleState;
    }

    /**
     * String fields are wrapped in single quotes and a null prints as the word null, for example
     * noticeid='null'.
     */
    @Override
    public String toString() {
        return "NoticeDataNew{" +
                "noticeid='" + noticeid + '\'' +
                ", type=" + type +
                ", display=" + display +
                ", txt='" + txt + '\'' +
                ", link='" + link + '\'' +
                ", lastupdate='" + lastupdate + '\'' +
                ", exist=" + exist +
                ", deteleState=" + deteleState +
                '}';
    }
}
