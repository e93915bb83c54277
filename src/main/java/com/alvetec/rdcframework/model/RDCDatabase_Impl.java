/*
 * Implements RDCDatabase on Room. It supplies the open helper that creates, drops, opens and
 * validates a four-table SQLite schema, the invalidation tracker over those tables, and lazily
 * built DAO objects. Deposit, keyed by member, is the parent of DepositItem and DepositHistory.
 * DepositImage hangs off DepositItem by (member, itemId), and each of the three links cascades on
 * delete. Foreign keys are switched on every time a connection opens, and those cascades depend on
 * it. onValidateSchema compares each table's actual layout with the expected one and reports the
 * first that differs.
 */
package com.alvetec.rdcframework.model;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.scan.ItemDao;
import scan.ItemDao_Impl;
import app.scan.SubmitQueueDao;
import scan.SubmitQueueDao_Impl;
import app.scan.PageStore;
import scan.PageStore_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class RDCDatabase_Impl extends RDCDatabase {
    /**
     * Each DAO field is volatile so a thread taking the unlocked fast path in its getter sees a
     * fully built object. All three getters lock on this.
     */
    private volatile ItemDao depositDao;

    private volatile PageStore depositImageDao;

    private volatile SubmitQueueDao depositItemDao;

    @Override
    public ItemDao getDepositDao() {
        // Double-checked locking. The unlocked test serves repeat calls cheaply, and the second
        // test inside the lock stops two threads that both saw null from building two instances.
        if ( depositDao!= null) {
            return depositDao;
        }
        synchronized (this) {
            if ( depositDao== null) {
                 depositDao= new ItemDao_Impl(this);
            }
            return  depositDao;
        }
    }

    @Override
    public SubmitQueueDao getDepositItemDao() {
        if ( depositItemDao!= null) {
            return depositItemDao;
        }
        synchronized (this) {
            if ( depositItemDao== null) {
                 depositItemDao= new SubmitQueueDao_Impl(this);
            }
            return  depositItemDao;
        }
    }

    @Override
    public PageStore getDepositImageDao() {
        if ( depositImageDao!= null) {
            return depositImageDao;
        }
        synchronized (this) {
            if ( depositImageDao== null) {
                 depositImageDao= new PageStore_Impl(this);
            }
            return  depositImageDao;
        }
    }

    @Override
    public void clearAllTables() {
        // Room refuses this call on the main thread. The deletes below run inside one transaction
        // on the writable database.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Foreign-key checks are deferred to commit, so no delete in this sequence fails
            // midway. Children go first: images, items, history, then Deposit.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            _db.execSQL("DELETE FROM `DepositImage`");
            _db.execSQL("DELETE FROM `DepositItem`");
            _db.execSQL("DELETE FROM `DepositHistory`");
            _db.execSQL("DELETE FROM `Deposit`");
            super.setTransactionSuccessful();
        } finally {
            // If setTransactionSuccessful was not reached, for example because a DELETE threw,
            // endTransaction rolls back so no table is left partly cleared.
            super.endTransaction();
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because the schema has no shadow tables and no views. Only the four
        // named tables are tracked for change notifications.
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables,  "Deposit",  "DepositItem",  "DepositImage",  "DepositHistory");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // RoomOpenHelper.Delegate takes the schema version as its constructor argument. The two
        // strings after the delegate are checked by RoomOpenHelper against the value kept in
        // room_master_table.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(20200826) {
            
            @Override
            public void createAllTables( SupportSQLiteDatabase database) {
                // One row per member, since member alone is the primary key; depositId is an
                // ordinary column here.
                database.execSQL("CREATE TABLE IF NOT EXISTS `Deposit` (`member` TEXT NOT NULL, `depositId` INTEGER NOT NULL, `memo` TEXT, `notes` TEXT, PRIMARY KEY(`member`))");
                // Items are keyed by (member, itemId), and deleting the member's Deposit row
                // cascades to them.
                database.execSQL("CREATE TABLE IF NOT EXISTS `DepositItem` (`member` TEXT NOT NULL, `itemId` INTEGER NOT NULL, `amount` REAL NOT NULL, `amountCAR` REAL NOT NULL, `frontHash` TEXT, `backHash` TEXT, `widthFront` INTEGER NOT NULL, `heightFront` INTEGER NOT NULL, `widthBack` INTEGER NOT NULL, `heightBack` INTEGER NOT NULL, `resultsFront` TEXT, `resultsBack` TEXT, PRIMARY KEY(`member`, `itemId`), FOREIGN KEY(`member`) REFERENCES `Deposit`(`member`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // Images share the item's key and cascade from it. Deleting Deposit row 'm'
                // removes its DepositItem rows, which in turn remove their DepositImage rows, and
                // also removes the DepositHistory rows for 'm'.
                database.execSQL("CREATE TABLE IF NOT EXISTS `DepositImage` (`member` TEXT NOT NULL, `itemId` INTEGER NOT NULL, `imageFront` BLOB, `imageFrontColor` BLOB, `imageBack` BLOB, `imageBackColor` BLOB, PRIMARY KEY(`member`, `itemId`), FOREIGN KEY(`member`, `itemId`) REFERENCES `DepositItem`(`member`, `itemId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                database.execSQL("CREATE TABLE IF NOT EXISTS `DepositHistory` (`member` TEXT NOT NULL, `depositId` INTEGER NOT NULL, `depositStatus` TEXT, `accountNumber` TEXT, `releaseTimestamp` TEXT, `adminReleaseTimestamp` TEXT, `items` INTEGER NOT NULL, `amount` REAL NOT NULL, `memo` TEXT, `notes` TEXT, PRIMARY KEY(`member`, `depositId`), FOREIGN KEY(`member`) REFERENCES `Deposit`(`member`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // Stores the identity string that RoomOpenHelper compares on later opens, so a
                // database created by a different schema is detected.
                database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '948e3e8ada8b360f83b947cd07151a46')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase database) {
                database.execSQL("DROP TABLE IF EXISTS `Deposit`");
                database.execSQL("DROP TABLE IF EXISTS `DepositItem`");
                database.execSQL("DROP TABLE IF EXISTS `DepositImage`");
                database.execSQL("DROP TABLE IF EXISTS `DepositHistory`");
                // Registered callbacks hear of the destructive reset only after all four tables
                // are gone.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(database);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase database) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(database);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase database) {
                mDatabase = database;
                // SQLite leaves foreign keys off on each new connection, so this runs on every
                // open. Without it the ON DELETE CASCADE rules above would do nothing.
                database.execSQL("PRAGMA foreign_keys = ON");
                // Sets up change tracking on this connection for the tables named in
                // createInvalidationTracker.
                internalInitInvalidationTracker(database);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(database);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase database) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase database) {
                // Runs before any migration step touches the tables.
                DBUtil.dropFtsSyncTriggers(database);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase database) {
                // Column arguments are name, SQL type, not-null flag, primary-key position (0 for
                // none, else its 1-based place in the key), default value, then an origin flag.
                final HashMap<String, TableInfo.Column> _columnsDeposit = new HashMap<String, TableInfo.Column>(4);
                _columnsDeposit.put("member", new TableInfo.Column("member", "TEXT", true, 1, null, 1));
                _columnsDeposit.put("depositId", new TableInfo.Column("depositId", "INTEGER", true, 0, null, 1));
                _columnsDeposit.put("memo", new TableInfo.Column("memo", "TEXT", false, 0, null, 1));
                _columnsDeposit.put("notes", new TableInfo.Column("notes", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDeposit = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDeposit = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDeposit = new TableInfo("Deposit", _columnsDeposit, _foreignKeysDeposit, _indicesDeposit);
                final TableInfo _existingDeposit = TableInfo.read(database, "Deposit");
                // The first table whose layout read from the database differs from the expected
                // one stops validation. Its message prints both layouts for comparison.
                if (! _infoDeposit.equals(_existingDeposit)) {
                    return new RoomOpenHelper.ValidationResult(false, "Deposit(com.alvetec.rdcframework.model.DepositBase).\n"
                            + " Expected:\n" + _infoDeposit + "\n"
                            + " Found:\n" + _existingDeposit);
                }
                final HashMap<String, TableInfo.Column> _columnsDepositItem = new HashMap<String, TableInfo.Column>(12);
                _columnsDepositItem.put("member", new TableInfo.Column("member", "TEXT", true, 1, null, 1));
                // Position 2 after member's 1 matches PRIMARY KEY(`member`, `itemId`); a key
                // declared in the other order would fail this check.
                _columnsDepositItem.put("itemId", new TableInfo.Column("itemId", "INTEGER", true, 2, null, 1));
                _columnsDepositItem.put("amount", new TableInfo.Column("amount", "REAL", true, 0, null, 1));
                _columnsDepositItem.put("amountCAR", new TableInfo.Column("amountCAR", "REAL", true, 0, null, 1));
                _columnsDepositItem.put("frontHash", new TableInfo.Column("frontHash", "TEXT", false, 0, null, 1));
                _columnsDepositItem.put("backHash", new TableInfo.Column("backHash", "TEXT", false, 0, null, 1));
                _columnsDepositItem.put("widthFront", new TableInfo.Column("widthFront", "INTEGER", true, 0, null, 1));
                _columnsDepositItem.put("heightFront", new TableInfo.Column("heightFront", "INTEGER", true, 0, null, 1));
                _columnsDepositItem.put("widthBack", new TableInfo.Column("widthBack", "INTEGER", true, 0, null, 1));
                _columnsDepositItem.put("heightBack", new TableInfo.Column("heightBack", "INTEGER", true, 0, null, 1));
                _columnsDepositItem.put("resultsFront", new TableInfo.Column("resultsFront", "TEXT", false, 0, null, 1));
                _columnsDepositItem.put("resultsBack", new TableInfo.Column("resultsBack", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDepositItem = new HashSet<TableInfo.ForeignKey>(1);
                // ForeignKey arguments are referenced table, ON DELETE action, ON UPDATE action,
                // local columns and referenced columns. They must match the CREATE statement for
                // validation to pass.
                _foreignKeysDepositItem.add(new TableInfo.ForeignKey("Deposit", "CASCADE", "NO ACTION", Arrays.asList("member"), Arrays.asList("member")));
                final HashSet<TableInfo.Index> _indicesDepositItem = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDepositItem = new TableInfo("DepositItem", _columnsDepositItem, _foreignKeysDepositItem, _indicesDepositItem);
                final TableInfo _existingDepositItem = TableInfo.read(database, "DepositItem");
                if (! _infoDepositItem.equals(_existingDepositItem)) {
                    return new RoomOpenHelper.ValidationResult(false, "DepositItem(com.alvetec.rdcframework.model.DepositItem).\n"
                            + " Expected:\n" + _infoDepositItem + "\n"
                            + " Found:\n" + _existingDepositItem);
                }
                final HashMap<String, TableInfo.Column> _columnsDepositImage = new HashMap<String, TableInfo.Column>(6);
                _columnsDepositImage.put("member", new TableInfo.Column("member", "TEXT", true, 1, null, 1));
                _columnsDepositImage.put("itemId", new TableInfo.Column("itemId", "INTEGER", true, 2, null, 1));
                _columnsDepositImage.put("imageFront", new TableInfo.Column("imageFront", "BLOB", false, 0, null, 1));
                _columnsDepositImage.put("imageFrontColor", new TableInfo.Column("imageFrontColor", "BLOB", false, 0, null, 1));
                _columnsDepositImage.put("imageBack", new TableInfo.Column("imageBack", "BLOB", false, 0, null, 1));
                _columnsDepositImage.put("imageBackColor", new TableInfo.Column("imageBackColor", "BLOB", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDepositImage = new HashSet<TableInfo.ForeignKey>(1);
                // A two-column key. Both lists keep the same order, so member maps to member and
                // itemId to itemId.
                _foreignKeysDepositImage.add(new TableInfo.ForeignKey("DepositItem", "CASCADE", "NO ACTION", Arrays.asList("member", "itemId"), Arrays.asList("member", "itemId")));
                final HashSet<TableInfo.Index> _indicesDepositImage = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDepositImage = new TableInfo("DepositImage", _columnsDepositImage, _foreignKeysDepositImage, _indicesDepositImage);
                final TableInfo _existingDepositImage = TableInfo.read(database, "DepositImage");
                if (! _infoDepositImage.equals(_existingDepositImage)) {
                    return new RoomOpenHelper.ValidationResult(false, "DepositImage(com.alvetec.rdcframework.model.DepositImage).\n"
                            + " Expected:\n" + _infoDepositImage + "\n"
                            + " Found:\n" + _existingDepositImage);
                }
                final HashMap<String, TableInfo.Column> _columnsDepositHistory = new HashMap<String, TableInfo.Column>(10);
                _columnsDepositHistory.put("member", new TableInfo.Column("member", "TEXT", true, 1, null, 1));
                // Unlike Deposit, history rows are keyed by (member, depositId), so one member can
                // hold many history rows.
                _columnsDepositHistory.put("depositId", new TableInfo.Column("depositId", "INTEGER", true, 2, null, 1));
                _columnsDepositHistory.put("depositStatus", new TableInfo.Column("depositStatus", "TEXT", false, 0, null, 1));
                _columnsDepositHistory.put("accountNumber", new TableInfo.Column("accountNumber", "TEXT", false, 0, null, 1));
                _columnsDepositHistory.put("releaseTimestamp", new TableInfo.Column("releaseTimestamp", "TEXT", false, 0, null, 1));
                _columnsDepositHistory.put("adminReleaseTimestamp", new TableInfo.Column("adminReleaseTimestamp", "TEXT", false, 0, null, 1));
                _columnsDepositHistory.put("items", new TableInfo.Column("items", "INTEGER", true, 0, null, 1));
                _columnsDepositHistory.put("amount", new TableInfo.Column("amount", "REAL", true, 0, null, 1));
                _columnsDepositHistory.put("memo", new TableInfo.Column("memo", "TEXT", false, 0, null, 1));
                _columnsDepositHistory.put("notes", new TableInfo.Column("notes", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDepositHistory = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysDepositHistory.add(new TableInfo.ForeignKey("Deposit", "CASCADE", "NO ACTION", Arrays.asList("member"), Arrays.asList("member")));
                final HashSet<TableInfo.Index> _indicesDepositHistory = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDepositHistory = new TableInfo("DepositHistory", _columnsDepositHistory, _foreignKeysDepositHistory, _indicesDepositHistory);
                final TableInfo _existingDepositHistory = TableInfo.read(database, "DepositHistory");
                if (! _infoDepositHistory.equals(_existingDepositHistory)) {
                    return new RoomOpenHelper.ValidationResult(false, "DepositHistory(com.alvetec.rdcframework.model.DepositHistory).\n"
                            + " Expected:\n" + _infoDepositHistory + "\n"
                            + " Found:\n" + _existingDepositHistory);
                }
                // Reached only when all four tables match their expected layouts.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "948e3e8ada8b360f83b947cd07151a46", "e2a528949de50d90d81d64d01ab3f5e2");
        // The helper takes the configured database name, which is "RDC" in RDCDatabase, and the
        // callback above handles create, open, migration hooks and validation.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public List getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        // No automatic migrations are declared, so version changes depend on what the builder in
        // RDCDatabase configures, there a destructive fallback.
        return new ArrayList<>();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // Empty because no automatic migration needs a spec class.
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<>();
        return _autoMigrationSpecsSet;
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Each DAO interface maps to the converter classes its implementation reports, so Room can
        // check that those converters were supplied.
        _typeConvertersMap.put(ItemDao.class, ItemDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(PageStore.class, PageStore_Impl.getRequiredConverters());
        _typeConvertersMap.put(SubmitQueueDao.class, SubmitQueueDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }
}
