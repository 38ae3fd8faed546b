/*
 * Maps UserTable objects to and from the `UserTable` SQLite table for DBFlow's ModelAdapter, using
 * the text column userId as the primary key instead of a generated id. The bind methods write
 * nineteen fields in one fixed order into ContentValues or statement slots 1–19. loadFromCursor
 * reads each column back by name, and exists with getPrimaryConditionClause locates a row by
 * userId. Because the caller supplies the key, both INSERT strings list the same columns and the
 * same values are bound either way. The column order in getCreationQuery, the INSERT strings and
 * the slot numbers must stay in step.
 */
package com.daldeno.blecare.data.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public final class UserTable_Adapter extends ModelAdapter<UserTable>
{
    // the column lookup of the table class, which answers per instance
    private final UserTable_Table table;

    public UserTable_Adapter(DatabaseHolder holder, DatabaseDefinition definition)
    {
        super(definition);
        // getProperty hands every column-name lookup to this instance.
        table = new UserTable_Table(definition);
    }

    @Override
    public final Class<UserTable> getModelClass()
    {
        return UserTable.class;
    }

    @Override
    public final String getTableName()
    {
        return "`UserTable`";
    }

    @Override
    public final IProperty[] getAllColumnProperties()
    {
        return UserTable_Table.ALL_COLUMN_PROPERTIES;
    }

    @Override
    public final void bindToInsertValues(ContentValues values, UserTable userTable)
    {
        // Every nullable text field follows one pattern: a non-null value goes in with put, and
        // null is written explicitly with putNull. Either way each of the nineteen keys ends up in
        // the values.
        if (userTable.token != null)
        {
            values.put(UserTable_Table.token.getCursorKey(), userTable.token);
        } else
        {
            values.putNull(UserTable_Table.token.getCursorKey());
        }

        if (userTable.userId != null)
        {
            values.put(UserTable_Table.userId.getCursorKey(), userTable.userId);
        } else
        {
            values.putNull(UserTable_Table.userId.getCursorKey());
        }

        if (userTable.user != null)
        {
            values.put(UserTable_Table.user.getCursorKey(), userTable.user);
        } else
        {
            values.putNull(UserTable_Table.user.getCursorKey());
        }

        if (userTable.name != null)
        {
            values.put(UserTable_Table.name.getCursorKey(), userTable.name);
        } else
        {
            values.putNull(UserTable_Table.name.getCursorKey());
        }

        // sex has no null branch, and loadFromCursor maps a missing or NULL column back to 0, so
        // after a round trip 0 also stands for an absent value.
        values.put(UserTable_Table.sex.getCursorKey(), userTable.sex);

        // bornDate, height, weight and age are strings bound to TEXT columns, as the creation
        // query declares, so no numeric conversion happens on write or read.
        if (userTable.bornDate != null)
        {
            values.put(UserTable_Table.bornDate.getCursorKey(), userTable.bornDate);
        } else
        {
            values.putNull(UserTable_Table.bornDate.getCursorKey());
        }

        if (userTable.imageUrl != null)
        {
            values.put(UserTable_Table.imageUrl.getCursorKey(), userTable.imageUrl);
        } else
        {
            values.putNull(UserTable_Table.imageUrl.getCursorKey());
        }

        if (userTable.rfidId != null)
        {
            values.put(UserTable_Table.rfidId.getCursorKey(), userTable.rfidId);
        } else
        {
            values.putNull(UserTable_Table.rfidId.getCursorKey());
        }

        if (userTable.mac != null)
        {
            values.put(UserTable_Table.mac.getCursorKey(), userTable.mac);
        } else
        {
            values.putNull(UserTable_Table.mac.getCursorKey());
        }

        if (userTable.handwar != null)
        {
            values.put(UserTable_Table.handwar.getCursorKey(), userTable.handwar);
        } else
        {
            values.putNull(UserTable_Table.handwar.getCursorKey());
        }

        if (userTable.softwar != null)
        {
            values.put(UserTable_Table.softwar.getCursorKey(), userTable.softwar);
        } else
        {
            values.putNull(UserTable_Table.softwar.getCursorKey());
        }

        if (userTable.height != null)
        {
            values.put(UserTable_Table.height.getCursorKey(), userTable.height);
        } else
        {
            values.putNull(UserTable_Table.height.getCursorKey());
        }

        if (userTable.weight != null)
        {
            values.put(UserTable_Table.weight.getCursorKey(), userTable.weight);
        } else
        {
            values.putNull(UserTable_Table.weight.getCursorKey());
        }

        if (userTable.age != null)
        {
            values.put(UserTable_Table.age.getCursorKey(), userTable.age);
        } else
        {
            values.putNull(UserTable_Table.age.getCursorKey());
        }

        if (userTable.StudentID != null)
        {
            values.put(UserTable_Table.StudentID.getCursorKey(), userTable.StudentID);
        } else
        {
            values.putNull(UserTable_Table.StudentID.getCursorKey());
        }

        if (userTable.StudentName != null)
        {
            values.put(UserTable_Table.StudentName.getCursorKey(), userTable.StudentName);
        } else
        {
            values.putNull(UserTable_Table.StudentName.getCursorKey());
        }

        if (userTable.js_version != null)
        {
            values.put(UserTable_Table.js_version.getCursorKey(), userTable.js_version);
        } else
        {
            values.putNull(UserTable_Table.js_version.getCursorKey());
        }

        if (userTable.app_version != null)
        {
            values.put(UserTable_Table.app_version.getCursorKey(), userTable.app_version);
        } else
        {
            values.putNull(UserTable_Table.app_version.getCursorKey());
        }

        if (userTable.android_version != null)
        {
            values.put(UserTable_Table.android_version.getCursorKey(), userTable.android_version);
        } else
        {
            values.putNull(UserTable_Table.android_version.getCursorKey());
        }
    }

    @Override
    public final void bindToContentValues(ContentValues values, UserTable userTable)
    {
        // No key column is added beyond the insert values, because userId is already among them
        // and is supplied by the caller; the full set and the insert set are therefore identical.
        bindToInsertValues(values, userTable);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, UserTable userTable, int i)
    {
        // Slot n + i carries the nth column of the INSERT strings. With i = 0, as bindToStatement
        // passes, token takes slot 1, userId slot 2 and android_version slot 19, matching the
        // nineteen placeholders.
        if (userTable.token != null)
        {
            statement.bindString(1 + i, userTable.token);
        } else
        {
            statement.bindNull(1 + i);
        }

        if (userTable.userId != null)
        {
            // Slot 2 is userId, the column getPrimaryConditionClause matches on.
            statement.bindString(2 + i, userTable.userId);
        } else
        {
            statement.bindNull(2 + i);
        }

        if (userTable.user != null)
        {
            statement.bindString(3 + i, userTable.user);
        } else
        {
            statement.bindNull(3 + i);
        }

        if (userTable.name != null)
        {
            statement.bindString(4 + i, userTable.name);
        } else
        {
            statement.bindNull(4 + i);
        }

        // bindLong takes sex widened to a long and stores it in the INTEGER column declared for
        // it.
        statement.bindLong(5 + i, userTable.sex);

        if (userTable.bornDate != null)
        {
            statement.bindString(6 + i, userTable.bornDate);
        } else
        {
            statement.bindNull(6 + i);
        }

        if (userTable.imageUrl != null)
        {
            statement.bindString(7 + i, userTable.imageUrl);
        } else
        {
            statement.bindNull(7 + i);
        }

        if (userTable.rfidId != null)
        {
            statement.bindString(8 + i, userTable.rfidId);
        } else
        {
            statement.bindNull(8 + i);
        }

        if (userTable.mac != null)
        {
            statement.bindString(9 + i, userTable.mac);
        } else
        {
            statement.bindNull(9 + i);
        }

        if (userTable.handwar != null)
        {
            statement.bindString(10 + i, userTable.handwar);
        } else
        {
            statement.bindNull(10 + i);
        }

        if (userTable.softwar != null)
        {
            statement.bindString(11 + i, userTable.softwar);
        } else
        {
            statement.bindNull(11 + i);
        }

        if (userTable.height != null)
        {
            statement.bindString(12 + i, userTable.height);
        } else
        {
            statement.bindNull(12 + i);
        }

        if (userTable.weight != null)
        {
            statement.bindString(13 + i, userTable.weight);
        } else
        {
            statement.bindNull(13 + i);
        }

        if (userTable.age != null)
        {
            statement.bindString(14 + i, userTable.age);
        } else
        {
            statement.bindNull(14 + i);
        }

        if (userTable.StudentID != null)
        {
            statement.bindString(15 + i, userTable.StudentID);
        } else
        {
            statement.bindNull(15 + i);
        }

        if (userTable.StudentName != null)
        {
            statement.bindString(16 + i, userTable.StudentName);
        } else
        {
            statement.bindNull(16 + i);
        }

        if (userTable.js_version != null)
        {
            statement.bindString(17 + i, userTable.js_version);
        } else
        {
            statement.bindNull(17 + i);
        }

        if (userTable.app_version != null)
        {
            statement.bindString(18 + i, userTable.app_version);
        } else
        {
            statement.bindNull(18 + i);
        }

        if (userTable.android_version != null)
        {
            statement.bindString(19 + i, userTable.android_version);
        } else
        {
            statement.bindNull(19 + i);
        }
    }

    @Override
    public final void bindToStatement(DatabaseStatement statement, UserTable userTable)
    {
        // Offset 0, because there is no separate key to bind first: getCompiledStatementQuery
        // lists the same nineteen columns as the insert query, so both statements get identical
        // bindings.
        bindToInsertStatement(statement, userTable, 0);
    }


    @Override
    public final void loadFromCursor(Cursor cursor, UserTable userTable)
    {
        // Columns are found by name rather than position, so a cursor with a different column
        // order, or with only some of the columns, still loads. An absent column (index -1) or a
        // NULL value clears the field to null, so a reused instance keeps nothing from an earlier
        // row.
        int i = cursor.getColumnIndex("token");
        if (i != -1 && !cursor.isNull(i))
        {
            userTable.token = cursor.getString(i);
        } else
        {
            userTable.token = null;
        }

        i = cursor.getColumnIndex("userId");
        if (i != -1 && !cursor.isNull(i))
        {
            userTable.userId = cursor.getString(i);
        } else
        {
            userTable.userId = null;
        }

        i = cursor.getColumnIndex("user");
        if (i != -1 && !cursor.isNull(i))
        {
            userTable.user = cursor.getString(i);
        } else
        {
            userTable.user = null;
        }

        i = cursor.getColumnIndex("name");
        if (i != -1 && !cursor.isNull(i))
        {
            userTable.name = cursor.getString(i);
        } else
        {
            userTable.name = null;
        }

        i = cursor.getColumnIndex("sex");
        if (i != -1 && !cursor.isNull(i))
        {
            // getInt reads the INTEGER column. The fallback of 0 covers both a NULL value and a
            // cursor without a sex column.
            userTable.sex = cursor.getInt(i);
        } else
        {
            userTable.sex = 0;
        }

        i = cursor.getColumnIndex("bornDate");
        if (i != -1 && !cursor.isNull(i))
        {
            userTable.bornDate = cursor.getString(i);
        } else
        {
            userTable.bornDate = null;
        }

        i = cursor.getColumnIndex("imageUrl");
        if (i != -1 && !cursor.isNull(i))
        {
            userTable.imageUrl = cursor.getString(i);
        } else
        {
            userTable.imageUrl = null;
        }

        i = cursor.getColumnIndex("rfidId");
        if (i != -1 && !cursor.isNull(i))
        {
            userTable.rfidId = cursor.getString(i);
        } else
        {
            userTable.rfidId = null;
        }

        i = cursor.getColumnIndex("mac");
        if (i != -1 && !cursor.isNull(i))
        {
            userTable.mac = cursor.getString(i);
        } else
        {
            userTable.mac = null;
        }

        i = cursor.getColumnIndex("handwar");
        if (i != -1 && !cursor.isNull(i))
        {
            userTable.handwar = cursor.getString(i);
        } else
        {
            userTable.handwar = null;
        }

        i = cursor.getColumnIndex("softwar");
        if (i != -1 && !cursor.isNull(i))
        {
            userTable.softwar = cursor.getString(i);
        } else
        {
            userTable.softwar = null;
        }

        i = cursor.getColumnIndex("height");
        if (i != -1 && !cursor.isNull(i))
        {
            userTable.height = cursor.getString(i);
        } else
        {
            userTable.height = null;
        }

        i = cursor.getColumnIndex("weight");
        if (i != -1 && !cursor.isNull(i))
        {
            userTable.weight = cursor.getString(i);
        } else
        {
            userTable.weight = null;
        }

        i = cursor.getColumnIndex("age");
        if (i != -1 && !cursor.isNull(i))
        {
            userTable.age = cursor.getString(i);
        } else
        {
            userTable.age = null;
        }

        i = cursor.getColumnIndex("StudentID");
        if (i != -1 && !cursor.isNull(i))
        {
            userTable.StudentID = cursor.getString(i);
        } else
        {
            userTable.StudentID = null;
        }

        i = cursor.getColumnIndex("StudentName");
        if (i != -1 && !cursor.isNull(i))
        {
            userTable.StudentName = cursor.getString(i);
        } else
        {
            userTable.StudentName = null;
        }

        i = cursor.getColumnIndex("js_version");
        if (i != -1 && !cursor.isNull(i))
        {
            userTable.js_version = cursor.getString(i);
        } else
        {
            userTable.js_version = null;
        }

        i = cursor.getColumnIndex("app_version");
        if (i != -1 && !cursor.isNull(i))
        {
            userTable.app_version = cursor.getString(i);
        } else
        {
            userTable.app_version = null;
        }

        i = cursor.getColumnIndex("android_version");
        if (i != -1 && !cursor.isNull(i))
        {
            userTable.android_version = cursor.getString(i);
        } else
        {
            userTable.android_version = null;
        }
    }

    @Override
    public final boolean exists(UserTable userTable, DatabaseWrapper wrapper)
    {
        // There is no key pre-check here, so every call runs a COUNT query on the userId clause
        // and returns true when at least one row matches.
        return new Select(Method.count()).from(UserTable.class).where(getPrimaryConditionClause(userTable)).count(wrapper) > 0;
    }

    @Override
    public final ConditionGroup getPrimaryConditionClause(UserTable userTable)
    {
        ConditionGroup clause = ConditionGroup.clause();
        // userId alone identifies a row, matching PRIMARY KEY(`userId`) in getCreationQuery. If an
        // object's userId changes, the object no longer matches the row it was saved under.
        clause.and(UserTable_Table.userId.eq(userTable.userId));
        return clause;
    }

    @Override
    public final String getCreationQuery()
    {
        // The key is a table constraint on a TEXT column, so SQLite assigns nothing and callers
        // set userId themselves. IF NOT EXISTS makes this a no-op when the table is present, so
        // column changes on an existing database have to arrive through the migrations registered
        // for this database.
        return "CREATE TABLE IF NOT EXISTS `UserTable`(`token` TEXT,`userId` TEXT,`user` TEXT,`name` TEXT,`sex` INTEGER,`bornDate` TEXT,`imageUrl` TEXT,`rfidId` TEXT,`mac` TEXT,`handwar` TEXT,`softwar` TEXT,`height` TEXT,`weight` TEXT,`age` TEXT,`StudentID` TEXT,`StudentName` TEXT,`js_version` TEXT,`app_version` TEXT,`android_version` TEXT, PRIMARY KEY(`userId`));";
    }

    @Override
    public final BaseProperty getProperty(String columnName)
    {
        return table.getProperty(columnName);
    }

    @Override
    public final UserTable newInstance()
    {
        return new UserTable();
    }

    @Override
    public final String getInsertStatementQuery()
    {
        // Nineteen placeholders, filled in order as slots 1 to 19 by bindToInsertStatement.
        return "INSERT INTO `UserTable`(`token`,`userId`,`user`,`name`,`sex`,`bornDate`,`imageUrl`,`rfidId`,`mac`,`handwar`,`softwar`,`height`,`weight`,`age`,`StudentID`,`StudentName`,`js_version`,`app_version`,`android_version`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCompiledStatementQuery()
    {
        // Identical to the insert query: with a caller-supplied key there is no extra column to
        // add.
        return "INSERT INTO `UserTable`(`token`,`userId`,`user`,`name`,`sex`,`bornDate`,`imageUrl`,`rfidId`,`mac`,`handwar`,`softwar`,`height`,`weight`,`age`,`StudentID`,`StudentName`,`js_version`,`app_version`,`android_version`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }
}
