package ru.zenrenix.taxophone.core.address;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.address.model.AbstractAddress;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.database.AppDatabase;
import ru.zenrenix.taxophone.core.database.history.entity.HistoryRecord;
import ru.zenrenix.taxophone.core.history.database.dao.HistoryAddressDao;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.view.view.order_edit_state.AddressRole;
import ru.zenrenix.taxophone.view.view.order_edit_state.OrderEditState;

/**
 * Addresses the user keeps: the history of order addresses and the favourites (history rows with
 * a name), both in the HistoryAddresses table; the address being picked and its role.
 */
public class AddressManager {

    /**
     * At most this many favourites.
     */
    private static final int FAVORITES_LIMIT = 10;

    private static AddressManager instance;

    /**
     * The address being picked, on the favourite form or from the map in favourite mode.
     */
    private AddressBeforeCreating selectedAddress;

    /**
     * Which address of the order is being picked.
     */
    private AddressRole addressRole = AddressRole.DEPARTURE;

    private OrderEditState editState;

    public static synchronized AddressManager getInstance() {
        if (instance == null) {
            instance = new AddressManager();
        }
        return instance;
    }

    public AddressBeforeCreating getSelectedAddress() {
        return selectedAddress;
    }

    public void setSelectedAddress(AddressBeforeCreating selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    /**
     * The address found under the pin in favourite mode becomes the one picked.
     */
    public void saveAddress(AddressBeforeCreating address) {
        setSelectedAddress(address);
    }

    public AddressBeforeCreating getFavorite() {
        return selectedAddress;
    }

    public AddressBeforeCreating getCurrentAddress() {
        return selectedAddress;
    }

    public void setAddressRole(AddressRole addressRole) {
        this.addressRole = addressRole;
    }

    public void setSelectingRole(AddressRole role) {
        setAddressRole(role);
    }

    public void setSelectedAddressRole(AddressRole role) {
        setAddressRole(role);
    }

    public void setEditState(OrderEditState editState) {
        this.editState = editState;
    }

    public int getFavoritesLimit() {
        return FAVORITES_LIMIT;
    }

    /**
     * Favourites ordered by name; orderId carries the row id and sortKey the name.
     */
    public Single<List<HistoryAddress>> getFavorites() {
        return Single.fromCallable(() -> toAddresses(dao().getFavorites()));
    }

    /**
     * Every address used before, the most recent first.
     */
    public Single<List<HistoryAddress>> getHistory() {
        return Single.fromCallable(() -> toAddresses(dao().getAll()));
    }

    /**
     * Fails with "Favorites list limit reached" when the list is full and with "Item with the same
     * name exists" when the name is taken. A history row at the same address becomes the
     * favourite.
     */
    public Completable addFavorite(HistoryAddress address) {
        return Completable.fromAction(() -> {
            HistoryAddressDao dao = dao();
            List<HistoryRecord> favorites = dao.getFavorites();
            if (favorites.size() >= FAVORITES_LIMIT) {
                throw new Exception("Favorites list limit reached");
            }
            checkNameFree(favorites, address.getSortKey(), null);
            HistoryRecord record = toRecord(address);
            HistoryRecord existing = dao.getByHash(address.getHash());
            if (existing != null) {
                record.setId(existing.getId());
                record.setUsageCount(existing.getUsageCount());
                record.setLastUsed(existing.getLastUsed());
            }
            dao.insert(record);
        });
    }

    /**
     * Writes the new address and name over the favourite with the given row id.
     */
    public Completable updateFavorite(HistoryAddress address, Integer id) {
        return Completable.fromAction(() -> {
            HistoryAddressDao dao = dao();
            Integer rowId = id != null ? id : address.getOrderId();
            checkNameFree(dao.getFavorites(), address.getSortKey(), rowId);
            HistoryRecord record = toRecord(address);
            record.setId(rowId);
            HistoryRecord existing = rowId != null ? dao.getById(rowId) : null;
            if (existing != null) {
                record.setUsageCount(existing.getUsageCount());
                record.setLastUsed(existing.getLastUsed());
            }
            dao.insert(record);
        });
    }

    public Completable removeFavorite(HistoryAddress address) {
        return Completable.fromAction(() -> {
            if (address.getOrderId() != null) {
                dao().delete(address.getOrderId());
            }
        });
    }

    /**
     * Opens the app on a favourite (launcher shortcut): it becomes the departure and the map goes
     * there.
     */
    public void selectFavorite(long id) {
        Single.fromCallable(() -> {
            HistoryRecord record = dao().getById(id);
            if (record == null) {
                throw new Exception("No favorite " + id);
            }
            return toAddresses(Collections.singletonList(record)).get(0);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyFavorite, Logger.getInstance()::logException);
    }

    /**
     * After an order is created its addresses go to the history, then the response is passed on.
     */
    public <T> Single<T> saveAddresses(List<? extends AbstractAddress> addresses, T response) {
        return Single.fromCallable(() -> {
            addToHistory(addresses);
            return response;
        });
    }

    public <T> Single<T> handleOrderBundleCreated(List<? extends AbstractAddress> addresses, T response) {
        return saveAddresses(addresses, response);
    }

    private void applyFavorite(HistoryAddress favorite) {
        AddressBeforeCreating address = new AddressBeforeCreating(favorite);
        selectedAddress = address;
        OrderManager.getInstance().setDepartureAddress(address);
        OrderManager.getInstance().setPendingAddress(address);
    }

    /**
     * A known address counts one more use; a new one is added. Addresses without a position or a
     * title are left out. A failure is logged and does not stop the order.
     */
    private void addToHistory(List<? extends AbstractAddress> addresses) {
        if (addresses == null) {
            return;
        }
        try {
            HistoryAddressDao dao = dao();
            for (AbstractAddress address : addresses) {
                if (address == null || !address.hasCoordinates() || TextUtils.isEmpty(address.getTitle())) {
                    continue;
                }
                HistoryAddress historyAddress = new HistoryAddress(address instanceof AddressBeforeCreating
                        ? (AddressBeforeCreating) address : new AddressBeforeCreating(address));
                HistoryRecord record = toRecord(historyAddress);
                HistoryRecord existing = dao.getByHash(historyAddress.getHash());
                if (existing != null) {
                    record.setId(existing.getId());
                    record.setName(existing.getName());
                    record.setUsageCount(existing.getUsageCount() + 1);
                }
                record.setLastUsed(new Date());
                dao.insert(record);
            }
        } catch (RuntimeException e) {
            Logger.getInstance().logException(e);
        }
    }

    private static void checkNameFree(List<HistoryRecord> favorites, String name, Integer ownId) throws Exception {
        for (HistoryRecord favorite : favorites) {
            if (name != null && name.equals(favorite.getName())
                    && (ownId == null || !ownId.equals(favorite.getId()))) {
                throw new Exception("Item with the same name exists");
            }
        }
    }

    private static HistoryRecord toRecord(HistoryAddress address) {
        HistoryRecord record = new HistoryRecord();
        record.setTitle(address.getTitle());
        record.setDetail(address.getDetail());
        record.setRegion(address.getRegion());
        record.setLatitude(address.getLatitude());
        record.setLongitude(address.getLongitude());
        record.setComment(address.getComment());
        record.setUsageCount(address.getUsageCount());
        record.setLastUsed(address.getLastUsed());
        record.setHash(address.getHash());
        record.setName(address.getSortKey());
        return record;
    }

    private static List<HistoryAddress> toAddresses(List<HistoryRecord> records) {
        List<HistoryAddress> addresses = new ArrayList<>(records.size());
        for (HistoryRecord record : records) {
            HistoryAddress address = new HistoryAddress(record);
            address.setOrderId(record.getId());
            address.setSortKey(record.getName());
            addresses.add(address);
        }
        return addresses;
    }

    private static HistoryAddressDao dao() {
        return AppDatabase.getInstance().getDatabase().historyAddressDao();
    }
}
