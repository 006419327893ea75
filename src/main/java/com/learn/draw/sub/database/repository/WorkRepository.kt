/*
 * Stores and fetches Work rows through the App singleton's work DAO. Deleting a work also removes
 * its image, thumbnail, record and preview files before the row itself.
 */
package com.learn.draw.sub.database.repository

import com.learn.draw.sub.App
import com.learn.draw.sub.database.dao.WorkDao
import com.learn.draw.sub.database.entity.Work
import java.io.File

class WorkRepository {
    private val workDao = App.getInstance()?.drawDao?.workDao

    fun loadWork(id: Long?): Work? {
        return workDao?.load(id)
    }

    fun deleteWork(work: Work) {
        // File.delete returns false instead of throwing when a file is absent, so the row is still
        // deleted.
        File(work.imagePath).delete()
        File(work.thumbPath).delete()
        File(work.recordPath).delete()
        File(work.previewPath).delete()
        workDao?.delete(work)
    }

    fun findLatestWorkById(id: Long?): Work? {
        // Returns the newest work for the source id, ordered by descending Time, or null when
        // there is none; !! throws if the DAO is null.
        return workDao!!.queryBuilder()
                .where(WorkDao.Properties.SourceId.eq(id))
                .orderDesc(WorkDao.Properties.Time)
                .limit(1)
                .unique()
    }

    fun getAllWorks(): ArrayList<Work> {
        val works = workDao!!.queryBuilder().orderDesc(WorkDao.Properties.Time).list()
        // A result list of any other class yields an empty list rather than a copy.
        return if (works is ArrayList<Work>) {
            works
        } else {
            arrayListOf()
        }
    }

    fun saveWork(work: Work): Long {
        // An id of 0 becomes null, so insertOrReplace assigns a new row id instead of replacing
        // row 0.
        if (work.id == 0L) {
            // Save a new work
            work.id = null
        }
        return workDao!!.insertOrReplace(work)
    }
}
