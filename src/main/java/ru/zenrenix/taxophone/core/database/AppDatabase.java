/*
 * Keeps the Room database of the database_provider package in a lazily made singleton, so all
 * callers share one instance.
 */
package ru.zenrenix.taxophone.core.database;

import androidx.room.Room;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Holds the app's one Room database, opened on first use with the schema migrations.
 */
public class AppDatabase {
    private static AppDatabase instance;

    private final ru.zenrenix.taxophone.provider.database_provider.models.AppDatabase database;

    private AppDatabase() {
        // Built on the application context so it outlives any screen; the two migrations carry an
        // existing database from schema 1 to 2 to 3 without losing rows.
        database = Room.databaseBuilder(TaxophoneApplication.getApplication(),
                ru.zenrenix.taxophone.provider.database_provider.models.AppDatabase.class, "taxophone_database")
                .addMigrations(ru.zenrenix.taxophone.provider.database_provider.models.AppDatabase.MIGRATION_1_2,
                        ru.zenrenix.taxophone.provider.database_provider.models.AppDatabase.MIGRATION_2_3)
                .build();
    }

    /**
     * Synchronized so concurrent first calls build the database only once.
     */
    public static synchronized AppDatabase getInstance() {
        if (instance == null) {
            instance = new AppDatabase();
        }
        return instance;
    }

    public ru.zenrenix.taxophone.provider.database_provider.models.AppDatabase getDatabase() {
        return database;
    }
}
