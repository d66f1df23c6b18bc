/*
 * Runs the Room queries behind HistoryAddressDao by hand: a reused insert-or-replace statement, a
 * shared delete statement, and one private query helper that every read goes through and that
 * turns cursor rows into HistoryRecord objects. Each write runs in its own transaction, and each
 * read returns a new list. Columns and fields pair as id, Title, Subtitle to detail, Entrance to
 * region, Lat, Lon, ObtainedFrom to comment, Count to usage count, LastTripDate to last used in
 * epoch milliseconds, Hash and Name. The insert binding and the cursor reading must keep that same
 * pairing.
 */
package ru.zenrenix.taxophone.core.history.database.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.core.database.history.entity.HistoryRecord;

/**
 * Maps HistoryRecord to and from the HistoryAddresses table (columns as AppDatabase_Impl creates
 * them). Values are always bound as parameters.
 */
public final class HistoryAddressDaoImpl extends HistoryAddressDao {

    private final RoomDatabase database;

    /**
     * Compiles the insert statement once and reuses it; insertAndReturnId gives back the row id of
     * the row written.
     */
    private final EntityInsertionAdapter<HistoryRecord> insertionAdapter;

    /**
     * One compiled delete statement shared between calls. It must be taken with acquire and handed
     * back with release, which delete does in its finally block.
     */
    private final SharedSQLiteStatement deletionAdapter;

    public HistoryAddressDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<HistoryRecord>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `HistoryAddresses`(`id`,`Title`,`Subtitle`,`Entrance`,`Lat`,`Lon`,`ObtainedFrom`,`Count`,`LastTripDate`,`Hash`,`Name`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, HistoryRecord entity) {
                // A null id is bound as NULL, which leaves the id to the database. Otherwise the
                // record's own id is written, and REPLACE overwrites any row that conflicts on a
                // key.
                if (entity.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, entity.getId());
                }
                // The placeholders are positional, so indexes 2 to 11 must follow the column list
                // in createQuery. Adding a column means changing both.
                bindString(statement, 2, entity.getTitle());
                bindString(statement, 3, entity.getDetail());
                bindString(statement, 4, entity.getRegion());
                statement.bindDouble(5, entity.getLatitude());
                statement.bindDouble(6, entity.getLongitude());
                bindString(statement, 7, entity.getComment());
                statement.bindLong(8, entity.getUsageCount());
                // The date is stored as milliseconds since the epoch, and query turns the same
                // number back into a Date.
                if (entity.getLastUsed() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, entity.getLastUsed().getTime());
                }
                bindString(statement, 10, entity.getHash());
                bindString(statement, 11, entity.getName());
            }
        };
        this.deletionAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM HistoryAddresses WHERE id = ?";
            }
        };
    }

    @Override
    public List<HistoryRecord> getAll() {
        // Newest trip first. Rows whose LastTripDate is NULL sort last, because SQLite treats NULL
        // as smaller than any value under DESC.
        return query(RoomSQLiteQuery.acquire("SELECT * FROM HistoryAddresses ORDER BY LastTripDate DESC", 0));
    }

    @Override
    public List<HistoryRecord> getFavorites() {
        // Both NULL and empty names are left out, so only rows that were given a name count as
        // favourites.
        return query(RoomSQLiteQuery.acquire(
                "SELECT * FROM HistoryAddresses WHERE Name IS NOT NULL AND Name != '' ORDER BY Name", 0));
    }

    @Override
    public HistoryRecord getById(long id) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM HistoryAddresses WHERE id = ?", 1);
        statement.bindLong(1, id);
        List<HistoryRecord> records = query(statement);
        return records.isEmpty() ? null : records.get(0);
    }

    @Override
    public HistoryRecord getByHash(String hash) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM HistoryAddresses WHERE Hash = ?", 1);
        // A null hash is bound as NULL. SQL equality with NULL is never true, so the query then
        // finds no row and the method returns null.
        if (hash == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, hash);
        }
        List<HistoryRecord> records = query(statement);
        return records.isEmpty() ? null : records.get(0);
    }

    @Override
    public long insert(HistoryRecord record) {
        // Room rejects this blocking call inside a suspending transaction. endTransaction in
        // finally rolls the write back unless setTransactionSuccessful was reached.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            long id = insertionAdapter.insertAndReturnId(record);
            database.setTransactionSuccessful();
            return id;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void delete(long id) {
        database.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released after it ends, even when
        // the delete throws. Deleting an id that does not exist changes no row.
        final SupportSQLiteStatement statement = deletionAdapter.acquire();
        database.beginTransaction();
        try {
            statement.bindLong(1, id);
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deletionAdapter.release(statement);
        }
    }

    private List<HistoryRecord> query(RoomSQLiteQuery statement) {
        database.assertNotSuspendingTransaction();
        final Cursor cursor = database.query(statement);
        try {
            // Column positions are looked up by name once per query, so the column order of SELECT
            // * does not matter. A missing column throws IllegalArgumentException.
            final int indexOfId = cursor.getColumnIndexOrThrow("id");
            final int indexOfTitle = cursor.getColumnIndexOrThrow("Title");
            final int indexOfSubtitle = cursor.getColumnIndexOrThrow("Subtitle");
            final int indexOfEntrance = cursor.getColumnIndexOrThrow("Entrance");
            final int indexOfLat = cursor.getColumnIndexOrThrow("Lat");
            final int indexOfLon = cursor.getColumnIndexOrThrow("Lon");
            final int indexOfObtainedFrom = cursor.getColumnIndexOrThrow("ObtainedFrom");
            final int indexOfCount = cursor.getColumnIndexOrThrow("Count");
            final int indexOfLastTripDate = cursor.getColumnIndexOrThrow("LastTripDate");
            final int indexOfHash = cursor.getColumnIndexOrThrow("Hash");
            final int indexOfName = cursor.getColumnIndexOrThrow("Name");
            final List<HistoryRecord> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                HistoryRecord record = new HistoryRecord();
                // isNull is checked for the nullable id and date because getInt and getLong cannot
                // return null.
                record.setId(cursor.isNull(indexOfId) ? null : cursor.getInt(indexOfId));
                record.setTitle(cursor.getString(indexOfTitle));
                record.setDetail(cursor.getString(indexOfSubtitle));
                record.setRegion(cursor.getString(indexOfEntrance));
                record.setLatitude(cursor.getDouble(indexOfLat));
                record.setLongitude(cursor.getDouble(indexOfLon));
                record.setComment(cursor.getString(indexOfObtainedFrom));
                record.setUsageCount(cursor.getInt(indexOfCount));
                record.setLastUsed(cursor.isNull(indexOfLastTripDate) ? null : new Date(cursor.getLong(indexOfLastTripDate)));
                record.setHash(cursor.getString(indexOfHash));
                record.setName(cursor.getString(indexOfName));
                result.add(record);
            }
            return result;
        } finally {
            // Both the cursor and the RoomSQLiteQuery are given back in every case, so a query
            // acquired by a caller serves exactly one call.
            cursor.close();
            statement.release();
        }
    }

    /**
     * bindString on the statement does not take null, so a null value becomes bindNull.
     */
    private static void bindString(SupportSQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }
}
