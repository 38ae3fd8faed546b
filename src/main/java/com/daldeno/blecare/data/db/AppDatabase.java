/*
 * Declares the DBFlow database BLECare at schema version 3, with two migrations that add TEXT
 * columns to UserTable. Version 2 adds height, weight and age, and version 3 adds StudentID and
 * StudentName. An install upgrading from version 1 runs both migrations in order, while one
 * already at version 2 runs only UserTableMigration3.
 */
package com.daldeno.blecare.data.db;

import com.raizlabs.android.dbflow.annotation.Database;
import com.raizlabs.android.dbflow.annotation.Migration;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

@Database(name = AppDatabase.NAME, version = AppDatabase.VERSION)
public class AppDatabase {

    public static final String NAME = "BLECare";

    public static final int VERSION = 3;

    @Migration(version = 2, database = AppDatabase.class)
    public static class UserTableMigration extends AlterTableMigration<UserTable> {

        public UserTableMigration() {
            super(UserTable.class);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "height"); // adding a String
            addColumn(SQLiteType.TEXT, "weight"); // adding a String
            addColumn(SQLiteType.TEXT, "age"); // adding a String
        }
    }

    @Migration(version = 3, database = AppDatabase.class)
    public static class UserTableMigration3 extends AlterTableMigration<UserTable> {

        public UserTableMigration3() {
            super(UserTable.class);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "StudentID"); // adding a String
            addColumn(SQLiteType.TEXT, "StudentName"); // adding a String
        }
    }
}
