/*
 * Holds one saved drawing as a database row: its ids, save time, the paths of its image files and
 * a background flag. Several extra getters return the same fields under other names. The replay
 * record is the one part not loaded up front. getActions and getChartlets both go through
 * readRecord, which reads recordPath once and caches both lists, so later calls and later changes
 * to recordPath never read the file again.
 */
package com.learn.draw.sub.database.entity;

import com.learn.draw.sub.data.Action;
import com.learn.draw.sub.data.ChartletData;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * A saved drawing (table t_work). sourceId is the Picture it was drawn on (null for a free
 * drawing); time is when it was saved. imagePath is the painted picture, thumbPath its thumbnail
 * (what the picture's cover then shows), previewPath the preview of the finished work, overlayPath
 * the outline layer drawn over it, maskPath the line mask of the bucket regions. recordPath is the
 * file holding the drawing's record for replay: the ArrayList of Actions, then the ArrayList of
 * ChartletData, written with one ObjectOutputStream; it is read when first asked for.
 */
public class Work {

    private Long id;
    private Long sourceId;
    private long time;
    private String imagePath;
    private String thumbPath;
    private String recordPath;
    private String previewPath;
    private String overlayPath;
    private String maskPath;
    private boolean darkBackground;

    /**
     * Both lists stay null until getActions or getChartlets is first called; chartlets turning
     * non-null marks the record as already read.
     */
    private ArrayList<Action> actions;
    private ArrayList<ChartletData> chartlets;

    public Work() {
    }

    /**
     * Leaves actions and chartlets unset, so a row built here reads its record file lazily, like
     * one made with the no-argument constructor.
     */
    public Work(Long id, Long sourceId, long time, String imagePath, String thumbPath,
                String recordPath, String previewPath, String overlayPath, String maskPath,
                boolean darkBackground) {
        this.id = id;
        this.sourceId = sourceId;
        this.time = time;
        this.imagePath = imagePath;
        this.thumbPath = thumbPath;
        this.recordPath = recordPath;
        this.previewPath = previewPath;
        this.overlayPath = overlayPath;
        this.maskPath = maskPath;
        this.darkBackground = darkBackground;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * Same value as getSourceId, so it is null for a free drawing.
     */
    public Long getPictureId() {
        return sourceId;
    }

    /** Drawn on a picture's outline (a Picture's SVG), not on a blank canvas. */
    public boolean usesPicture() {
        return sourceId != null;
    }

    public boolean getHasSvgContent() {
        return usesPicture();
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Same value as getTime.
     */
    public long getTimestamp() {
        return time;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * getPicturePath and getBackgroundImagePath both return imagePath, while getFilePath below
     * returns thumbPath, not imagePath.
     */
    public String getPicturePath() {
        return imagePath;
    }

    public String getBackgroundImagePath() {
        return imagePath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getFilePath() {
        return thumbPath;
    }

    public String getRecordPath() {
        return recordPath;
    }

    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public String getPreview() {
        return previewPath;
    }

    public String getOverlayPath() {
        return overlayPath;
    }

    public void setOverlayPath(String overlayPath) {
        this.overlayPath = overlayPath;
    }

    public String getMaskPath() {
        return maskPath;
    }

    public void setMaskPath(String maskPath) {
        this.maskPath = maskPath;
    }

    public boolean isDarkBackground() {
        return darkBackground;
    }

    public void setDarkBackground(boolean darkBackground) {
        this.darkBackground = darkBackground;
    }

    /** A saved work has its image, so it can be shared. */
    public boolean isShareable() {
        return imagePath != null;
    }

    public boolean getShareVisible() {
        return isShareable();
    }

    /** Pictures are collected, not works. */
    public boolean isCollected() {
        return false;
    }

    /** The drawing's actions, or null when the record can't be read. */
    public ArrayList<Action> getActions() {
        readRecord();
        return actions;
    }

    /** The stickers placed on the drawing; empty when there are none. */
    public ArrayList<ChartletData> getChartlets() {
        readRecord();
        return chartlets;
    }

    @SuppressWarnings("unchecked")
    private void readRecord() {
        // Runs at most once per object: a non-null chartlets means an earlier call already tried,
        // whether or not that read succeeded.
        if (chartlets != null) {
            return;
        }
        // Set before the file is opened, so a missing path or a failed read still leaves an empty
        // list and is not retried.
        chartlets = new ArrayList<>();
        // Without a record file, actions stays null and chartlets stays empty.
        if (recordPath == null) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(recordPath))) {
            // Reads must follow the write order, actions then chartlets. If the first read fails,
            // both lists stay as they were (null and empty); if only the second fails, the actions
            // are kept. Errors are only printed.
            actions = (ArrayList<Action>) in.readObject();
            chartlets = (ArrayList<ChartletData>) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
