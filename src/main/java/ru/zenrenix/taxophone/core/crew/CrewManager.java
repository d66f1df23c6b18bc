package ru.zenrenix.taxophone.core.crew;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.core.order.data.OrderApi;
import ru.zenrenix.taxophone.core.updates.CrewTypesNotifier;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.settings.GroupManager;

/**
 * The company's crew types (tariffs): loads them from the backend, keeps the one the user
 * selected and answers questions about super groups and the client's crew group filter. A child
 * type names its super group by the super group's crew group id.
 */
public class CrewManager {

    private static CrewManager instance;

    private final BehaviorSubject<CrewTypeGroup> crewTypesSubject = BehaviorSubject.create();

    private volatile List<CrewType> crewTypes = new ArrayList<>();
    private volatile CrewType selectedCrewType;
    private volatile boolean loaded;
    private volatile boolean loading;
    private Disposable loadDisposable;

    private boolean groupConfirmed;
    private boolean crewRefreshNeeded;
    private boolean searchEnabled;
    private int etaMinutes;

    private CrewManager() {
    }

    public static synchronized CrewManager getInstance() {
        if (instance == null) {
            instance = new CrewManager();
        }
        return instance;
    }

    // Loading.

    /**
     * Emits the crew types after every load; the first subscription starts a load when nothing
     * was loaded yet.
     */
    public Observable<CrewTypeGroup> observeCrewTypes() {
        if (!loaded && !loading) {
            reload();
        }
        return crewTypesSubject;
    }

    /**
     * Loads the crew types again in the background. Errors are logged and keep the old list.
     */
    public synchronized void reload() {
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        loading = true;
        loadDisposable = Single.fromCallable(this::loadCrewTypes)
                .subscribeOn(Schedulers.io())
                .subscribe(this::setCrewTypes, error -> {
                    loading = false;
                    Logger.getInstance().logException(error);
                    crewTypesSubject.onNext(getCrewTypeGroup()); // who waits for the load goes on with the old list
                });
    }

    private List<CrewType> loadCrewTypes() throws IOException {
        JsonElement data = OrderApi.execute(OrderApi.service().getCrewTypes(
                AuthManager.getInstance().getLogin(), GroupManager.getInstance().getActiveSectionName()));
        List<CrewType> result = null;
        if (data.isJsonObject() && data.getAsJsonObject().has("crew_types")) {
            result = new com.google.gson.Gson().fromJson(data.getAsJsonObject().get("crew_types"),
                    new TypeToken<ArrayList<CrewType>>() {
                    }.getType());
        }
        return result != null ? result : new ArrayList<>();
    }

    private void setCrewTypes(List<CrewType> types) {
        List<CrewType> list = new ArrayList<>();
        for (CrewType type : types) {
            if (type != null) {
                list.add(type);
            }
        }
        crewTypes = list;
        loaded = true;
        loading = false;
        CrewType selected = selectedCrewType;
        if (selected == null || find(selected) == null) {
            selectedCrewType = getDefaultCrewType();
        } else {
            selectedCrewType = find(selected);
        }
        crewTypesSubject.onNext(getCrewTypeGroup());
        CrewTypesNotifier.getInstance().notifyCrewTypesChanged();
    }

    private CrewType find(CrewType type) {
        for (CrewType item : crewTypes) {
            if (item.equals(type)) {
                return item;
            }
        }
        return null;
    }

    // Lists.

    public List<CrewType> getCrewTypes() {
        return Collections.unmodifiableList(crewTypes);
    }

    public List<CrewType> getCrewTypes(boolean applyClientFilter) {
        return getCrewTypes(applyClientFilter, true);
    }

    /**
     * The crew types, limited to the client's crew groups when asked and the client has a
     * filter, and without the unavailable ones unless asked for.
     */
    public List<CrewType> getCrewTypes(boolean applyClientFilter, boolean includeUnavailable) {
        List<Integer> allowed = applyClientFilter ? getClientFilter() : null;
        List<CrewType> result = new ArrayList<>();
        for (CrewType type : crewTypes) {
            if ((includeUnavailable || type.isAvailable())
                    && (allowed == null || allowed.contains(type.getGroupId()))) {
                result.add(type);
            }
        }
        return result;
    }

