/*
 * Maps DeviceTable objects to and from the `DeviceTable` SQLite table for DBFlow's ModelAdapter.
 * The bind methods copy name, address and lastTimestamp, plus id when the full form is used, into
 * ContentValues or numbered statement slots. loadFromCursor copies a row back into an instance,
 * and exists uses getPrimaryConditionClause to find a row by its id. Because id is
 * auto-incrementing, the insert forms leave it out, and updateAutoIncrement writes the assigned
 * key back into the object. The column order in the two INSERT strings must match the slot numbers
 * used by bindToInsertStatement and bindToStatement.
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

public final class DeviceTable_Adapter extends ModelAdapter<DeviceTable>
{
    // the column lookup of the table class, which answers per instance
    private final DeviceTable_Table table;

    public DeviceTable_Adapter(DatabaseHolder holder, DatabaseDefinition definition)
    {
        super(definition);
        // getProperty hands every column-name lookup to this instance, built from the same
        // database definition.
        table = new DeviceTable_Table(definition);
    }

    @Override
    public final Class<DeviceTable> getModelClass()
    {
        return DeviceTable.class;
    }

    @Override
    public final String getTableName()
    {
        return "`DeviceTable`";
    }

    @Override
    public final String getAutoIncrementingColumnName()
    {
        // Names the column SQLite fills on insert; updateAutoIncrement and getAutoIncrementingId
        // below read and write the matching field.
        return "id";
    }

    @Override
    public final IProperty[] getAllColumnProperties()
    {
        return DeviceTable_Table.ALL_COLUMN_PROPERTIES;
    }

    @Override
    public final void bindToInsertValues(ContentValues values, DeviceTable deviceTable)
    {
        // A null string is written with putNull rather than put, so the key is still present in
        // the values and loadFromCursor later reads it back as null.
        if (deviceTable.name != null)
        {
            values.put(DeviceTable_Table.name.getCursorKey(), deviceTable.name);
        } else
        {
            values.putNull(DeviceTable_Table.name.getCursorKey());
        }

        if (deviceTable.address != null)
        {
            values.put(DeviceTable_Table.address.getCursorKey(), deviceTable.address);
        } else
        {
            values.putNull(DeviceTable_Table.address.getCursorKey());
        }

        // lastTimestamp has no null branch, so a number is always written.
        values.put(DeviceTable_Table.lastTimestamp.getCursorKey(), deviceTable.lastTimestamp);
    }

    @Override
    public final void bindToContentValues(ContentValues values, DeviceTable deviceTable)
    {
        // The full set puts id first and then the insert fields; bindToInsertValues alone omits
        // the key so SQLite can assign one.
        values.put(DeviceTable_Table.id.getCursorKey(), deviceTable.id);
        bindToInsertValues(values, deviceTable);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, DeviceTable deviceTable, int i)
    {
        // Every slot is shifted by i. With i = 0, name, address and lastTimestamp take slots 1–3,
        // matching getInsertStatementQuery. With i = 1 from bindToStatement they take slots 2–4
        // after id, matching getCompiledStatementQuery.
        if (deviceTable.name != null)
        {
            statement.bindString(1 + i, deviceTable.name);
        } else
        {
            statement.bindNull(1 + i);
        }

        if (deviceTable.address != null)
        {
            statement.bindString(2 + i, deviceTable.address);
        } else
        {
            statement.bindNull(2 + i);
        }

        statement.bindLong(3 + i, deviceTable.lastTimestamp);
    }

    @Override
    public final void bindToStatement(DatabaseStatement statement, DeviceTable deviceTable)
    {
        // Slot 1 holds id, which is why an offset of 1 is passed on.
        statement.bindLong(1, deviceTable.id);
        bindToInsertStatement(statement, deviceTable, 1);
    }

    @Override
    public final void updateAutoIncrement(DeviceTable deviceTable, Number number)
    {
        // Stores the key assigned by an insert; longValue turns whatever Number subtype arrives
        // into the long id.
        deviceTable.id = number.longValue();
    }

    @Override
    public final Number getAutoIncrementingId(DeviceTable deviceTable)
    {
        return deviceTable.id;
    }

    @Override
    public final void loadFromCursor(Cursor cursor, DeviceTable deviceTable)
    {
        int i = cursor.getColumnIndex("id");
        // getColumnIndex returns -1 when the cursor lacks the column. In that case, or when the
        // value is SQL NULL, the field is reset to 0 or null, so a reused instance keeps no value
        // from an earlier row.
        if (i != -1 && !cursor.isNull(i))
        {
            deviceTable.id = cursor.getLong(i);
        } else
        {
            deviceTable.id = 0;
        }

        i = cursor.getColumnIndex("name");
        if (i != -1 && !cursor.isNull(i))
        {
            deviceTable.name = cursor.getString(i);
        } else
        {
            deviceTable.name = null;
        }

        i = cursor.getColumnIndex("address");
        if (i != -1 && !cursor.isNull(i))
        {
            deviceTable.address = cursor.getString(i);
        } else
        {
            deviceTable.address = null;
        }

        i = cursor.getColumnIndex("lastTimestamp");
        if (i != -1 && !cursor.isNull(i))
        {
            deviceTable.lastTimestamp = cursor.getLong(i);
        } else
        {
            deviceTable.lastTimestamp = 0;
        }
    }

    @Override
    public final boolean exists(DeviceTable deviceTable, DatabaseWrapper wrapper)
    {
        // An id of 0 or less short-circuits to false without querying. A positive id runs a COUNT
        // query, so an object whose row has since been deleted also reports false.
        return deviceTable.id > 0 && new Select(Method.count()).from(DeviceTable.class).where(getPrimaryConditionClause(deviceTable)).count(wrapper) > 0;
    }

    @Override
    public final ConditionGroup getPrimaryConditionClause(DeviceTable deviceTable)
    {
        ConditionGroup clause = ConditionGroup.clause();
        // id is the PRIMARY KEY in getCreationQuery, so this clause matches at most one row.
        clause.and(DeviceTable_Table.id.eq(deviceTable.id));
        return clause;
    }

    @Override
    public final String getCreationQuery()
    {
        // IF NOT EXISTS makes this a no-op on a database that already has the table. AUTOINCREMENT
        // keeps SQLite from reusing the id of a deleted row.
        return "CREATE TABLE IF NOT EXISTS `DeviceTable`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,`name` TEXT,`address` TEXT,`lastTimestamp` INTEGER);";
    }

    @Override
    public final BaseProperty getProperty(String columnName)
    {
        return table.getProperty(columnName);
    }

    @Override
    public final DeviceTable newInstance()
    {
        return new DeviceTable();
    }

    @Override
    public final String getInsertStatementQuery()
    {
        // id is left out so SQLite assigns it; the three placeholders are filled by
        // bindToInsertStatement with i = 0.
        return "INSERT INTO `DeviceTable`(`name`,`address`,`lastTimestamp`) VALUES (?,?,?)";
    }

    @Override
    public final String getCompiledStatementQuery()
    {
        // Four placeholders with id first, filled by bindToStatement.
        return "INSERT INTO `DeviceTable`(`id`,`name`,`address`,`lastTimestamp`) VALUES (?,?,?,?)";
    }
}
