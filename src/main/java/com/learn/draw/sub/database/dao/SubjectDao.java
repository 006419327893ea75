/*
 * Maps Subject objects to rows of t_subject and back, and greenDAO's AbstractDao drives every
 * load, insert and update through these hooks. Four things must agree: the Properties ordinals,
 * the column order in createTable, the 1-based bind positions in bindValues, and the offsets in
 * readEntity. Property n is bound at position n + 1 and read from cursor column offset + n. An
 * insert leaves the id unbound, so SQLite assigns the key, and updateKeyAfterInsert then copies it
 * back onto the entity.
 */
package com.learn.draw.sub.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.learn.draw.sub.database.entity.Subject;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for table "t_subject" (greenDAO 3.2.2, written in the generator's form). */
public class SubjectDao extends AbstractDao<Subject, Long> {

    /**
     * TABLENAME is the same string that createTable and dropTable spell out literally, so renaming
     * the table means changing all three.
     */
    public static final String TABLENAME = "t_subject";

    /** Properties of entity Subject, in column order. */
    public static class Properties {
        /**
         * Each Property takes its ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal must equal the column's position in createTable, and Id is the only
         * key, stored in "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Num = new Property(1, int.class, "num", false, "NUM");
        public final static Property State = new Property(2, int.class, "state", false, "STATE");
        public final static Property BgColor = new Property(3, int.class, "bgColor", false, "BG_COLOR");
        public final static Property BtnColor = new Property(4, int.class, "btnColor", false, "BTN_COLOR");
        public final static Property CoverColor = new Property(5, int.class, "coverColor", false, "COVER_COLOR");
        /**
         * BannerBg and Path are the only nullable columns of this table; every int property maps
         * to a NOT NULL column.
         */
        public final static Property BannerBg = new Property(6, String.class, "bannerBg", false, "BANNER_BG");
        public final static Property Path = new Property(7, String.class, "path", false, "PATH");
        public final static Property VisibleDate = new Property(8, int.class, "visibleDate", false, "VISIBLE_DATE");
        public final static Property Count = new Property(9, int.class, "count", false, "COUNT");
    }

    /**
     * The config and session are handed to the base class, and this class keeps no state of its
     * own.
     */
    public SubjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true the statement does nothing when the table already exists; with false,
     * a second call makes SQLite fail because the table exists.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"t_subject\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"NUM\" INTEGER NOT NULL ," +
                "\"STATE\" INTEGER NOT NULL ," +
                "\"BG_COLOR\" INTEGER NOT NULL ," +
                "\"BTN_COLOR\" INTEGER NOT NULL ," +
                "\"COVER_COLOR\" INTEGER NOT NULL ," +
                "\"BANNER_BG\" TEXT," +
                "\"PATH\" TEXT," +
                "\"VISIBLE_DATE\" INTEGER NOT NULL ," +
                "\"COUNT\" INTEGER NOT NULL );");
    }

    /**
     * With ifExists false, dropping a table that is not there makes SQLite raise an error.
     */
    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_subject\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Subject entity) {
        // Clearing first matters when the compiled statement is reused: without it, a null id,
        // banner or path would keep the value bound for the previous entity instead of going in as
        // NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves position 1 NULL, which lets the AUTOINCREMENT column pick the next key
        // on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Int fields are widened to long for binding, and readEntity narrows them back with
        // getInt.
        stmt.bindLong(2, entity.getNum());
        stmt.bindLong(3, entity.getState());
        stmt.bindLong(4, entity.getBgColor());
        stmt.bindLong(5, entity.getBtnColor());
        stmt.bindLong(6, entity.getCoverColor());
        String bannerBg = entity.getBannerBg();
        if (bannerBg != null) {
            stmt.bindString(7, bannerBg);
        }
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(8, path);
        }
        stmt.bindLong(9, entity.getVisibleDate());
        stmt.bindLong(10, entity.getCount());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Subject entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column holding _id, so the row may start at any column of the
        // cursor.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Subject readEntity(Cursor cursor, int offset) {
        Subject entity = new Subject();
        // Creates an empty Subject and fills it through the overload below, so both read paths
        // share one column mapping.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Subject entity, int offset) {
        // Example: with offset 3, _id is read from column 3, NUM from column 4 and COUNT from
        // column 12; only the nullable columns are checked with isNull.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setNum(cursor.getInt(offset + 1));
        entity.setState(cursor.getInt(offset + 2));
        entity.setBgColor(cursor.getInt(offset + 3));
        entity.setBtnColor(cursor.getInt(offset + 4));
        entity.setCoverColor(cursor.getInt(offset + 5));
        entity.setBannerBg(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPath(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setVisibleDate(cursor.getInt(offset + 8));
        entity.setCount(cursor.getInt(offset + 9));
    }

    @Override
    protected final Long updateKeyAfterInsert(Subject entity, long rowId) {
        // Copies the rowid that SQLite returned onto the entity, so a later update or delete of
        // the same object finds its row; the rowid equals _id because _id is an INTEGER PRIMARY
        // KEY.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Subject entity) {
        // Returns null for a null entity, while hasKey below requires a non-null entity.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Subject entity) {
        // True whenever an id is set, for instance after an insert or a load.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class run updates for this entity type.
        return true;
    }
}
