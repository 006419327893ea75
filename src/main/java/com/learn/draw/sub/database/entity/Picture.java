/*
 * Holds one picture row and reads or flips bits of its int state. Many alias getters return num,
 * content or thumbPath under other names, so a change made through any setter is seen by all of
 * them. The flag methods only change this object in memory.
 */
package com.learn.draw.sub.database.entity;

/**
 * A picture to colour (table t_picture). state is a bit set: 1, 2 or 4 the type (4 free, 2 paid
 * by unlock, 1 VIP), 8 collected, 16 unlocked, 32 legal (shown), 0x100 opened, 0x400 belongs to a
 * subject, 0x800 chosen (featured). thumbPath is the picture's cover: its rendered SVG or the
 * thumbnail of its latest work; several callers name it preView, previewPath, url or filePath.
 */
public class Picture {

    /**
     * Masks for the bits this class tests. The paid bit 2, legal 32, subject 0x400 and chosen
     * 0x800 have no constant, and every flag method here leaves them untouched.
     */
    private static final int FREE = 4, VIP = 1, COLLECTED = 8, UNLOCKED = 16, OPENED = 0x100;

    private Long id;
    private int num;
    private String content;
    private Long subId;
    private int state;
    private String thumbPath;
    private int visibleDate;
    private int unlockSticker;

    public Picture() {
    }

    /**
     * For new rows: the id is null so the database assigns it, and unlockSticker starts at 0.
     */
    public Picture(int num, String content, Long subId, int state, String thumbPath, int visibleDate) {
        this(null, num, content, subId, state, thumbPath, visibleDate, 0);
    }

    public Picture(Long id, int num, String content, Long subId, int state, String thumbPath,
                   int visibleDate, int unlockSticker) {
        this.id = id;
        this.num = num;
        this.content = content;
        this.subId = subId;
        this.state = state;
        this.thumbPath = thumbPath;
        this.visibleDate = visibleDate;
        this.unlockSticker = unlockSticker;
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
     * getNumber returns num, the same value as getNum.
     */
    public int getNumber() {
        return num;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * getSvg returns the content string, the same one getContent gives.
     */
    public String getSvg() {
        return content;
    }

    public Long getSubId() {
        return subId;
    }

    public void setSubId(Long subId) {
        this.subId = subId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    /**
     * The four getters below and setFilePath and setCoverPath all share the one thumbPath field,
     * so setting any of them changes what the others return.
     */
    public String getPreView() {
        return thumbPath;
    }

    public String getPreviewPath() {
        return thumbPath;
    }

    public String getUrl() {
        return thumbPath;
    }

    public String getFilePath() {
        return thumbPath;
    }

    public void setFilePath(String filePath) {
        thumbPath = filePath;
    }

    public void setCoverPath(String coverPath) {
        thumbPath = coverPath;
    }

    public int getVisibleDate() {
        return visibleDate;
    }

    public void setVisibleDate(int visibleDate) {
        this.visibleDate = visibleDate;
    }

    /** The release day: pictures of the newest day get the NEW tag. */
    public int getVersion() {
        return visibleDate;
    }

    public int getUnlockSticker() {
        return unlockSticker;
    }

    public void setUnlockSticker(int unlockSticker) {
        this.unlockSticker = unlockSticker;
    }

    public boolean isFree() {
        // Tests bit 4 alone, so a state of 5 (free and VIP bits) counts as both free and VIP.
        return (state & FREE) != 0;
    }

    /** Read with isAdUnlocked as "may be opened" (free or unlocked), like isFree. */
    public boolean isFollowUnlocked() {
        return isFree();
    }

    public boolean isVip() {
        return (state & VIP) != 0;
    }

    /**
     * Only the free bit decides the price: a state of 4 gives 0, and a state of 2 or 1 gives 1.
     */
    public int getPrice() {
        return isFree() ? 0 : 1;
    }

    public boolean isUnlocked() {
        return (state & UNLOCKED) != 0;
    }

    public boolean getHasUnlocked() {
        return isUnlocked();
    }

    public boolean isAdUnlocked() {
        return isUnlocked();
    }

    public void unlock() {
        // OR keeps every other bit, and calling it twice changes nothing; no method here clears
        // the unlocked bit.
        state |= UNLOCKED;
    }

    public boolean isCollected() {
        return (state & COLLECTED) != 0;
    }

    public void setCollected(boolean collected) {
        // Example: state 0x24 with collected true becomes 0x2C, and false turns 0x2C back into
        // 0x24.
        state = collected ? state | COLLECTED : state & ~COLLECTED;
    }

    public boolean isOpened() {
        return (state & OPENED) != 0;
    }

    /** Marks the picture opened (no NEW tag); saved with the picture's next update. */
    public void markAsSeen() {
        state |= OPENED;
    }

    /**
     * markPending, markFollowShown and markFollowPrompt each do only what markAsSeen does: set the
     * opened bit.
     */
    public void markPending() {
        markAsSeen();
    }

    public void markFollowShown() {
        markAsSeen();
    }

    public void markFollowPrompt() {
        markAsSeen();
    }
}
