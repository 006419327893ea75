/*
 * Maps Training objects to t_training rows and back, through the hooks that AbstractDao calls on
 * every load, insert and update. The Properties ordinals, the createTable column order, the bind
 * positions (ordinal + 1) and the read offsets (offset + ordinal) must stay in step. Three columns
 * need care. NAME is UNIQUE. POINT_DATA holds raw bytes in a BLOB. The boolean hasError is stored
 * as the INTEGER 0 or 1.
 */
package com.learn.draw.sub.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.learn.draw.sub.database.entity.Training;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for table "t_training" (greenDAO 3.2.2, written in the generator's form). */
public class TrainingDao extends AbstractDao<Training, Long> {

    public static final String TABLENAME = "t_training";

    /** Properties of entity Training, in column order. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Name maps to a UNIQUE column, so inserting a second row with the same non-null name
         * fails with a constraint error; SQLite lets several NULL names coexist.
         */
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property State = new Property(2, int.class, "state", false, "STATE");
        public final static Property ImagePath = new Property(3, String.class, "imagePath", false, "IMAGE_PATH");
        public final static Property ThumbPath = new Property(4, String.class, "thumbPath", false, "THUMB_PATH");
        /**
         * PointData goes into a BLOB column byte for byte; this class neither encodes nor decodes
         * it.
         */
        public final static Property PointData = new Property(5, byte[].class, "pointData", false, "POINT_DATA");
        public final static Property HasError = new Property(6, boolean.class, "hasError", false, "HAS_ERROR");
    }

    public TrainingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With ifNotExists false, creating a table that already exists makes SQLite fail.
        db.execSQL("CREATE TABLE " + constraint + "\"t_training\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"NAME\" TEXT UNIQUE," +
                "\"STATE\" INTEGER NOT NULL ," +
                "\"IMAGE_PATH\" TEXT," +
                "\"THUMB_PATH\" TEXT," +
                "\"POINT_DATA\" BLOB," +
                "\"HAS_ERROR\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_training\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Training entity) {
        // Clearing first makes every nullable field left unbound below (id, name, both paths,
        // point data) go in as NULL rather than as a value bound earlier.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves position 1 NULL, so the AUTOINCREMENT key is assigned on insert.
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        stmt.bindLong(3, entity.getState());
        String imagePath = entity.getImagePath();
        if (imagePath != null) {
            stmt.bindString(4, imagePath);
        }
        String thumbPath = entity.getThumbPath();
        if (thumbPath != null) {
            stmt.bindString(5, thumbPath);
        }
        byte[] pointData = entity.getPointData();
        if (pointData != null) {
            // A null array leaves POINT_DATA NULL, and readEntity turns NULL back into null rather
            // than an empty array.
            stmt.bindBlob(6, pointData);
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        stmt.bindLong(7, entity.getHasError() ? 1L : 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Training entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset holds _id; a NULL key comes back as null instead of 0.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Training readEntity(Cursor cursor, int offset) {
        Training entity = new Training();
        // Fills a new Training through the overload below, so both read paths use one mapping.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Training entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setState(cursor.getInt(offset + 2));
        entity.setImagePath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setThumbPath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPointData(cursor.isNull(offset + 5) ? null : cursor.getBlob(offset + 5));
        // Any non-zero value reads as true: a stored 1 gives true and a stored 0 gives false.
        entity.setHasError(cursor.getShort(offset + 6) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(Training entity, long rowId) {
        // Writes the assigned rowid back, which also makes hasKey true from then on.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Training entity) {
        // Returns null for a null entity; hasKey below needs a non-null one.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Training entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class run updates on this table.
        return true;
    }
}
