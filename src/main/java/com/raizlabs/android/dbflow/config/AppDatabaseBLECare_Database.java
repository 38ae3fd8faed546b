/*
 * Describes the BLECare database to DBFlow. It registers DeviceTable and UserTable with the holder
 * and with this definition's model, table-name and adapter maps, and records the migrations for
 * versions 2 and 3. The remaining overrides fix the name and version and switch off consistency
 * checks, backups, foreign keys and in-memory storage.
 */
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.sql.migration.Migration;
import com.daldeno.blecare.data.db.AppDatabase;
import com.daldeno.blecare.data.db.DeviceTable;
import com.daldeno.blecare.data.db.DeviceTable_Adapter;
import com.daldeno.blecare.data.db.UserTable;
import com.daldeno.blecare.data.db.UserTable_Adapter;

import java.util.ArrayList;
import java.util.List;

public final class AppDatabaseBLECare_Database extends DatabaseDefinition {

  public AppDatabaseBLECare_Database(DatabaseHolder holder) {
    Class<DeviceTable> deviceTableClass = DeviceTable.class;
    holder.putDatabaseForTable(deviceTableClass, this);
    Class<UserTable> userTableClass = UserTable.class;
    holder.putDatabaseForTable(userTableClass, this);
    List<Migration> migrations = new ArrayList<>();
    // The list is put into the map before it is filled; this works because the map keeps the same
    // list object, so the later add is visible through it.
    this.migrationMap.put(2, migrations);
    migrations.add(new AppDatabase.UserTableMigration());
    migrations = new ArrayList<>();
    this.migrationMap.put(3, migrations);
    migrations.add(new AppDatabase.UserTableMigration3());
    this.models.add(deviceTableClass);
    this.modelTableNames.put("DeviceTable", deviceTableClass);
    this.modelAdapters.put(deviceTableClass, new DeviceTable_Adapter(holder, this));
    this.models.add(userTableClass);
    this.modelTableNames.put("UserTable", userTableClass);
    this.modelAdapters.put(userTableClass, new UserTable_Adapter(holder, this));
  }

  @Override
  public final Class getAssociatedDatabaseClassFile() {
    return AppDatabase.class;
  }

  @Override
  public final boolean areConsistencyChecksEnabled() {
    return false;
  }

  @Override
  public final boolean backupEnabled() {
    return false;
  }

  @Override
  public final String getDatabaseName() {
    return "BLECare";
  }

  @Override
  public final int getDatabaseVersion() {
    // If this number is raised, any change to existing tables needs its own migrationMap entry for
    // the new version above.
    return 3;
  }

  @Override
  public final boolean isForeignKeysSupported() {
    return false;
  }

  @Override
  public final boolean isInMemory() {
    return false;
  }
}
