/*
 * Holds one t_subject row as bare fields, which SubjectDao fills and reads through the plain
 * getters and setters. Alias getters such as getKey, getBackgroundColor and getDate return the
 * same fields under other names, so each field can have several readers. No field is validated or
 * derived.
 */
package com.learn.draw.sub.database.entity;

/**
 * A subject: a themed set of pictures with a cover (table t_subject). state bit 1 = legal (shown).
 * num keys the subject's localized title and description (AppSettings.stringArrayMap). path is the
 * cover: "local://file" (in assets/cover), "gs://file" (remote), or the cached file once copied.
 * bannerBg names the banner texture in filesDir/banner_shader; visibleDate is a day index.
 */
public class Subject {

    private Long id;
    private int num;
    private int state;
    private int bgColor;
    private int btnColor;
    private int coverColor;
    private String bannerBg;
    private String path;
    private int visibleDate;
    private int count;

    public Subject() {
    }

    /**
     * For new rows: passes a null id so the AUTOINCREMENT column picks the key on insert.
     */
    public Subject(int num, int state, int bgColor, int btnColor, int coverColor, String bannerBg,
                   String path, int visibleDate, int count) {
        this(null, num, state, bgColor, btnColor, coverColor, bannerBg, path, visibleDate, count);
    }

    public Subject(Long id, int num, int state, int bgColor, int btnColor, int coverColor,
                   String bannerBg, String path, int visibleDate, int count) {
        this.id = id;
        this.num = num;
        this.state = state;
        this.bgColor = bgColor;
        this.btnColor = btnColor;
        this.coverColor = coverColor;
        this.bannerBg = bannerBg;
        this.path = path;
        this.visibleDate = visibleDate;
        this.count = count;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    /**
     * getKey and getTitleKey both return num; neither is the database key, which getId returns.
     */
    public int getKey() {
        return num;
    }

    public int getTitleKey() {
        return num;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    /**
     * bgColor has three readers: getBgColor, getBackgroundColor and getBannerBgData.
     */
    public int getBackgroundColor() {
        return bgColor;
    }

    /** The banner's colour, drawn under the texture getBannerBgStyle names. */
    public int getBannerBgData() {
        return bgColor;
    }

    public int getBtnColor() {
        return btnColor;
    }

    public void setBtnColor(int btnColor) {
        this.btnColor = btnColor;
    }

    /**
     * getButtonColor returns the same btnColor field as getBtnColor.
     */
    public int getButtonColor() {
        return btnColor;
    }

    public int getCoverColor() {
        return coverColor;
    }

    public void setCoverColor(int coverColor) {
        this.coverColor = coverColor;
    }

    /**
     * getColor returns coverColor, not bgColor or btnColor.
     */
    public int getColor() {
        return coverColor;
    }

    public String getBannerBg() {
        return bannerBg;
    }

    public void setBannerBg(String bannerBg) {
        this.bannerBg = bannerBg;
    }

    /**
     * getBannerBgStyle returns the bannerBg name unchanged; it may be null, as the column is
     * nullable.
     */
    public String getBannerBgStyle() {
        return bannerBg;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCoverUri() {
        return path;
    }

    public void setCoverPath(String coverPath) {
        path = coverPath;
    }

    public int getVisibleDate() {
        return visibleDate;
    }

    public void setVisibleDate(int visibleDate) {
        this.visibleDate = visibleDate;
    }

    /**
     * getDate and getDayOffset both return visibleDate unchanged.
     */
    public int getDate() {
        return visibleDate;
    }

    public int getDayOffset() {
        return visibleDate;
    }

    /**
     * count is a plain stored value; nothing here computes it.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
