package ru.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.a0;
import androidx.room.h0;
import androidx.room.r0;
import androidx.room.y0.e_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import ru.zenrenix.taxophone.core.history.database.dao.HistoryAddressDao;
import ru.zenrenix.taxophone.core.history.database.dao.HistoryAddressDaoImpl;
import ru.zenrenix.taxophone.core.news.database.dao.NewsDao;
import ru.zenrenix.taxophone.core.news.database.dao.NewsDaoImpl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
    // Each DAO is created once per database on first request. Volatile lets the unlocked read see
    // a fully built instance, and the locked recheck stops two threads from creating two.
    private volatile HistoryAddressDao historyAddressDaoInstance;

    private volatile NewsDao newsDaoInstance;

    @Override
    public NewsDao newsDao() {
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
    protected h0 e() {
        // Lists both tables created in f; keep this in step when a table is added or renamed.
        return new h0(this, "News", "HistoryAddresses");
    }

    @Override
    protected androidx.sqlite.db.c_2 f(a0 configuration) {
        // 3 must equal the last migration target in AppDatabase, MIGRATION_2_3.
        final r0 openHelper = new r0(configuration, new r0.a(3) {
                    @Override
                    public void a(androidx.sqlite.db.b db) {
                        // Creates the final schema directly, including the columns the migrations
                        // add. Every column, type and NOT NULL here must match the checks in h.
                        db.o("CREATE TABLE IF NOT EXISTS `News` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `ItemId` INTEGER, `Header` TEXT, `Body` TEXT, `CreateTime` INTEGER, `ValidDate` INTEGER, `WasRead` INTEGER NOT NULL, `VtmKey` TEXT, `IsAction` INTEGER NOT NULL, `PictureUrl` TEXT)");
                        db.o("CREATE TABLE IF NOT EXISTS `HistoryAddresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `Title` TEXT, `Subtitle` TEXT, `Entrance` TEXT, `Lat` REAL NOT NULL, `Lon` REAL NOT NULL, `ObtainedFrom` TEXT, `Count` INTEGER NOT NULL, `LastTripDate` INTEGER, `Hash` TEXT, `Name` TEXT)");
                        // Hash is unique, so a second row with the same non-null Hash is rejected,
                        // while SQLite still allows many NULL hashes.
                        db.o("CREATE UNIQUE INDEX `index_HistoryAddresses_Hash` ON `HistoryAddresses` (`Hash`)");
                        db.o("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                        // This hash must equal the first string passed after this callback.
                        db.o("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"467faba502dadbfa099b45f95acc3704\")");
                    }

                    @Override
                    public void b(androidx.sqlite.db.b db) {
                        // Drops both tables, losing all stored news and address history.
                        db.o("DROP TABLE IF EXISTS `News`");
                        db.o("DROP TABLE IF EXISTS `HistoryAddresses`");
                    }

            @Override
                    protected void c(androidx.sqlite.db.b db) {
                        // g may be null; listeners run in list order with the new handle.
                        if (AppDatabase_Impl.this.g != null) {
                            final int size = AppDatabase_Impl.this.g.size();
                            for (int i = 0; i < size; i++) {
                                AppDatabase_Impl.this.g.get(i).a(db);
                             }
                         }
                    }

                         @Override
                    public void d(androidx.sqlite.db.b db) {
                        // Order matters: the handle is stored first, then p runs, then listeners
                        // get b with the same handle.
                        AppDatabase_Impl.this.a_4 = db;
                        AppDatabase_Impl.this.p(db);
                        if (AppDatabase_Impl.this.g != null) {
                            final int size = AppDatabase_Impl.this.g.size();
                            for (int i = 0; i < size; i++) {
                                AppDatabase_Impl.this.g.get(i).b(db);
                            }
                        }
                     }

             @Override
                    protected void h(androidx.sqlite.db.b db) {
                        // Capacity 10 matches the ten News columns. The third argument mirrors NOT
                        // NULL in the CREATE statement and is true only for WasRead and IsAction.
                        final HashMap<String, e_2.a> _columnsNews
                                = new HashMap<>(10);
                        _columnsNews.put("id", new e_2.a("id", "INTEGER", false, 1));
                        _columnsNews.put("ItemId", new e_2.a("ItemId", "INTEGER", false, 0));
                        _columnsNews.put("Header", new e_2.a("Header", "TEXT", false, 0));
                        _columnsNews.put("Body", new e_2.a("Body", "TEXT", false, 0));
                        _columnsNews.put("CreateTime", new e_2.a("CreateTime", "INTEGER", false, 0));
                        _columnsNews.put("ValidDate", new e_2.a("ValidDate", "INTEGER", false, 0));
                        _columnsNews.put("WasRead", new e_2.a("WasRead", "INTEGER", true, 0));
                        _columnsNews.put("VtmKey", new e_2.a("VtmKey", "TEXT", false, 0));
                        _columnsNews.put("IsAction", new e_2.a("IsAction", "INTEGER", true, 0));
                        _columnsNews.put("PictureUrl", new e_2.a("PictureUrl", "TEXT", false, 0));

                        final HashSet<e_2.b> _foreignKeysNews = new HashSet<>(0);

                        final HashSet<e_2.d_2> _indicesNews = new HashSet<>(0);
                        final e_2 _infoNews = new e_2("News", _columnsNews, _foreignKeysNews, _indicesNews);
                        // Reads the table as it exists on disk. Unless it equals the expected
                        // description, opening throws and names both, so a migrated column with
                        // the wrong type or nullability fails here.
                        final e_2 _existingNews = e_2.a(db, "News");
                        if (!_infoNews.equals(_existingNews)) {
                            throw new IllegalStateException("Migration didn't properly handle News(ru.zenrenix.taxophone.provider.news_provider.models.NewsItem).\n"
                                    + " Expected:\n" + _infoNews + "\n"
                                    + " Found:\n" + _existingNews);
                        }

                        final HashMap<String, e_2.a> _columnsHistoryAddresses
                                = new HashMap<>(11);
                        _columnsHistoryAddresses.put("id", new e_2.a("id", "INTEGER", false, 1));
                        _columnsHistoryAddresses.put("Title", new e_2.a("Title", "TEXT", false, 0));
                        _columnsHistoryAddresses.put("Subtitle", new e_2.a("Subtitle", "TEXT", false, 0));
                        _columnsHistoryAddresses.put("Entrance", new e_2.a("Entrance", "TEXT", false, 0));
                        _columnsHistoryAddresses.put("Lat", new e_2.a("Lat", "REAL", true, 0));
                        _columnsHistoryAddresses.put("Lon", new e_2.a("Lon", "REAL", true, 0));
                        _columnsHistoryAddresses.put("ObtainedFrom", new e_2.a("ObtainedFrom", "TEXT", false, 0));
                        _columnsHistoryAddresses.put("Count", new e_2.a("Count", "INTEGER", true, 0));
                        _columnsHistoryAddresses.put("LastTripDate", new e_2.a("LastTripDate", "INTEGER", false, 0));
                        _columnsHistoryAddresses.put("Hash", new e_2.a("Hash", "TEXT", false, 0));
                        _columnsHistoryAddresses.put("Name", new e_2.a("Name", "TEXT", false, 0));

                        final HashSet<e_2.b> _foreignKeysHistoryAddresses = new HashSet<>(0);

                        final HashSet<e_2.d_2> _indicesHistoryAddresses = new HashSet<>(1);
                        // Must stay unique and on Hash alone, matching the index created in a.
                        _indicesHistoryAddresses.add(new e_2.d_2("index_HistoryAddresses_Hash", true, Arrays.asList("Hash")));
                        final e_2 _infoHistoryAddresses = new e_2("HistoryAddresses", _columnsHistoryAddresses, _foreignKeysHistoryAddresses, _indicesHistoryAddresses);
                        final e_2 _existingHistoryAddresses = e_2.a(db, "HistoryAddresses");

                        if (!_infoHistoryAddresses.equals(_existingHistoryAddresses)) {
                            throw new IllegalStateException("Migration didn't properly handle HistoryAddresses(ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress).\n"
                                    + " Expected:\n" + _infoHistoryAddresses + "\n"
                                    + " Found:\n" + _existingHistoryAddresses);
                    }
                }
            }, "467faba502dadbfa099b45f95acc3704", "5fed8f80077bb24b02f8e37835c3bc6c");
        final androidx.sqlite.db.c_2.b.a builder = androidx.sqlite.db.c_2.b.a(configuration.b);
        builder.c(configuration.c).b(openHelper);
        final androidx.sqlite.db.c_2.b sqliteConfig = builder.a();
        return configuration.a.a(sqliteConfig);
    }
}
