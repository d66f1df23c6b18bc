package ru.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.p0;

import ru.zenrenix.taxophone.core.history.database.dao.HistoryAddressDao;
import ru.zenrenix.taxophone.core.news.database.dao.NewsDao;

public abstract class AppDatabase extends p0 {
    public abstract NewsDao newsDao();

    public abstract HistoryAddressDao historyAddressDao();

    /**
     * Name stays nullable with no default, matching the Name TEXT column that the version-3 schema
     * creates and checks.
     */
    public static final androidx.room.x0.a MIGRATION_1_2 = new androidx.room.x0.a(1, 2) {
        @Override
        public void a(androidx.sqlite.db.b database) {
            // Добавляем колонку имени
            database.o("ALTER TABLE HistoryAddresses ADD COLUMN Name TEXT;");
        }
    };

    /**
     * IsAction needs DEFAULT 0 because SQLite rejects adding a NOT NULL column without a default
     * to a table that already exists.
     */
    public static final androidx.room.x0.a MIGRATION_2_3 = new androidx.room.x0.a(2, 3) {
        @Override
        public void a(androidx.sqlite.db.b database) {
            // Добавляем новые колонки
            database.o("ALTER TABLE News ADD COLUMN IsAction INTEGER NOT NULL DEFAULT 0;");
            database.o("ALTER TABLE News ADD COLUMN PictureUrl TEXT DEFAULT NULL;");
            database.o("ALTER TABLE News ADD COLUMN ValidDate INTEGER DEFAULT NULL;");
        }
    };
}
