/*
 * Maps Picture entities to rows of t_picture in greenDAO's DAO form. createTable and dropTable
 * manage the table. bindValues writes an entity's eight fields into an insert or update statement,
 * and readEntity rebuilds one from a cursor row starting at a given offset. Both follow the column
 * order fixed by Properties, so adding or moving a column means changing Properties, the CREATE
 * statement, bindValues and readEntity together. After an insert, updateKeyAfterInsert writes the
 * new row id into the entity, and hasKey and getKey tell greenDAO whether the entity already has a
 * row.
 */
package com.learn.draw.sub.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.learn.draw.sub.database.entity.Picture;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for table "t_picture" (greenDAO 3.2.2, written in the generator's form). */
public class PictureDao extends AbstractDao<Picture, Long> {

    public static final String TABLENAME = "t_picture";

    /** Properties of entity Picture, in column order. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Num = new Property(1, int.class, "num", false, "NUM");
        public final static Property Content = new Property(2, String.class, "content", false, "CONTENT");
        public final static Property SubId = new Property(3, Long.class, "subId", false, "SUB_ID");
        public final static Property State = new Property(4, int.class, "state", false, "STATE");
        /**
         * Nullable; DrawActivity points it at the latest saved work's thumbnail.
         */
        public final static Property ThumbPath = new Property(5, String.class, "thumbPath", false, "THUMB_PATH");
        public final static Property VisibleDate = new Property(6, int.class, "visibleDate", false, "VISIBLE_DATE");
        /**
         * A bit mask of unlocked sticker sets, bit i for set i, as DrawActivity reads and sets it;
         * for example, 5 opens sets 0 and 2.
         */
        public final static Property UnlockSticker = new Property(7, int.class, "unlockSticker", false, "UNLOCK_STICKER");
    }

    public PictureDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists, an existing table and its rows are kept; createAllTables relies on
        // this when DatabaseUpgrades rebuilds one table.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"t_picture\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"NUM\" INTEGER NOT NULL ," +
                "\"CONTENT\" TEXT," +
                "\"SUB_ID\" INTEGER," +
                "\"STATE\" INTEGER NOT NULL ," +
                "\"THUMB_PATH\" TEXT," +
                "\"VISIBLE_DATE\" INTEGER NOT NULL ," +
                "\"UNLOCK_STICKER\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_picture\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Picture entity) {
        // The statement is reused, so its bindings are cleared first. Otherwise a null field
        // skipped below could keep the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        // With no id, _id stays NULL, so SQLite's AUTOINCREMENT assigns the next one on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getNum());
        String content = entity.getContent();
        // CONTENT, SUB_ID and THUMB_PATH are the nullable columns. A null field is left unbound
        // and written as NULL; a null subId, for example, gives SUB_ID NULL.
        if (content != null) {
            stmt.bindString(3, content);
        }
        Long subId = entity.getSubId();
        if (subId != null) {
            stmt.bindLong(4, subId);
        }
        stmt.bindLong(5, entity.getState());
        String thumbPath = entity.getThumbPath();
        if (thumbPath != null) {
            stmt.bindString(6, thumbPath);
        }
        stmt.bindLong(7, entity.getVisibleDate());
        // The whole sticker mask is stored as one int.
        stmt.bindLong(8, entity.getUnlockSticker());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Picture entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Picture readEntity(Cursor cursor, int offset) {
        Picture entity = new Picture();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Picture entity, int offset) {
        // Only the nullable columns are checked with isNull. The NOT NULL ints are read directly,
        // and an _id read as NULL becomes a null id.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        // Columns follow the offset in Properties order: with offset 0, NUM is column 1 and
        // UNLOCK_STICKER is column 7.
        entity.setNum(cursor.getInt(offset + 1));
        entity.setContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSubId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setState(cursor.getInt(offset + 4));
        entity.setThumbPath(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setVisibleDate(cursor.getInt(offset + 6));
        entity.setUnlockSticker(cursor.getInt(offset + 7));
    }

    @Override
    protected final Long updateKeyAfterInsert(Picture entity, long rowId) {
        // The row id from SQLite becomes the entity's id, so a later save of the same object
        // updates its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Picture entity) {
        // A null entity gives a null key rather than an exception.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Picture entity) {
        // An entity with an id is taken to have a row. greenDAO's save updates in that case and
        // inserts otherwise.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
