/*
 * Stores and reads news rows in the Room-backed `News` table, where rows are grouped by the VtmKey
 * string and identified within a group by ItemId. Every write goes through one of three cached
 * statements, which are a single INSERT OR REPLACE adapter, a delete by VtmKey and an update that
 * sets WasRead to 1, and each write runs inside its own transaction on the shared database. Every
 * read builds a pooled RoomSQLiteQuery, copies each column of each cursor row into a new NewsItem,
 * and closes the cursor and releases the query in a finally block. Dates pass through
 * DateConverter in both directions, and booleans are stored as the integers 1 and 0. The
 * mergeReadState override wraps the inherited per-item insert loop in one outer transaction, so
 * the inner transactions that insert() opens join it.
 */
package ru.zenrenix.taxophone.news.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;
import ru.zenrenix.taxophone.core.storage.converters.DateConverter;
import ru.zenrenix.taxophone.core.news.model.NewsItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements each abstract query of NewsDao with hand-written SQL and manual cursor mapping
 * against one RoomDatabase, and leaves the read-state merge and the action filter to the base
 * class.
 */
public final class NewsDaoImpl extends NewsDao {
    /**
     * Shared by the insertion adapter, both shared statements and every read query, so all
     * transactions here open and close on this one database.
     */
    private final RoomDatabase database;

    /**
     * Compiles the INSERT OR REPLACE statement once and reuses it, binding each entity through
     * bind() before executing it.
     */
    private final EntityInsertionAdapter<NewsItem> insertionAdapter;

    /**
     * A SharedSQLiteStatement hands out the same compiled statement through acquire(), so each
     * caller must give it back with release() when done.
     */
    private final SharedSQLiteStatement deletionAdapter;

    /**
     * Also reused between calls, and used only by markAsRead to flip WasRead to 1.
     */
    private final SharedSQLiteStatement updateAdapter;

