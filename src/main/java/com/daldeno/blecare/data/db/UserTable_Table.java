/*
 * Maps UserTable objects to and from the SQLite table `UserTable` for DBFlow, with one Property
 * per column and userId as the only key. The same 19-column order runs through
 * ALL_COLUMN_PROPERTIES, the INSERT and UPDATE SQL strings, the bind methods and loadFromCursor.
 * DBFlow takes the SQL strings from the get*Query methods and then fills their placeholders
 * through the matching bind* method. getPrimaryConditionClause, exists and the update and delete
 * WHERE all match a row by userId alone.
 */
package com.daldeno.blecare.data.db;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/**
 * DBFlow model adapter for {@link UserTable}, keyed by {@code userId}.
 */
public final class UserTable_Table extends ModelAdapter<UserTable> {

    /**
     * Each Property names one column for typed query conditions, such as userId.eq(...) in
     * getPrimaryConditionClause. Its name must equal the column string used in the SQL below.
     */
    public static final Property<String> token = new Property<String>(UserTable.class, "token");

    public static final Property<String> userId = new Property<String>(UserTable.class, "userId");

    public static final Property<String> user = new Property<String>(UserTable.class, "user");

    public static final Property<String> name = new Property<String>(UserTable.class, "name");

    public static final Property<Integer> sex = new Property<Integer>(UserTable.class, "sex");

    public static final Property<String> bornDate = new Property<String>(UserTable.class, "bornDate");

    public static final Property<String> imageUrl = new Property<String>(UserTable.class, "imageUrl");

    public static final Property<String> rfidId = new Property<String>(UserTable.class, "rfidId");

    public static final Property<String> mac = new Property<String>(UserTable.class, "mac");

    public static final Property<String> handwar = new Property<String>(UserTable.class, "handwar");

    public static final Property<String> softwar = new Property<String>(UserTable.class, "softwar");

    public static final Property<String> height = new Property<String>(UserTable.class, "height");

    public static final Property<String> weight = new Property<String>(UserTable.class, "weight");

    public static final Property<String> age = new Property<String>(UserTable.class, "age");

    public static final Property<String> StudentID = new Property<String>(UserTable.class, "StudentID");

    public static final Property<String> StudentName = new Property<String>(UserTable.class, "StudentName");

    public static final Property<String> js_version = new Property<String>(UserTable.class, "js_version");

    public static final Property<String> app_version = new Property<String>(UserTable.class, "app_version");

    public static final Property<String> android_version = new Property<String>(UserTable.class, "android_version");

