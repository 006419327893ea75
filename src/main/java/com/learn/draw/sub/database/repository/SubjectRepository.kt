/*
 * Reads and updates subjects in t_subject through the SubjectDao from the App singleton, mostly
 * with raw SQL on its database. Visible subjects have bit 1 of state set and a visible_date no
 * later than today's day index; the recent and older lists are two pages of that same
 * num-descending order.
 */
package com.learn.draw.sub.database.repository

import com.learn.draw.sub.App
import com.learn.draw.sub.database.entity.Subject
import com.learn.draw.sub.util.TimeUtils

class SubjectRepository {

    private val subjectDao = App.getInstance()?.getDrawDao()?.subjectDao

    fun loadSubject(id: Long): Subject? {
        return subjectDao?.load(id)
    }

    fun insertSubject(subject: Subject): Long? {
        return subjectDao?.insert(subject)
    }

    fun getRecentSubjects(): ArrayList<Subject> {
        val date = TimeUtils.getDayIndex(System.currentTimeMillis())
        return querySubjects(
            "select * from t_subject where visible_date<=? and state&1=1 order by num desc limit 3 ",
            arrayOf(date.toString())
        )
    }

    /**
     * Skips the three recent subjects and takes up to eight more: with visible nums 1 to 12,
     * recent is 12, 11, 10, older is 9 down to 2, and 1 is in neither.
     */
    fun getOlderSubjects(): ArrayList<Subject> {
        val date = TimeUtils.getDayIndex(System.currentTimeMillis())
        return querySubjects(
            "select * from t_subject where visible_date<=? and state&1=1  order by num desc limit 8 offset 3",
            arrayOf(date.toString())
        )
    }

    fun getVisibleSubjects(): ArrayList<Subject> {
        val date = TimeUtils.getDayIndex(System.currentTimeMillis())
        return querySubjects(
            "select * from t_subject where visible_date<=? and state&1=1  order by num desc   ",
            arrayOf(date.toString())
        )
    }

    /**
     * There is no catch here, so an exception from readEntity reaches the caller.
     */
    private fun querySubjects(sql: String, args: Array<String>): ArrayList<Subject> {
        val database = subjectDao?.database
        val cursor = database?.rawQuery(
            sql,
            args
        )
        val data = ArrayList<Subject>(cursor?.count ?: 0)
        while (cursor?.moveToNext() == true) {
            data.add(subjectDao?.readEntity(cursor, 0)!!)
        }
        cursor?.close()
        return data
    }

    fun updateSubject(subject: Subject) {
        subjectDao?.update(subject)
    }

    /**
     * Returns the first matching _id, or null when no row matches or the dao is null.
     */
    fun findSubjectIdByNum(num: Int): Long? {
        var id: Long? = null
        val database = subjectDao?.database
        val cursor = database?.rawQuery(
            "select _id from t_subject where num=? limit 1",
            arrayOf(num.toString())
        )
        if (cursor?.moveToNext() == true) {
            id = cursor.getLong(0)
        }
        cursor?.close()
        return id
    }

    /**
     * Counts rows of t_picture through the subject dao's database; 0 when the dao is null.
     */
    fun countPicturesInSubject(subId: Long): Int {
        val database = subjectDao?.database
        val cursor = database?.rawQuery(
            "select count(*) from t_picture where sub_id=?",
            arrayOf(subId.toString())
        )
        var count = 0
        if (cursor?.moveToNext() == true) {
            count = cursor.getInt(0)
        }
        cursor?.close()
        return count
    }

    /**
     * Each number becomes a ? placeholder bound from arr, so [3,5] gives num in (?,?) with args 3
     * and 5; only rows whose bit 1 is set are changed.
     */
    fun unmarkSubjects(nums: ArrayList<Int>) {
        if (nums.size > 0) {
            val str = nums.joinToString(",") {
                "?"
            }
            val arr = Array<Any>(nums.size) {
                nums[it]
            }
            val sql = "update t_subject set state=state&(~1) where state&1=1 and num in ($str)"
            subjectDao?.database?.execSQL(sql, arr)
        }
    }

    /**
     * Same binding as unmarkSubjects, touching only rows whose bit 1 is clear.
     */
    fun markSubjects(nums: ArrayList<Int>) {
        if (nums.size > 0) {
            val str = nums.joinToString(",") {
                "?"
            }
            val arr = Array<Any>(nums.size) {
                nums[it]
            }
            val sql = "update t_subject set state=state|1 where state&1=0 and num in ($str)"
            subjectDao?.database?.execSQL(sql, arr)
        }
    }
}
