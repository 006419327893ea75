/*
 * Holds one t_training row and turns its state into flags with bitwise methods, while alias
 * getters return name, imagePath, thumbPath and pointData under other names. Each flag method
 * changes only its own bits, except markDirty and setSkipped, which change two at once. Changes
 * stay in memory until the entity is saved.
 */
package com.learn.draw.sub.database.entity;

/**
 * A word to draw for the AI training (table t_training); name keys its localized text
 * (AppSettings.stringMap). state is a bit set: 1 drawn (finished), 2 drawing uploaded, 4 skipped
 * but not yet reported, 8 hidden, 16 chosen. pointData holds the strokes (IntArrayCodec).
 */
public class Training {

    /**
     * The chosen bit 16 has no constant and no method here, so every state change below keeps it.
     */
    private static final int FINISHED = 1, UPLOADED = 2, SKIP_UNREPORTED = 4, HIDDEN = 8;

    private Long id;
    private String name;
    private int state;
    private String imagePath;
    private String thumbPath;
    private byte[] pointData;
    private boolean hasError;

    public Training() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * titleKey and target both return name, the same value as getName.
     */
    public String titleKey() {
        return name;
    }

    public String target() {
        return name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String imagePath() {
        return imagePath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    /** The image cache key of the drawing's thumbnail. */
    public String getCacheKey() {
        return thumbPath;
    }

    public byte[] getPointData() {
        return pointData;
    }

    public void setPointData(byte[] pointData) {
        this.pointData = pointData;
    }

    /**
     * strokeData returns the same array as getPointData, not a copy.
     */
    public byte[] strokeData() {
        return pointData;
    }

    public boolean getHasError() {
        return hasError;
    }

    /**
     * TrainingDao stores this flag as 1 or 0 in HAS_ERROR.
     */
    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public boolean isFinished() {
        return (state & FINISHED) != 0;
    }

    /** A new drawing was saved: finished, and its upload is due again. */
    public void markDirty() {
        // Example: state 3 (finished and uploaded) becomes 1, and state 0 becomes 1.
        state = (state | FINISHED) & ~UPLOADED;
    }

    public boolean isUploaded() {
        return (state & UPLOADED) != 0;
    }

    public void setUploaded(boolean uploaded) {
        // Example: setUploaded(true) on 1 gives 3, and setUploaded(false) on 3 gives 1.
        state = uploaded ? state | UPLOADED : state & ~UPLOADED;
    }

    public boolean getSkipped() {
        return (state & SKIP_UNREPORTED) != 0;
    }

    /** A skipped word is no longer offered (hidden), and its skip waits to be reported. */
    public void setSkipped(boolean skipped) {
        // Example: skipping turns 0 into 12; setSkipped(false) on 12 gives 8, so the word stays
        // hidden until setVisible(true).
        state = skipped ? state | SKIP_UNREPORTED | HIDDEN : state & ~SKIP_UNREPORTED;
    }

    public void setVisible(boolean visible) {
        // Only the hidden bit changes: hiding does not mark a skip, and showing does not clear
        // one.
        state = visible ? state & ~HIDDEN : state | HIDDEN;
    }
}
