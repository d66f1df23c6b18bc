package ru.zenrenix.taxophone.core.history.database.dao;

import java.util.List;

import ru.zenrenix.taxophone.core.database.history.entity.HistoryRecord;

/**
 * Access to the HistoryAddresses table; HistoryAddressDaoImpl holds the SQL.
 */
public abstract class HistoryAddressDao {

    /**
     * Every row, the most recently used first.
     */
    public abstract List<HistoryRecord> getAll();

    /**
     * Rows with a name, ordered by name.
     */
    public abstract List<HistoryRecord> getFavorites();

    public abstract HistoryRecord getById(long id);

    public abstract HistoryRecord getByHash(String hash);

    /**
     * Inserts the row, or replaces the row with the same id or hash. Returns the row id.
     */
    public abstract long insert(HistoryRecord record);

    public abstract void delete(long id);
}
