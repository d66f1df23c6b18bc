/*
 * Declares the Room database base type that hands out the news and history-address DAOs. It also
 * holds the two schema migrations that bring an older database file up to version 3, step by step
 * from 1 to 2 and then 2 to 3.
 */
package ru.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.RoomDatabase;

import ru.zenrenix.taxophone.core.history.database.dao.HistoryAddressDao;
import ru.zenrenix.taxophone.news.db.NewsDao;

public abstract class AppDatabase extends RoomDatabase {
    public abstract NewsDao newsDao();

    public abstract HistoryAddressDao historyAddressDao();

    /**
     * Adds a nullable Name text column, so existing history rows read NULL there.
     */
    public static final androidx.room.migration.Migration MIGRATION_1_2 = new androidx.room.migration.Migration(1, 2) {
        @Override
        public void migrate(androidx.sqlite.db.SupportSQLiteDatabase database) {
            // Добавляем колонку имени
            database.execSQL("ALTER TABLE HistoryAddresses ADD COLUMN Name TEXT;");
        }
    };

    /**
     * IsAction needs DEFAULT 0 because SQLite rejects adding a NOT NULL column without a default,
     * so existing news rows read as 0; the other two columns stay nullable.
     */
    public static final androidx.room.migration.Migration MIGRATION_2_3 = new androidx.room.migration.Migration(2, 3) {
        @Override
        public void migrate(androidx.sqlite.db.SupportSQLiteDatabase database) {
            // Добавляем новые колонки
            database.execSQL("ALTER TABLE News ADD COLUMN IsAction INTEGER NOT NULL DEFAULT 0;");
            database.execSQL("ALTER TABLE News ADD COLUMN PictureUrl TEXT DEFAULT NULL;");
            database.execSQL("ALTER TABLE News ADD COLUMN ValidDate INTEGER DEFAULT NULL;");
        }
    };
}