    public NewsDaoImpl(final RoomDatabase database) {
        this.database = database;
        insertionAdapter = new EntityInsertionAdapter<NewsItem>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE makes a row that conflicts with an existing key or unique constraint
                // overwrite the old row instead of failing. bind() fills the ten placeholders by
                // position in the order of this column list, so adding or moving a column means
                // changing both this string and every index in bind().
                return "INSERT OR REPLACE INTO `News`(`id`,`ItemId`,`Header`,`Body`,`CreateTime`,`ValidDate`,`WasRead`,`VtmKey`,`IsAction`,`PictureUrl`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, NewsItem entity) {
                // A null id is bound as SQL NULL, and any other id is narrowed with intValue()
                // before it is bound as a long.
                if (entity.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, entity.getId().intValue());
                }
                if (entity.getItemId() == null) {
                    statement.bindNull(2);
                } else {
                    // ItemId is bound as its full long value, so it keeps the full 64-bit range,
                    // unlike id.
                    statement.bindLong(2, entity.getItemId());
                }
                if (entity.getHeader() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getHeader());
                }
                if (entity.getBody() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getBody());
                }
                // Dates go through DateConverter. A null result takes the bindNull branch like any other
                // null field.
                final Long _tmp = DateConverter.toTimestamp(entity.createTime);
                if (_tmp == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, _tmp);
                }
                final Long _tmp_1 = DateConverter.toTimestamp(entity.validDate);
                if (_tmp_1 == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, _tmp_1);
                }
                // WasRead is always written, as 1 for true and 0 for false. The read methods turn
                // any non-zero value back into true.
                final int _tmp_2 = entity.isWasRead() ? 1 : 0;
                statement.bindLong(7, _tmp_2);
                if (entity.getVtmKey() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getVtmKey());
                }
                // IsAction uses the same 1/0 encoding as WasRead and is never bound as NULL.
                final int _tmp_3 = entity.isAction() ? 1 : 0;
                statement.bindLong(9, _tmp_3);
                if (entity.getPictureUrl() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getPictureUrl());
                }
            }
        };
        this.deletionAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Removes every row of one section. A null vtmKey is bound as NULL, and in SQL
                // `VtmKey = NULL` is never true, so that call deletes nothing.
                final String _query = "DELETE FROM News WHERE VtmKey = ?";
                return _query;
            }
        };
        this.updateAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Changes only rows that match both ItemId and VtmKey. When no row matches, the
                // statement runs without error and changes nothing.
                final String _query = "UPDATE News SET WasRead = 1 WHERE ItemId = ? AND VtmKey = ?";
                return _query;
            }
        };
    }

    @Override
    public void deleteByVtmKey(final String vtmKey) {
        // The statement is taken before database.beginTransaction() and handed back through release() in the finally
        // block, after endTransaction(), whether or not executeUpdateDelete() threw.
        final SupportSQLiteStatement _stmt = deletionAdapter.acquire();
        database.beginTransaction();
        try {
            if (vtmKey == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, vtmKey);
            }
            // The count of affected rows that executeUpdateDelete() returns is not used, so
            // callers cannot tell whether anything was deleted.
            _stmt.executeUpdateDelete();
            // setTransactionSuccessful() is reached only when executeUpdateDelete() returned without throwing. endTransaction() runs either way.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // The statement goes back to the shared adapter only after the transaction has ended,
            // so the next acquire() can reuse it.
            deletionAdapter.release(_stmt);
        }
    }

    @Override
    public List<NewsItem> getByVtmKey(final String vtmKey) {
        // Has no ORDER BY, so the rows come back in whatever order SQLite yields. Use
        // getByVtmKeyAndWasReadOrdered when newest-first order matters.
        final String _sql = "SELECT * FROM News where VtmKey = ?";
        // Takes a pooled query object sized for one bind argument. The release() in the finally
        // block returns it to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (vtmKey == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, vtmKey);
        }
        // Runs outside any explicit transaction, so a write on another thread between two reads
        // can change what the second read sees.
        final Cursor _cursor = database.query(_statement);
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, so a
            // renamed column fails here before any row is read.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("ItemId");
            final int _cursorIndexOfHeader = _cursor.getColumnIndexOrThrow("Header");
            final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
            final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("CreateTime");
            final int _cursorIndexOfValidDate = _cursor.getColumnIndexOrThrow("ValidDate");
            final int _cursorIndexOfWasRead = _cursor.getColumnIndexOrThrow("WasRead");
            final int _cursorIndexOfVtmKey = _cursor.getColumnIndexOrThrow("VtmKey");
            final int _cursorIndexOfIsAction = _cursor.getColumnIndexOrThrow("IsAction");
            final int _cursorIndexOfPictureUrl = _cursor.getColumnIndexOrThrow("PictureUrl");
            // The initial capacity is the cursor's row count, so the list does not grow while rows
            // are added.
            final List<NewsItem> _result = new ArrayList<NewsItem>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final NewsItem _item;
                _item = new NewsItem();
                final Integer _tmpId;
                // The isNull check keeps a NULL id as null instead of letting getInt return a
                // numeric default.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final Long _tmpItemId;
                if (_cursor.isNull(_cursorIndexOfItemId)) {
                    _tmpItemId = null;
                } else {
                    _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
                }
                _item.setItemId(_tmpItemId);
                final String _tmpHeader;
                // String columns need no null check because getString returns null for a NULL
                // column.
                _tmpHeader = _cursor.getString(_cursorIndexOfHeader);
                _item.setHeader(_tmpHeader);
                final String _tmpBody;
                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                _item.setBody(_tmpBody);
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfCreateTime)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfCreateTime);
                }
                // The raw long, or null for a NULL column, goes to DateConverter.fromTimestamp.
                // This mirrors toTimestamp in bind().
                _item.createTime = DateConverter.fromTimestamp(_tmp);
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfValidDate)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getLong(_cursorIndexOfValidDate);
                }
                _item.validDate = DateConverter.fromTimestamp(_tmp_1);
                final boolean _tmpWasRead;
                final int _tmp_2;
                // Any non-zero stored value reads back as true. For example, 1 gives true and 0
                // gives false.
                _tmp_2 = _cursor.getInt(_cursorIndexOfWasRead);
                _tmpWasRead = _tmp_2 != 0;
                _item.setWasRead(_tmpWasRead);
                final String _tmpVtmKey;
                _tmpVtmKey = _cursor.getString(_cursorIndexOfVtmKey);
                _item.setVtmKey(_tmpVtmKey);
                final boolean _tmpIsAction;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsAction);
                _tmpIsAction = _tmp_3 != 0;
                _item.setAction(_tmpIsAction);
                final String _tmpPictureUrl;
                _tmpPictureUrl = _cursor.getString(_cursorIndexOfPictureUrl);
                _item.setPictureUrl(_tmpPictureUrl);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query released even if the mapping throws partway
            // through the rows.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<NewsItem> getByVtmKeyAndWasRead(final String vtmKey, final boolean wasRead) {
        // Same as getByVtmKey with an added WasRead filter. The boolean becomes 1 or 0 to match
        // the stored encoding, so wasRead=false returns only the rows holding 0.
        final String _sql = "SELECT * FROM News where VtmKey = ? AND WasRead = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (vtmKey == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, vtmKey);
        }
        // VtmKey fills slot 1, so the WasRead value goes into slot 2.
        int _argIndex = 2;
        final int _tmp = wasRead ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp);
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("ItemId");
            final int _cursorIndexOfHeader = _cursor.getColumnIndexOrThrow("Header");
            final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
            final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("CreateTime");
            final int _cursorIndexOfValidDate = _cursor.getColumnIndexOrThrow("ValidDate");
            final int _cursorIndexOfWasRead = _cursor.getColumnIndexOrThrow("WasRead");
            final int _cursorIndexOfVtmKey = _cursor.getColumnIndexOrThrow("VtmKey");
            final int _cursorIndexOfIsAction = _cursor.getColumnIndexOrThrow("IsAction");
            final int _cursorIndexOfPictureUrl = _cursor.getColumnIndexOrThrow("PictureUrl");
            // Maps each row exactly as getByVtmKey does. Any change to the column set must be
            // repeated in all four read methods.
            final List<NewsItem> _result = new ArrayList<NewsItem>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final NewsItem _item;
                _item = new NewsItem();
                final Integer _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final Long _tmpItemId;
                if (_cursor.isNull(_cursorIndexOfItemId)) {
                    _tmpItemId = null;
                } else {
                    _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
                }
                _item.setItemId(_tmpItemId);
                final String _tmpHeader;
                _tmpHeader = _cursor.getString(_cursorIndexOfHeader);
                _item.setHeader(_tmpHeader);
                final String _tmpBody;
                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                _item.setBody(_tmpBody);
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfCreateTime)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getLong(_cursorIndexOfCreateTime);
                }
                _item.createTime = DateConverter.fromTimestamp(_tmp_1);
                final Long _tmp_2;
                if (_cursor.isNull(_cursorIndexOfValidDate)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getLong(_cursorIndexOfValidDate);
                }
                _item.validDate = DateConverter.fromTimestamp(_tmp_2);
                final boolean _tmpWasRead;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfWasRead);
                _tmpWasRead = _tmp_3 != 0;
                _item.setWasRead(_tmpWasRead);
                final String _tmpVtmKey;
                _tmpVtmKey = _cursor.getString(_cursorIndexOfVtmKey);
                _item.setVtmKey(_tmpVtmKey);
                final boolean _tmpIsAction;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfIsAction);
                _tmpIsAction = _tmp_4 != 0;
                _item.setAction(_tmpIsAction);
                final String _tmpPictureUrl;
                _tmpPictureUrl = _cursor.getString(_cursorIndexOfPictureUrl);
                _item.setPictureUrl(_tmpPictureUrl);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<NewsItem> getByVtmKeyAndWasReadOrdered(final String vtmKey, final boolean wasRead) {
        // DESC puts the newest CreateTime first. SQLite orders NULL below every number, so rows
        // with a NULL CreateTime come last.
        final String _sql = "SELECT * FROM News where VtmKey = ? AND WasRead = ? ORDER BY CreateTime DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (vtmKey == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, vtmKey);
        }
        int _argIndex = 2;
        final int _tmp = wasRead ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp);
        // As in the other reads, a null vtmKey binds NULL, matches no row and returns an empty
        // list.
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("ItemId");
            final int _cursorIndexOfHeader = _cursor.getColumnIndexOrThrow("Header");
            final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
            final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("CreateTime");
            final int _cursorIndexOfValidDate = _cursor.getColumnIndexOrThrow("ValidDate");
            final int _cursorIndexOfWasRead = _cursor.getColumnIndexOrThrow("WasRead");
            final int _cursorIndexOfVtmKey = _cursor.getColumnIndexOrThrow("VtmKey");
            final int _cursorIndexOfIsAction = _cursor.getColumnIndexOrThrow("IsAction");
            final int _cursorIndexOfPictureUrl = _cursor.getColumnIndexOrThrow("PictureUrl");
            final List<NewsItem> _result = new ArrayList<NewsItem>(_cursor.getCount());
            // The mapping is identical to getByVtmKey, and only the filter and ORDER BY in the SQL
            // differ.
            while (_cursor.moveToNext()) {
                final NewsItem _item;
                _item = new NewsItem();
                final Integer _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final Long _tmpItemId;
                if (_cursor.isNull(_cursorIndexOfItemId)) {
                    _tmpItemId = null;
                } else {
                    _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
                }
                _item.setItemId(_tmpItemId);
                final String _tmpHeader;
                _tmpHeader = _cursor.getString(_cursorIndexOfHeader);
                _item.setHeader(_tmpHeader);
                final String _tmpBody;
                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                _item.setBody(_tmpBody);
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfCreateTime)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getLong(_cursorIndexOfCreateTime);
                }
                _item.createTime = DateConverter.fromTimestamp(_tmp_1);
                final Long _tmp_2;
                if (_cursor.isNull(_cursorIndexOfValidDate)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getLong(_cursorIndexOfValidDate);
                }
                _item.validDate = DateConverter.fromTimestamp(_tmp_2);
                final boolean _tmpWasRead;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfWasRead);
                _tmpWasRead = _tmp_3 != 0;
                _item.setWasRead(_tmpWasRead);
                final String _tmpVtmKey;
                _tmpVtmKey = _cursor.getString(_cursorIndexOfVtmKey);
                _item.setVtmKey(_tmpVtmKey);
                final boolean _tmpIsAction;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfIsAction);
                _tmpIsAction = _tmp_4 != 0;
                _item.setAction(_tmpIsAction);
                final String _tmpPictureUrl;
                _tmpPictureUrl = _cursor.getString(_cursorIndexOfPictureUrl);
                _item.setPictureUrl(_tmpPictureUrl);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public NewsItem getByItemIdAndVtmKey(final Long itemId, final String vtmKey) {
        // LIMIT 1 returns at most one row. If several rows share ItemId and VtmKey, the SQL does
        // not fix which one comes back.
        final String _sql = "SELECT * FROM News where ItemId = ? AND VtmKey = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        // A null itemId is bound as NULL, which matches no row, so the method returns null.
        if (itemId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindLong(1, itemId);
        }
        if (vtmKey == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, vtmKey);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("ItemId");
            final int _cursorIndexOfHeader = _cursor.getColumnIndexOrThrow("Header");
            final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
            final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("CreateTime");
            final int _cursorIndexOfValidDate = _cursor.getColumnIndexOrThrow("ValidDate");
            final int _cursorIndexOfWasRead = _cursor.getColumnIndexOrThrow("WasRead");
            final int _cursorIndexOfVtmKey = _cursor.getColumnIndexOrThrow("VtmKey");
            final int _cursorIndexOfIsAction = _cursor.getColumnIndexOrThrow("IsAction");
            final int _cursorIndexOfPictureUrl = _cursor.getColumnIndexOrThrow("PictureUrl");
            final NewsItem _result;
            // moveToFirst() is false on an empty cursor, and then the else branch returns null
            // instead of an empty item.
            if (_cursor.moveToFirst()) {
                _result = new NewsItem();
                final Integer _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _result.setId(_tmpId);
                final Long _tmpItemId;
                if (_cursor.isNull(_cursorIndexOfItemId)) {
                    _tmpItemId = null;
                } else {
                    _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
                }
                _result.setItemId(_tmpItemId);
                final String _tmpHeader;
                _tmpHeader = _cursor.getString(_cursorIndexOfHeader);
                _result.setHeader(_tmpHeader);
                final String _tmpBody;
                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                _result.setBody(_tmpBody);
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfCreateTime)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfCreateTime);
                }
                _result.createTime = DateConverter.fromTimestamp(_tmp);
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfValidDate)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getLong(_cursorIndexOfValidDate);
                }
                _result.validDate = DateConverter.fromTimestamp(_tmp_1);
                final boolean _tmpWasRead;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfWasRead);
                _tmpWasRead = _tmp_2 != 0;
                _result.setWasRead(_tmpWasRead);
                final String _tmpVtmKey;
                _tmpVtmKey = _cursor.getString(_cursorIndexOfVtmKey);
                _result.setVtmKey(_tmpVtmKey);
                final boolean _tmpIsAction;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsAction);
                _tmpIsAction = _tmp_3 != 0;
                _result.setAction(_tmpIsAction);
                final String _tmpPictureUrl;
                _tmpPictureUrl = _cursor.getString(_cursorIndexOfPictureUrl);
                _result.setPictureUrl(_tmpPictureUrl);
            } else {
                // Callers must expect null whenever no row matches both keys.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insert(final NewsItem... newsItem) {
        // The whole batch sits inside one database.beginTransaction()/endTransaction() bracket, and setTransactionSuccessful() runs only after insert()
        // has handled every item.
        database.beginTransaction();
        try {
            // Binds and executes the statement once per array element. An empty varargs call
            // inserts nothing, and the transaction still commits.
            insertionAdapter.insert(newsItem);
            // Marked successful only after every element was inserted. An exception on any item
            // skips this line, so endTransaction() rolls back the whole batch.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void mergeReadState(final List<NewsItem> cachedItems, final List<NewsItem> newItems) {
        // The loop in NewsDao calls insert() once per item. This bracket encloses all of those
        // calls, and setTransactionSuccessful() is skipped if any of them throws.
        database.beginTransaction();
        try {
            // The inherited loop calls this.insert() once per new item, and each call opens a
            // transaction nested inside this one. For example, with a cached item whose ItemId is
            // 7 marked read, and new items with ItemIds 7 and 8, item 7 takes the read state
            // before both are written, and they commit together here.
            super.mergeReadState(cachedItems, newItems);
            // If any nested insert throws, this line is skipped, so the rows already written by
            // the loop are rolled back as well.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void markAsRead(final Long itemId, final String vtmKey) {
        // Same pattern as deleteByVtmKey: the statement is taken before beginTransaction() and handed back
        // through release() after endTransaction().
        final SupportSQLiteStatement _stmt = updateAdapter.acquire();
        database.beginTransaction();
        try {
            // ItemId fills slot 1 and VtmKey fills slot 2, matching the order of the placeholders
            // in the UPDATE string.
            if (itemId == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindLong(1, itemId);
            }
            if (vtmKey == null) {
                _stmt.bindNull(2);
            } else {
                _stmt.bindString(2, vtmKey);
            }
            // Only sets WasRead to 1. Nothing here resets a row to unread, and a later INSERT OR
            // REPLACE writes whatever WasRead value its item carries.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateAdapter.release(_stmt);
        }
    }
}
