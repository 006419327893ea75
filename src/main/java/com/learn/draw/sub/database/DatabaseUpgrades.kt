/*
 * Rebuilds one table during schema upgrades. dropTable calls the DAO's static dropTable by
 * reflection, then recreates all tables with IF NOT EXISTS, so only the dropped table comes back
 * new and empty.
 */
package com.learn.draw.sub.database

import com.learn.draw.sub.database.dao.DaoMaster
import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.database.Database

object DatabaseUpgrades {

    /**
     * Drops the table of the DAO class (its static dropTable) and creates every missing table
     * again, so the database is left with working, empty tables in the current schema.
     */
    fun dropTable(db: Database, daoClass: Class<out AbstractDao<*, *>>) {
        daoClass.getMethod("dropTable", Database::class.java, Boolean::class.javaPrimitiveType)
            .invoke(null, db, true)
        DaoMaster.createAllTables(db, true)
    }
}