    /**
     * The order matches the column list of getCompiledStatementQuery and the bind indices 1 to 19.
     * Adding a column therefore means editing this array, every bind method, loadFromCursor,
     * getProperty and all three SQL strings together.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{token, userId, user, name, sex, bornDate, imageUrl, rfidId, mac, handwar, softwar, height, weight, age, StudentID, StudentName, js_version, app_version, android_version};

    public UserTable_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<UserTable> getModelClass() {
        return UserTable.class;
    }

    @Override
    public final String getTableName() {
        // The name is backtick-quoted, the same way as in the SQL strings below.
        return "`UserTable`";
    }

    @Override
    public final UserTable newInstance() {
        return new UserTable();
    }

    @Override
    public final Property getProperty(String columnName) {
        // The name is quoted with backticks first when needed, so "token" and "`token`" select the
        // same property. Any name not in this table throws instead of returning null.
        switch (QueryBuilder.quoteIfNeeded(columnName)) {
            case "`token`":
                return token;
            case "`userId`":
                return userId;
            case "`user`":
                return user;
            case "`name`":
                return name;
            case "`sex`":
                return sex;
            case "`bornDate`":
                return bornDate;
            case "`imageUrl`":
                return imageUrl;
            case "`rfidId`":
                return rfidId;
            case "`mac`":
                return mac;
            case "`handwar`":
                return handwar;
            case "`softwar`":
                return softwar;
            case "`height`":
                return height;
            case "`weight`":
                return weight;
            case "`age`":
                return age;
            case "`StudentID`":
                return StudentID;
            case "`StudentName`":
                return StudentName;
            case "`js_version`":
                return js_version;
            case "`app_version`":
                return app_version;
            case "`android_version`":
                return android_version;
            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    @Override
    public final void bindToInsertValues(ContentValues values, UserTable model) {
        // The keys carry the same backticks as the SQL strings. sex is put as an Integer through
        // autoboxing, and null strings are stored as SQL NULL.
        values.put("`token`", model.token);
        values.put("`userId`", model.userId);
        values.put("`user`", model.user);
        values.put("`name`", model.name);
        values.put("`sex`", model.sex);
        values.put("`bornDate`", model.bornDate);
        values.put("`imageUrl`", model.imageUrl);
        values.put("`rfidId`", model.rfidId);
        values.put("`mac`", model.mac);
        values.put("`handwar`", model.handwar);
        values.put("`softwar`", model.softwar);
        values.put("`height`", model.height);
        values.put("`weight`", model.weight);
        values.put("`age`", model.age);
        values.put("`StudentID`", model.StudentID);
        values.put("`StudentName`", model.StudentName);
        values.put("`js_version`", model.js_version);
        values.put("`app_version`", model.app_version);
        values.put("`android_version`", model.android_version);
    }


    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, UserTable model, int start) {

        // start shifts every index, so DBFlow can place these values after other parameters. With
        // start 0, token goes to placeholder 1 and android_version to 19, which matches the VALUES
        // list of getCompiledStatementQuery.
        statement.bindStringOrNull(1 + start, model.token);
        statement.bindStringOrNull(2 + start, model.userId);
        statement.bindStringOrNull(3 + start, model.user);
        statement.bindStringOrNull(4 + start, model.name);
        // sex is widened from int to long for SQLite's INTEGER binding; a negative value keeps its
        // sign.
        statement.bindLong(5 + start, model.sex);
        statement.bindStringOrNull(6 + start, model.bornDate);
        statement.bindStringOrNull(7 + start, model.imageUrl);
        statement.bindStringOrNull(8 + start, model.rfidId);
        statement.bindStringOrNull(9 + start, model.mac);
        statement.bindStringOrNull(10 + start, model.handwar);
        statement.bindStringOrNull(11 + start, model.softwar);
        statement.bindStringOrNull(12 + start, model.height);
        statement.bindStringOrNull(13 + start, model.weight);
        statement.bindStringOrNull(14 + start, model.age);
        statement.bindStringOrNull(15 + start, model.StudentID);
        statement.bindStringOrNull(16 + start, model.StudentName);
        statement.bindStringOrNull(17 + start, model.js_version);
        statement.bindStringOrNull(18 + start, model.app_version);
        statement.bindStringOrNull(19 + start, model.android_version);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, UserTable model) {

        // Placeholders 1 to 19 follow the SET list of getUpdateStatementQuery in order. The SET
        // value at 2 and the WHERE value at 20 both come from model.userId, so an update rewrites
        // only the row whose key already equals the model's current userId. If updateInfo has
        // changed userId, the update targets the row of the new id, if there is one, and the old
        // row stays untouched.
        statement.bindStringOrNull(1, model.token);
        statement.bindStringOrNull(2, model.userId);
        statement.bindStringOrNull(3, model.user);
        statement.bindStringOrNull(4, model.name);
        statement.bindLong(5, model.sex);
        statement.bindStringOrNull(6, model.bornDate);
        statement.bindStringOrNull(7, model.imageUrl);
        statement.bindStringOrNull(8, model.rfidId);
        statement.bindStringOrNull(9, model.mac);
        statement.bindStringOrNull(10, model.handwar);
        statement.bindStringOrNull(11, model.softwar);
        statement.bindStringOrNull(12, model.height);
        statement.bindStringOrNull(13, model.weight);
        statement.bindStringOrNull(14, model.age);
        statement.bindStringOrNull(15, model.StudentID);
        statement.bindStringOrNull(16, model.StudentName);
        statement.bindStringOrNull(17, model.js_version);
        statement.bindStringOrNull(18, model.app_version);
        statement.bindStringOrNull(19, model.android_version);
        // WHERE `userId`=?
        statement.bindStringOrNull(20, model.userId);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, UserTable model) {
        // Fills the single placeholder of getDeleteStatementQuery. A userId that matches no row
        // deletes nothing and does not fail.
        statement.bindStringOrNull(1, model.userId);
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, UserTable model) {
        // Columns are looked up by name, so their order in the cursor does not matter. A missing
        // or NULL column yields the cursor's default: null for the strings and 0 for sex.
        model.token = cursor.getStringOrDefault("token");
        model.userId = cursor.getStringOrDefault("userId");
        model.user = cursor.getStringOrDefault("user");
        model.name = cursor.getStringOrDefault("name");
        model.sex = cursor.getIntOrDefault("sex");
        model.bornDate = cursor.getStringOrDefault("bornDate");
        model.imageUrl = cursor.getStringOrDefault("imageUrl");
        model.rfidId = cursor.getStringOrDefault("rfidId");
        model.mac = cursor.getStringOrDefault("mac");
        model.handwar = cursor.getStringOrDefault("handwar");
        model.softwar = cursor.getStringOrDefault("softwar");
        model.height = cursor.getStringOrDefault("height");
        model.weight = cursor.getStringOrDefault("weight");
        model.age = cursor.getStringOrDefault("age");
        model.StudentID = cursor.getStringOrDefault("StudentID");
        model.StudentName = cursor.getStringOrDefault("StudentName");
        model.js_version = cursor.getStringOrDefault("js_version");
        model.app_version = cursor.getStringOrDefault("app_version");
        model.android_version = cursor.getStringOrDefault("android_version");
    }

    @Override
    public final boolean exists(UserTable model, DatabaseWrapper wrapper) {
        // Builds a COUNT query restricted by the userId clause. hasData reports whether that count
        // is above zero, which lets a save choose between update and insert.
        return SQLite.selectCountOf()
                .from(UserTable.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(UserTable model) {
        // userId is the only condition, so two instances with equal userId address the same row
        // whatever their other fields hold.
        OperatorGroup clause = OperatorGroup.clause();

        clause.and(userId.eq(model.userId));
        return clause;
    }

    @Override
    public final String getCompiledStatementQuery() {
        // This is a plain INSERT with no conflict clause, so inserting a second row with an
        // existing userId makes SQLite reject it under the PRIMARY KEY instead of replacing the
        // stored row.
        return "INSERT INTO `UserTable`(`token`,`userId`,`user`,`name`,`sex`,`bornDate`,`imageUrl`,`rfidId`,`mac`,`handwar`,`softwar`,`height`,`weight`,`age`,`StudentID`,`StudentName`,`js_version`,`app_version`,`android_version`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS lets creation run on every start without error, but it never alters a
        // table that already exists, so changing columns here does not change an installed
        // database. Only sex is INTEGER; height, weight and age are TEXT, like their model fields.
        return "CREATE TABLE IF NOT EXISTS `UserTable`(`token` TEXT, `userId` TEXT, `user` TEXT, `name` TEXT, `sex` INTEGER, `bornDate` TEXT, `imageUrl` TEXT, `rfidId` TEXT, `mac` TEXT, `handwar` TEXT, `softwar` TEXT, `height` TEXT, `weight` TEXT, `age` TEXT, `StudentID` TEXT, `StudentName` TEXT, `js_version` TEXT, `app_version` TEXT, `android_version` TEXT, PRIMARY KEY(`userId`))";
    }

    @Override
    public final String getUpdateStatementQuery() {
        // The statement has twenty placeholders: nineteen SET values followed by the WHERE key,
        // all bound by bindToUpdateStatement in that order.
        return "UPDATE `UserTable` SET `token`=?,`userId`=?,`user`=?,`name`=?,`sex`=?,`bornDate`=?,`imageUrl`=?,`rfidId`=?,`mac`=?,`handwar`=?,`softwar`=?,`height`=?,`weight`=?,`age`=?,`StudentID`=?,`StudentName`=?,`js_version`=?,`app_version`=?,`android_version`=? WHERE `userId`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        // The key is the only condition, so a delete removes at most one row.
        return "DELETE FROM `UserTable` WHERE `userId`=?";
    }
}
