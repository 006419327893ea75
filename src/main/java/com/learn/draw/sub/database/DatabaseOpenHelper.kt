/*
 * greenDAO open helper whose schema upgrade drops tables chosen by the old version number.
 */
package com.learn.draw.sub.database

import android.content.Context
import com.learn.draw.sub.database.dao.DaoMaster
import com.learn.draw.sub.database.dao.PictureDao
import com.learn.draw.sub.database.dao.SubjectDao
import com.learn.draw.sub.database.dao.TrainingDao
import org.greenrobot.greendao.database.Database

internal class DatabaseOpenHelper(context: Context, name: String) :
    DaoMaster.OpenHelper(context, name, null) {

    companion object {
        private const val TAG = "HMROpenHelper"
    }

    /**
     * The checks are separate ifs, not else-if, so they stack: from version 1 all three tables are
     * dropped, from 2 subject and training, from 3 only training, and from 4 or later none.
     */
    override fun onUpgrade(db: Database, oldVersion: Int, newVersion: Int) {
        if (oldVersion <= 1) {
            DatabaseUpgrades.dropTable(db, PictureDao::class.java)
        }
        if (oldVersion <= 2) {
            DatabaseUpgrades.dropTable(db, SubjectDao::class.java)
        }
        if (oldVersion <= 3) {
            DatabaseUpgrades.dropTable(db, TrainingDao::class.java)
        }
    }


}
