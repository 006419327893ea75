/*
 * Builds greenDAO access for the five entity tables at schema version 4. The constructors register
 * each DAO class, so AbstractDaoMaster keeps a DaoConfig for it, and newSession passes those
 * configs to a DaoSession. createAllTables creates the five tables. OpenHelper runs it when a new
 * database is created, and DatabaseUpgrades calls it with ifNotExists true to rebuild a dropped
 * table.
 */
package com.learn.draw.sub.database.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/** Master of DAO (schema version 4): knows all DAOs (greenDAO 3.2.2, in the generator's form). */
public class DaoMaster extends AbstractDaoMaster {

    /**
     * Given to both the master and OpenHelper. The platform open helper calls onUpgrade on any
     * database whose stored version is lower.
     */
    public static final int SCHEMA_VERSION = 4;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        PictureDao.createTable(db, ifNotExists);
        SubjectDao.createTable(db, ifNotExists);
        TrainingDao.createTable(db, ifNotExists);
        WorkDao.createTable(db, ifNotExists);
        ColorDao.createTable(db, ifNotExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(PictureDao.class);
        registerDaoClass(SubjectDao.class);
        registerDaoClass(TrainingDao.class);
        registerDaoClass(WorkDao.class);
        registerDaoClass(ColorDao.class);
    }

    public DaoSession newSession() {
        // With session scope, loading the same key twice in one session returns the same cached
        // object; that is why DrawActivity detaches a saved Work.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}. */
    public static abstract class OpenHelper extends DatabaseOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // false, because a new database has no tables yet, so a plain CREATE TABLE is expected
            // to succeed.
            createAllTables(db, false);
        }
    }
}
