/*
 * Keeps color palettes in t_color, grouped by a type number, through the ColorDao from the App
 * singleton; when that dao is null the methods do nothing or return empty, except getColorList,
 * which throws.
 */
package com.learn.draw.sub.database.repository

import com.learn.draw.sub.App
import com.learn.draw.sub.database.entity.Color2
import com.learn.draw.sub.database.dao.ColorDao

class ColorRepository {

    private var colorDao = App.getInstance()?.getDrawDao()?.colorDao

    /**
     * Deletes every row of the given type, then inserts one row per array entry in array order;
     * duplicate colors become separate rows.
     */
    fun replaceColors(colors: IntArray, type: Int) {
        colorDao?.database?.execSQL("delete from t_color where color_type=?", arrayOf(type))
        for (color in colors) {
            val entry = Color2().apply {
                this.color = color
                colorType = type
            }
            colorDao?.insert(entry)
        }
    }

    fun updateColor(color: Color2) {
        colorDao?.update(color)
    }

    /**
     * Colors of one type sorted by Id, or an empty array when the dao is null.
     */
    fun getColorArray(type: Int): IntArray {
        return colorDao?.queryBuilder()
            ?.where(ColorDao.Properties.ColorType.eq(type))
            ?.orderAsc(ColorDao.Properties.Id)
            ?.list()?.map {
                it.color
            }?.toIntArray() ?: IntArray(0)
    }

    fun getColorList(type: Int): List<Color2> {
        return colorDao!!.queryBuilder()
            .where(ColorDao.Properties.ColorType.eq(type))
            .orderAsc(ColorDao.Properties.Id)
            .list()
    }

    companion object {
        val lineColorType = 0

        var coloringColorType = 1
    }
}