    private List<Integer> getClientFilter() {
        ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
        if (info != null && info.isUseCrewGroupsFilter() && info.getCrewGroupsFilter() != null
                && !info.getCrewGroupsFilter().isEmpty()) {
            return info.getCrewGroupsFilter();
        }
        return null;
    }

    public CrewTypeGroup getCrewTypeGroup() {
        return new CrewTypeGroup(getCrewTypes(true, true));
    }

    public CrewTypeGroup getAvailableCrewTypeGroup() {
        return new CrewTypeGroup(getCrewTypes(true, false));
    }

    /**
     * The selected type with its siblings in its super group, or the selected type alone.
     */
    public CrewTypeGroup getSelectedCrewTypeGroup() {
        CrewType selected = selectedCrewType;
        if (selected == null) {
            return null;
        }
        CrewType superGroup = getSuperGroup(selected);
        if (superGroup != null) {
            return new CrewTypeGroup(getChildren(superGroup));
        }
        return new CrewTypeGroup(Collections.singletonList(selected));
    }

    public List<CrewType> getOrderCrewTypes() {
        List<CrewType> result = new ArrayList<>();
        for (CrewType type : crewTypes) {
            if (type.isOrderCrewType()) {
                result.add(type);
            }
        }
        return result;
    }

    /**
     * The crew group ids the client may order.
     */
    public List<Integer> getCrewGroupIds() {
        List<Integer> ids = new ArrayList<>();
        for (CrewType type : getCrewTypes(true, false)) {
            if (type.getGroupId() != null && !ids.contains(type.getGroupId())) {
                ids.add(type.getGroupId());
            }
        }
        return ids;
    }

    /**
     * The crew groups the client's filter leaves out; their crews are not shown.
     */
    public List<Integer> getExcludedCrewGroupIds() {
        List<Integer> allowed = getClientFilter();
        List<Integer> excluded = new ArrayList<>();
        if (allowed != null) {
            for (CrewType type : crewTypes) {
                if (type.getGroupId() != null && !allowed.contains(type.getGroupId())
                        && !excluded.contains(type.getGroupId())) {
                    excluded.add(type.getGroupId());
                }
            }
        }
        return excluded;
    }

    public CrewType getCrewType(int id) {
        for (CrewType type : crewTypes) {
            if (type.getId() != null && type.getId() == id) {
                return type;
            }
        }
        return null;
    }

    // Super groups.

    /**
     * The top level: super groups and the types that belong to none.
     */
    public List<CrewType> getSuperGroups() {
        List<CrewType> result = new ArrayList<>();
        for (CrewType type : getCrewTypes(true, true)) {
            if (!type.hasSuperGroup()) {
                result.add(type);
            }
        }
        return result;
    }

    public List<CrewType> getChildren(CrewType superGroup) {
        List<CrewType> result = new ArrayList<>();
        if (superGroup != null && superGroup.getGroupId() != null) {
            String groupId = String.valueOf(superGroup.getGroupId());
            for (CrewType type : getCrewTypes(true, true)) {
                if (groupId.equals(type.getSuperGroupId())) {
                    result.add(type);
                }
            }
        }
        return result;
    }

    public List<CrewType> getUsualGroups(CrewType superGroup) {
        return getChildren(superGroup);
    }

    public List<CrewType> getCrewTypesInGroup(CrewType superGroup) {
        return getChildren(superGroup);
    }

    public List<CrewType> getGroupCrewTypes(CrewType superGroup) {
        return getChildren(superGroup);
    }

