/*
 * Supplies the concrete database behind AppDatabase: it lazily creates one instance of each DAO,
 * wipes all data on request, and builds the open helper that creates, checks and opens the schema.
 * createOpenHelper wires a RoomOpenHelper delegate into a SupportSQLiteOpenHelper. On a fresh
 * file, createAllTables builds version 3 directly; on an older file, the migrations run first and
 * validateMigration then compares both tables with the expected layout. onOpen stores the open
 * handle and initializes the invalidation tracker, which watches the same two tables that
 * clearAllTables empties and dropAllTables removes.
 */
package ru.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import ru.zenrenix.taxophone.core.history.database.dao.HistoryAddressDao;
import ru.zenrenix.taxophone.core.history.database.dao.HistoryAddressDaoImpl;
import ru.zenrenix.taxophone.news.db.NewsDao;
import ru.zenrenix.taxophone.news.db.NewsDaoImpl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
    // Each DAO field is volatile so that the unsynchronized null check in its getter sees a fully
    // built instance; each DAO is built once per database object.
    private volatile HistoryAddressDao historyAddressDaoInstance;

    private volatile NewsDao newsDaoInstance;

    @Override
    public NewsDao newsDao() {
        // Double-checked locking: once the DAO exists, the fast path skips the lock. The second
        // check inside the lock stops two threads that both saw null from building two NewsDaoImpl
        // objects. Both getters lock on this, so they also exclude each other.
        if (newsDaoInstance != null) {
            return newsDaoInstance;
        } else {
            synchronized (this) {
                if (newsDaoInstance == null) {
                    newsDaoInstance = new NewsDaoImpl(this);
                }
                return newsDaoInstance;
            }
        }
    }

    @Override
    public HistoryAddressDao historyAddressDao() {
        // Same pattern as newsDao, guarding historyAddressDaoInstance.
        if (historyAddressDaoInstance != null) {
            return historyAddressDaoInstance;
        } else {
            synchronized (this) {
                if (historyAddressDaoInstance == null) {
                    historyAddressDaoInstance = new HistoryAddressDaoImpl(this);
                }
                return historyAddressDaoInstance;
            }
        }
    }

    @Override
    public void clearAllTables() {
        // Checks that the caller is off the main thread, since the deletes, checkpoint and VACUUM
        // below block on disk.
        super.assertNotMainThread();
        final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both DELETEs share one transaction, so either both tables are emptied or, on
            // failure, neither is; no foreign keys link them, so their order does not matter.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `News`");
            _db.execSQL("DELETE FROM `HistoryAddresses`");
            super.setTransactionSuccessful();
        } finally {
            // Runs even when a DELETE throws: the transaction is closed first, then a full WAL
            // checkpoint writes the log back into the main file.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot VACUUM inside a transaction, so when the caller still has an outer
            // transaction open, the freed space is not reclaimed here.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Lists both tables created in createOpenHelper; keep this in step when a table is added or renamed.
        return new InvalidationTracker(this, "News", "HistoryAddresses");
    }

    @Override
    protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 3 matches the target of MIGRATION_2_3; raising it means adding a migration and
        // updating createAllTables and validateMigration together.
        final RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
                    @Override
                    public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase db) {
                        // Creates the final schema directly, including the columns the migrations
                        // add. Every column, type and NOT NULL here must match the checks in validateMigration.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `News` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `ItemId` INTEGER, `Header` TEXT, `Body` TEXT, `CreateTime` INTEGER, `ValidDate` INTEGER, `WasRead` INTEGER NOT NULL, `VtmKey` TEXT, `IsAction` INTEGER NOT NULL, `PictureUrl` TEXT)");
                        db.execSQL("CREATE TABLE IF NOT EXISTS `HistoryAddresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `Title` TEXT, `Subtitle` TEXT, `Entrance` TEXT, `Lat` REAL NOT NULL, `Lon` REAL NOT NULL, `ObtainedFrom` TEXT, `Count` INTEGER NOT NULL, `LastTripDate` INTEGER, `Hash` TEXT, `Name` TEXT)");
                        // Unique on Hash, so a second row with the same non-null Hash is rejected;
                        // SQLite still allows many rows whose Hash is NULL.
                        db.execSQL("CREATE UNIQUE INDEX `index_HistoryAddresses_Hash` ON `HistoryAddresses` (`Hash`)");
                        // The identity hash stored here must be the same string as the first hash
                        // passed to RoomOpenHelper below, which compares it with the stored value
                        // when the database opens.
                        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"467faba502dadbfa099b45f95acc3704\")");
                    }

                    @Override
                    public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase db) {
                        // Drops only the two data tables; SQLite removes the Hash index together
                        // with its table, and room_master_table is left in place.
                        db.execSQL("DROP TABLE IF EXISTS `News`");
                        db.execSQL("DROP TABLE IF EXISTS `HistoryAddresses`");
                    }

            @Override
                    protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase db) {
                        // mCallbacks may be null; listeners run in list order with the new handle.
                        if (AppDatabase_Impl.this.mCallbacks != null) {
                            final int size = AppDatabase_Impl.this.mCallbacks.size();
                            for (int i = 0; i < size; i++) {
                                AppDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                             }
                         }
                    }

                         @Override
                    public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase db) {
                        // Order matters: the handle is stored first, then internalInitInvalidationTracker runs, then listeners
                        // get onOpen with the same handle.
                        AppDatabase_Impl.this.mDatabase = db;
                        AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                        if (AppDatabase_Impl.this.mCallbacks != null) {
                            final int size = AppDatabase_Impl.this.mCallbacks.size();
                            for (int i = 0; i < size; i++) {
                                AppDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                            }
                        }
                     }

             @Override
                    protected void validateMigration(androidx.sqlite.db.SupportSQLiteDatabase db) {
                        // The third Column argument is NOT NULL and the fourth is the primary-key
                        // position, so only id has position 1, and only WasRead and IsAction are
                        // non-null.
                        final HashMap<String, TableInfo.Column> _columnsNews
                                = new HashMap<>(10);
                        _columnsNews.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
                        _columnsNews.put("ItemId", new TableInfo.Column("ItemId", "INTEGER", false, 0));
                        _columnsNews.put("Header", new TableInfo.Column("Header", "TEXT", false, 0));
                        _columnsNews.put("Body", new TableInfo.Column("Body", "TEXT", false, 0));
                        _columnsNews.put("CreateTime", new TableInfo.Column("CreateTime", "INTEGER", false, 0));
                        _columnsNews.put("ValidDate", new TableInfo.Column("ValidDate", "INTEGER", false, 0));
                        _columnsNews.put("WasRead", new TableInfo.Column("WasRead", "INTEGER", true, 0));
                        _columnsNews.put("VtmKey", new TableInfo.Column("VtmKey", "TEXT", false, 0));
                        _columnsNews.put("IsAction", new TableInfo.Column("IsAction", "INTEGER", true, 0));
                        _columnsNews.put("PictureUrl", new TableInfo.Column("PictureUrl", "TEXT", false, 0));

                        final HashSet<TableInfo.ForeignKey> _foreignKeysNews = new HashSet<>(0);

                        final HashSet<TableInfo.Index> _indicesNews = new HashSet<>(0);
                        final TableInfo _infoNews = new TableInfo("News", _columnsNews, _foreignKeysNews, _indicesNews);
                        final TableInfo _existingNews = TableInfo.read(db, "News");
                        // TableInfo equality compares columns, foreign keys and indices. Any
                        // drift, such as IsAction added without NOT NULL, fails here with both
                        // layouts in the message before a DAO can use the table.
                        if (!_infoNews.equals(_existingNews)) {
                            throw new IllegalStateException("Migration didn't properly handle News(ru.zenrenix.taxophone.provider.news_provider.models.NewsItem).\n"
                                    + " Expected:\n" + _infoNews + "\n"
                                    + " Found:\n" + _existingNews);
                        }

                        final HashMap<String, TableInfo.Column> _columnsHistoryAddresses
                                = new HashMap<>(11);
                        _columnsHistoryAddresses.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
                        _columnsHistoryAddresses.put("Title", new TableInfo.Column("Title", "TEXT", false, 0));
                        _columnsHistoryAddresses.put("Subtitle", new TableInfo.Column("Subtitle", "TEXT", false, 0));
                        _columnsHistoryAddresses.put("Entrance", new TableInfo.Column("Entrance", "TEXT", false, 0));
                        // Lat, Lon and Count are the only non-null HistoryAddresses columns
                        // besides none; Name, added by MIGRATION_1_2, stays nullable.
                        _columnsHistoryAddresses.put("Lat", new TableInfo.Column("Lat", "REAL", true, 0));
                        _columnsHistoryAddresses.put("Lon", new TableInfo.Column("Lon", "REAL", true, 0));
                        _columnsHistoryAddresses.put("ObtainedFrom", new TableInfo.Column("ObtainedFrom", "TEXT", false, 0));
                        _columnsHistoryAddresses.put("Count", new TableInfo.Column("Count", "INTEGER", true, 0));
                        _columnsHistoryAddresses.put("LastTripDate", new TableInfo.Column("LastTripDate", "INTEGER", false, 0));
                        _columnsHistoryAddresses.put("Hash", new TableInfo.Column("Hash", "TEXT", false, 0));
                        _columnsHistoryAddresses.put("Name", new TableInfo.Column("Name", "TEXT", false, 0));

                        final HashSet<TableInfo.ForeignKey> _foreignKeysHistoryAddresses = new HashSet<>(0);

                        final HashSet<TableInfo.Index> _indicesHistoryAddresses = new HashSet<>(1);
                        // Must stay unique and on Hash alone, matching the index created in createAllTables.
                        _indicesHistoryAddresses.add(new TableInfo.Index("index_HistoryAddresses_Hash", true, Arrays.asList("Hash")));
                        final TableInfo _infoHistoryAddresses = new TableInfo("HistoryAddresses", _columnsHistoryAddresses, _foreignKeysHistoryAddresses, _indicesHistoryAddresses);
                        final TableInfo _existingHistoryAddresses = TableInfo.read(db, "HistoryAddresses");

                        // Checked after News, so a News mismatch is reported first and
                        // HistoryAddresses is then not examined.
                        if (!_infoHistoryAddresses.equals(_existingHistoryAddresses)) {
                            throw new IllegalStateException("Migration didn't properly handle HistoryAddresses(ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress).\n"
                                    + " Expected:\n" + _infoHistoryAddresses + "\n"
                                    + " Found:\n" + _existingHistoryAddresses);
                    }
                }
            }, "467faba502dadbfa099b45f95acc3704", "5fed8f80077bb24b02f8e37835c3bc6c");
        // The RoomOpenHelper becomes the callback of the SQLite helper, so create, upgrade and
        // open events reach the delegate above; the file name and the helper factory come from the
        // configuration.
        final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.Builder builder = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name).callback(openHelper);
        final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration sqliteConfig = builder.build();
        return configuration.sqliteOpenHelperFactory.create(sqliteConfig);
    }
}
