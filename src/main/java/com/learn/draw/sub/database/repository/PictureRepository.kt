/*
 * Reads and updates pictures in t_picture through the PictureDao from the App singleton, mixing
 * DAO calls with raw SQL on the same database. List queries filter by bit masks on state and by
 * visible_date against today's day index from TimeUtils, and all go through queryPictures. The
 * mark, unmark and lock methods change single state bits in place.
 */
package com.learn.draw.sub.database.repository

import com.learn.draw.sub.App
import com.learn.draw.sub.database.entity.Picture
import com.learn.draw.sub.util.TimeUtils

class PictureRepository {

    private val pictureDao = App.getInstance()?.getDrawDao()?.pictureDao

    fun loadPicture(id: Long?): Picture? {
        return pictureDao?.load(id)
    }

    fun updatePicture(picture: Picture?) {
        pictureDao?.update(picture)
    }

    fun insertPicture(picture: Picture): Long? {
        return pictureDao?.insert(picture)
    }

    /**
     * Mask 3104 is 2048+1024+32, so a row passes only with bit 32 set and bits 1024 and 2048
     * clear: state 33 masks to 32 and passes, state 2080 masks to 2080 and fails.
     */
    fun getVisiblePictures(): ArrayList<Picture> {
        val date = TimeUtils.getDayIndex(System.currentTimeMillis())
        return queryPictures(
            "select * from t_picture where visible_date<=? and state&3104=32  order by num desc",
            arrayOf(date.toString())
        )
    }

    /**
     * A masked result of 2080 means bits 2048 and 32 set with 1024 clear; no date filter applies.
     */
    fun getSpecialPictures(): ArrayList<Picture> {
        return queryPictures(
            "select * from t_picture where state&3104=2080  order by num desc",
            arrayOf()
        )
    }

    /**
     * Needs both bits 32 and 8 (40 = 32+8); all other bits are ignored.
     */
    fun getVisibleEraserPictures(): ArrayList<Picture> {
        val date = TimeUtils.getDayIndex(System.currentTimeMillis())
        return queryPictures(
            "select * from t_picture where visible_date<=? and state&40=40  order by num desc",
            arrayOf(date.toString())
        )
    }


    fun getPicturesBySubject(subId: Long): ArrayList<Picture> {
        return queryPictures(
            "select * from t_picture where  sub_id=? order by num",
            arrayOf(subId.toString())
        )
    }

    /**
     * Columns are read from offset 0 because the callers select *; a null dao yields an empty
     * list.
     */
    private fun queryPictures(sql: String, args: Array<String>): ArrayList<Picture> {
        val database = pictureDao?.database
        val cursor = database?.rawQuery(sql, args)
        val data = ArrayList<Picture>(cursor?.count ?: 0)
        // A row that fails to load ends the read; the rows read so far are kept.
        try {
            while (cursor?.moveToNext() == true) {
                data.add(pictureDao?.readEntity(cursor, 0)!!)
            }
        } catch (e: Exception) {
        }
        cursor?.close()
        return data
    }

    fun existsNum(num: Int): Boolean {
        var exists = false
        val database = pictureDao?.database
        val cursor = database?.rawQuery(
            "select _id from t_picture where num=? limit 1",
            arrayOf(num.toString())
        )
        if (cursor?.moveToNext() == true) {
            exists = true
        }
        cursor?.close()
        return exists
    }

    /**
     * Numbers are joined straight into the SQL text; an empty list does nothing, and only rows
     * with bit 32 set are touched.
     */
    fun unmarkPictures(nums: ArrayList<Int>) {
        if (nums.size > 0) {
            val numStr = nums.joinToString(",")
            val sql = "update t_picture set state=state&(~32) where state&32=32 and num in ($numStr)"
            pictureDao?.database?.execSQL(sql)
        }
    }

    fun markPictures(nums: ArrayList<Int>) {
        if (nums.size > 0) {
            val numStr = nums.joinToString(",")
            val sql = "update t_picture set state=state|32 where state&32=0 and num in ($numStr)"
            pictureDao?.database?.execSQL(sql)
        }
    }

    fun resetUnlockSticker() {
        pictureDao?.database?.execSQL("update t_picture set UNLOCK_STICKER=1023")
    }

    /**
     * nums must be non-empty, since nums[0] is read first; both branches that write end with bit
     * 2048 set on exactly the given pictures.
     */
    fun toggleLockState(nums: ArrayList<Int>): Boolean {
        val numStr = StringBuffer("" + nums[0])
        for (i in 1 until nums.size) {
            numStr.append(',')
            numStr.append(nums[i])
        }
        val sqlChk = "select count(*) from t_picture where state&2048=0 and num in ($numStr)"
        val database = pictureDao?.database
        val cursor = database?.rawQuery(sqlChk, null)
        if (cursor?.moveToNext() == true) {
            // Number of the given pictures that are not locked yet
            val count = cursor.getInt(0)
            cursor.close()
            // All given pictures are unlocked, so the update flips bit 2048 on them and on every
            // locked row: with 5 locked and nums [7,8], 5 is cleared and 7 and 8 are set.
            // Duplicate numbers make count smaller than nums.size and send the call to another
            // branch.
            if (count == nums.size) {
                val sql =
                    "update t_picture set state=(state&~2048)|(~state&2048) where state&2048=2048 or num in ($numStr)"
                database?.execSQL(sql)
            } else if (count == 0) {
                return false
            } else {
                database?.execSQL("update t_picture set state=state&(~2048)")
                val sql = "update t_picture set state=state|2048 where num in ($numStr)"
                database?.execSQL(sql)
            }
        } else {
            cursor?.close()
            return false
        }
        return true
    }
}