    public CrewType getFirstChild(CrewType superGroup) {
        List<CrewType> children = getChildren(superGroup);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * The super group the type belongs to, or null.
     */
    public CrewType getSuperGroup(CrewType crewType) {
        if (crewType == null || !crewType.hasSuperGroup()) {
            return null;
        }
        for (CrewType type : crewTypes) {
            if (type.getGroupId() != null && crewType.getSuperGroupId().equals(String.valueOf(type.getGroupId()))) {
                return type;
            }
        }
        return null;
    }

    /**
     * The super group of the type, or the type itself when it has none.
     */
    public CrewType getParentCrewType(CrewType crewType) {
        CrewType superGroup = getSuperGroup(crewType);
        return superGroup != null ? superGroup : crewType;
    }

    // Selection.

    public CrewType getSelectedCrewType() {
        return selectedCrewType;
    }

    public void setSelectedCrewType(CrewType crewType) {
        CrewType previous = selectedCrewType;
        selectedCrewType = crewType;
        if (crewType == null ? previous != null : !crewType.equals(previous)) {
            CrewTypesNotifier.getInstance().notifySelectedCrewTypeChanged();
        }
    }

    /**
     * The client's default crew group if it is available, else the type the company marks as
     * default, else the first available one.
     */
    public CrewType getDefaultCrewType() {
        List<CrewType> available = getCrewTypes(true, false);
        ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
        if (info != null) {
            for (CrewType type : available) {
                if (type.getGroupId() != null && type.getGroupId() == info.getDefaultCrewGroup()) {
                    return type;
                }
            }
        }
        for (CrewType type : available) {
            if (type.isDefault()) {
                return type;
            }
        }
        return available.isEmpty() ? null : available.get(0);
    }

    /**
     * The crew type of the current order, or the selected one when there is no order.
     */
    public CrewType getCurrentCrewType() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            CrewType type = getCrewType(order.getCrewTypeId());
            if (type != null) {
                return type;
            }
        }
        return selectedCrewType;
    }

    public boolean isGroupConfirmed() {
        return groupConfirmed;
    }

    public void setSelectedTypeFlag(boolean confirmed) {
        groupConfirmed = confirmed;
    }

    /**
     * Back to the default type, with nothing confirmed.
     */
    public void reset() {
        groupConfirmed = false;
        setSelectedCrewType(getDefaultCrewType());
    }

    // State.

    public boolean isCrewListReady() {
        return loaded && selectedCrewType != null;
    }

    /**
     * The crew type choice is shown when there is something to choose: any available type in the
     * full menu, at least two in the fast one.
     */
    public boolean isCrewTypeEnabled(boolean fullMode) {
        int count = getCrewTypes(true, false).size();
        return fullMode ? count > 0 : count > 1;
    }

    /**
     * The selected tariff shows its minimal cost ("from ...") instead of an estimate: always in
     * the full menu, in the fast one only for a tariff without a cost estimate.
     */
    public boolean isMinimalCostMode(boolean fullMode) {
        CrewType type = selectedCrewType;
        return type != null && type.getMinCost() > 0 && (fullMode || type.isWithoutCost());
    }

    /**
     * Special transport can be ordered: some available type is special transport.
     */
    public boolean isAvailable() {
        for (CrewType type : getCrewTypes(true, false)) {
            if (type.isSpecialTransport()) {
                return true;
            }
        }
        return false;
    }

    public boolean needsCrewRefresh() {
        return crewRefreshNeeded;
    }

    public void setCrewRefreshNeeded(boolean needed) {
        crewRefreshNeeded = needed;
    }

    public void setCrewVisible(boolean visible) {
        crewRefreshNeeded = visible;
    }

    public void setRefreshRequired(boolean required) {
        crewRefreshNeeded = required;
    }

    /**
     * After the client changed: the crews are refreshed and, when asked, the types loaded again.
     */
    public void setNeedsRefresh(boolean needed) {
        crewRefreshNeeded = needed;
        if (needed) {
            reload();
        }
    }

    public void clearCrewCache() {
        CrewCache.getInstance().clearCrews();
    }

    public void setSearchEnabled(boolean enabled) {
        searchEnabled = enabled;
    }

    public void stopSearch() {
        searchEnabled = false;
    }

    /**
     * Stops the crew search and drops the crews it found.
     */
    public void cancelSearch() {
        searchEnabled = false;
        CrewCache.getInstance().clearCrews();
    }

    public void setEtaMinutes(int minutes) {
        etaMinutes = minutes;
    }
}
