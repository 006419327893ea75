/*
 * Maps Work objects to t_work rows and back, through the hooks that AbstractDao calls for loads,
 * inserts and updates. The row has ten columns. SOURCE_ID is a nullable integer, TIME is a
 * required long, six nullable TEXT columns hold file paths, and DARK_BACKGROUND stores a boolean
 * as 0 or 1. The Properties ordinals, the createTable column order, the bind positions (ordinal +
 * 1) and the read offsets (offset + ordinal) must all agree.
 */
package com.learn.draw.sub.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.learn.draw.sub.database.entity.Work;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for table "t_work" (greenDAO 3.2.2, written in the generator's form). */
public class WorkDao extends AbstractDao<Work, Long> {

    public static final String TABLENAME = "t_work";

    /** Properties of entity Work, in column order. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * SourceId is a boxed Long while Time is a primitive long, so a work may be stored with no
         * source id; nothing here checks that the id matches a row of another table.
         */
        public final static Property SourceId = new Property(1, Long.class, "sourceId", false, "SOURCE_ID");
        /**
         * Time is bound with bindLong and read with getLong, so values beyond the int range are
         * kept whole.
         */
        public final static Property Time = new Property(2, long.class, "time", false, "TIME");
        public final static Property ImagePath = new Property(3, String.class, "imagePath", false, "IMAGE_PATH");
        public final static Property ThumbPath = new Property(4, String.class, "thumbPath", false, "THUMB_PATH");
        public final static Property RecordPath = new Property(5, String.class, "recordPath", false, "RECORD_PATH");
        public final static Property PreviewPath = new Property(6, String.class, "previewPath", false, "PREVIEW_PATH");
        public final static Property OverlayPath = new Property(7, String.class, "overlayPath", false, "OVERLAY_PATH");
        public final static Property MaskPath = new Property(8, String.class, "maskPath", false, "MASK_PATH");
        public final static Property DarkBackground = new Property(9, boolean.class, "darkBackground", false, "DARK_BACKGROUND");
    }

    public WorkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // IF NOT EXISTS is added only when ifNotExists is true; otherwise a second call fails
        // because the table exists.
        db.execSQL("CREATE TABLE " + constraint + "\"t_work\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"SOURCE_ID\" INTEGER," +
                "\"TIME\" INTEGER NOT NULL ," +
                "\"IMAGE_PATH\" TEXT," +
                "\"THUMB_PATH\" TEXT," +
                "\"RECORD_PATH\" TEXT," +
                "\"PREVIEW_PATH\" TEXT," +
                "\"OVERLAY_PATH\" TEXT," +
                "\"MASK_PATH\" TEXT," +
                "\"DARK_BACKGROUND\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, dropping a missing table makes SQLite raise an error.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_work\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Work entity) {
        // Clearing first matters because eight columns (id, source id and the six paths) are bound
        // only when non-null; clearing makes the skipped ones NULL rather than values left from an
        // earlier bind.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves the key NULL, so the AUTOINCREMENT column assigns it on insert.
            stmt.bindLong(1, id);
        }
        Long sourceId = entity.getSourceId();
        // A null sourceId stays NULL in the table, and readEntity's isNull check returns it as
        // null, not as 0.
        if (sourceId != null) {
            stmt.bindLong(2, sourceId);
        }
        // Time is primitive, so it is always bound and satisfies the NOT NULL constraint.
        stmt.bindLong(3, entity.getTime());
        String imagePath = entity.getImagePath();
        if (imagePath != null) {
            // The six paths are bound at positions 4 to 9, one above their ordinals 3 to 8; a null
            // path leaves its column NULL.
            stmt.bindString(4, imagePath);
        }
        String thumbPath = entity.getThumbPath();
        if (thumbPath != null) {
            stmt.bindString(5, thumbPath);
        }
        String recordPath = entity.getRecordPath();
        if (recordPath != null) {
            stmt.bindString(6, recordPath);
        }
        String previewPath = entity.getPreviewPath();
        if (previewPath != null) {
            stmt.bindString(7, previewPath);
        }
        String overlayPath = entity.getOverlayPath();
        if (overlayPath != null) {
            stmt.bindString(8, overlayPath);
        }
        String maskPath = entity.getMaskPath();
        if (maskPath != null) {
            stmt.bindString(9, maskPath);
        }
        // True is stored as 1 and false as 0, which readEntity turns back with a non-zero test.
        stmt.bindLong(10, entity.isDarkBackground() ? 1L : 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Work entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset holds _id; a NULL key comes back as null.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Work readEntity(Cursor cursor, int offset) {
        Work entity = new Work();
        // Fills a new Work through the overload below, so both read paths share one mapping.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Work entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        // Example: with offset 0, SOURCE_ID is column 1, TIME column 2, MASK_PATH column 8 and
        // DARK_BACKGROUND column 9.
        entity.setSourceId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTime(cursor.getLong(offset + 2));
        entity.setImagePath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setThumbPath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRecordPath(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPreviewPath(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setOverlayPath(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMaskPath(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // Any non-zero short reads as true, so a stored 1 becomes true and a stored 0 false.
        entity.setDarkBackground(cursor.getShort(offset + 9) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(Work entity, long rowId) {
        // Copies the rowid onto the entity; it equals _id because _id is an INTEGER PRIMARY KEY.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Work entity) {
        // A null entity yields null, while hasKey below dereferences its entity.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Work entity) {
        // True as soon as an id is set, whether by an insert or a load.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class issue updates for Work rows.
        return true;
    }
}
