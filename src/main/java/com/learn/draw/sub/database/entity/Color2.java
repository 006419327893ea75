/*
 * Holds one palette row as plain fields: a nullable id, an int colour and an int type, with
 * getters and setters and no logic.
 */
package com.learn.draw.sub.database.entity;

/** A palette colour (table t_color); colorType tells the palette (ColorRepository), id its order. */
public class Color2 {

    private Long id;
    private int color;
    private int colorType;

    public Color2() {
    }

    /**
     * Takes the columns in order, id first; a null id leaves the key to be assigned on insert.
     */
    public Color2(Long id, int color, int colorType) {
        this.id = id;
        this.color = color;
        this.colorType = colorType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColorType() {
        return colorType;
    }

    public void setColorType(int colorType) {
        this.colorType = colorType;
    }
}
