/*
 * Maps Color2 entities to rows of t_color in greenDAO's DAO form. createTable and dropTable manage
 * the table, bindValues writes an entity into a statement, and readEntity rebuilds one from a
 * cursor row. Both follow the column order of Properties: id, color, colorType. After an insert,
 * updateKeyAfterInsert puts the new row id back into the entity.
 */
package com.learn.draw.sub.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.learn.draw.sub.database.entity.Color2;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for table "t_color" (greenDAO 3.2.2, written in the generator's form). */
public class ColorDao extends AbstractDao<Color2, Long> {

    public static final String TABLENAME = "t_color";

    /** Properties of entity Color2, in column order. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Color = new Property(1, int.class, "color", false, "COLOR");
        public final static Property ColorType = new Property(2, int.class, "colorType", false, "COLOR_TYPE");
    }

    public ColorDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS keeps an existing table and its rows, which createAllTables needs when
        // only one table was dropped.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"t_color\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"COLOR\" INTEGER NOT NULL ," +
                "\"COLOR_TYPE\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_color\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Color2 entity) {
        // The statement is reused, so its bindings are cleared first. A null id then stays NULL,
        // and AUTOINCREMENT assigns the row id.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Statement slots are 1-based, one past each Property ordinal.
        stmt.bindLong(2, entity.getColor());
        stmt.bindLong(3, entity.getColorType());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Color2 entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Color2 readEntity(Cursor cursor, int offset) {
        Color2 entity = new Color2();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Color2 entity, int offset) {
        // offset is where the entity's columns start. With offset 0, COLOR is read at 1 and
        // COLOR_TYPE at 2, and a NULL _id gives a null id.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setColor(cursor.getInt(offset + 1));
        entity.setColorType(cursor.getInt(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(Color2 entity, long rowId) {
        // From here on the entity has a key, so greenDAO treats a later save as an update.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Color2 entity) {
        // A null entity gives a null key rather than an exception.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Color2 entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
