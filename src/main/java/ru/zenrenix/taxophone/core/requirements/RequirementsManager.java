package ru.zenrenix.taxophone.core.requirements;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.core.order.data.OrderApi;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementGroup;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsCatalog;
import ru.zenrenix.taxophone.settings.GroupManager;

/**
 * The order options (requirements): the catalogue loaded from the backend and the values the
 * user chose. Each option applies to some crew groups; lists handed out are copies carrying the
 * chosen values, so a screen may change them and hand them back with select().
 */
public class RequirementsManager {

    private static RequirementsManager instance;

    private final BehaviorSubject<RequirementGroup> requirementsSubject = BehaviorSubject.create();

    private volatile List<Requirement> catalog = new ArrayList<>();
    private volatile boolean loaded;
    private volatile boolean loading;
    private Disposable loadDisposable;

    // Chosen values by option id, and the copy kept while an order's options are edited.
    private Map<Integer, Requirement> selected = new LinkedHashMap<>();
    private Map<Integer, Requirement> saved = new LinkedHashMap<>();
    // The crew type whose options are shown; null means the selected crew type.
    private CrewType crewType;

    private RequirementsManager() {
    }

    public static synchronized RequirementsManager getInstance() {
        if (instance == null) {
            instance = new RequirementsManager();
        }
        return instance;
    }

    // Loading.

    public Observable<RequirementGroup> observeRequirements() {
        if (!loaded && !loading) {
            refresh();
        }
        return requirementsSubject;
    }

    /**
     * Loads the catalogue again in the background; errors are logged and keep the old one.
     */
    public synchronized void refresh() {
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        loading = true;
        loadDisposable = Single.fromCallable(this::loadCatalog)
                .subscribeOn(Schedulers.io())
                .subscribe(this::setRequirements, error -> {
                    loading = false;
                    Logger.getInstance().logException(error);
                });
    }

    private List<Requirement> loadCatalog() throws IOException {
        JsonElement data = OrderApi.execute(OrderApi.service().getRequirements(
                AuthManager.getInstance().getLogin(), GroupManager.getInstance().getActiveSectionName()));
        List<Requirement> result = null;
        if (data.isJsonObject() && data.getAsJsonObject().has("requirements")) {
            result = new Gson().fromJson(data.getAsJsonObject().get("requirements"),
                    new TypeToken<ArrayList<Requirement>>() {
                    }.getType());
        }
        return result != null ? result : new ArrayList<>();
    }

    /**
     * Replaces the catalogue; null drops it and loads it again.
     */
    public void setRequirements(List<Requirement> requirements) {
        if (requirements == null) {
            catalog = new ArrayList<>();
            loaded = false;
            refresh();
            return;
        }
        List<Requirement> list = new ArrayList<>();
        for (Requirement requirement : requirements) {
            if (requirement != null) {
                list.add(requirement);
            }
        }
        catalog = list;
        loaded = true;
        loading = false;
        requirementsSubject.onNext(getRequirementGroup());
    }

    public RequirementsCatalog getCatalog() {
        return new RequirementsCatalog(catalog);
    }

    public Comparator<Requirement> getComparator() {
        return (a, b) -> a.getSortOrder() != b.getSortOrder()
                ? Integer.compare(a.getSortOrder(), b.getSortOrder())
                : a.getName().compareTo(b.getName());
    }

    // Lists.

    private CrewType currentType() {
        return crewType != null ? crewType : CrewManager.getInstance().getSelectedCrewType();
    }

    /**
     * Copies of the options that apply to the crew type, carrying the chosen values.
     */
    public synchronized List<Requirement> getRequirements(CrewType type) {
        List<Requirement> result = new ArrayList<>();
        if (type == null) {
            return result;
        }
        for (Requirement requirement : catalog) {
            if (requirement.appliesTo(type.getGroupId())) {
                Requirement chosen = selected.get(requirement.getRequirementId());
                result.add(new Requirement(chosen != null ? chosen : requirement));
            }
        }
        return result;
    }

    /**
     * The whole catalogue, acceleration options only when asked for.
     */
    public List<Requirement> getRequirements(Boolean withAcceleration) {
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : catalog) {
            if (Boolean.TRUE.equals(withAcceleration) || !requirement.isAcceleration()) {
                result.add(requirement);
            }
        }
        return result;
    }

    /**
     * The crew type's options, only the chosen ones when asked, acceleration ones when asked.
     */
    public synchronized List<Requirement> getRequirements(CrewType type, boolean onlySelected, boolean withAcceleration) {
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : getRequirements(type)) {
            if ((withAcceleration || !requirement.isAcceleration())
                    && (!onlySelected || selected.containsKey(requirement.getRequirementId()))) {
                result.add(requirement);
            }
        }
        return result;
    }

    /**
     * The chosen options of the crew type; acceleration ones and the ones hidden from the order
     * only when asked for.
     */
    public List<Requirement> getSelectedRequirements(CrewType type, boolean withAcceleration, boolean withHidden) {
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : getRequirements(type, true, withAcceleration)) {
            if (withHidden || requirement.getValue() == null || requirement.getValue().isNeedToShowAttr()) {
                result.add(requirement);
            }
        }
        return result;
    }

    public List<Integer> getSelectedRequirementIds(CrewType type) {
        List<Integer> ids = new ArrayList<>();
        for (Requirement requirement : getRequirements(type, true, true)) {
            ids.add(requirement.getRequirementId());
        }
        return ids;
    }

    /**
     * The crew type's options with the values the company set, whatever the user chose.
     */
    public List<Requirement> getDefaultRequirements(CrewType type) {
        List<Requirement> result = new ArrayList<>();
        if (type != null) {
            for (Requirement requirement : catalog) {
                if (!requirement.isAcceleration() && requirement.appliesTo(type.getGroupId())) {
                    result.add(new Requirement(requirement));
                }
            }
        }
        return result;
    }

    /**
     * The crew type's options besides acceleration.
     */
    public List<Requirement> getRequirementsForType(CrewType type) {
        return getRequirements(type, false, false);
    }

    /**
     * The crew type's acceleration options (a faster search for a higher price).
     */
    public List<Requirement> requirementsFor(CrewType type) {
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : getRequirements(type)) {
            if (requirement.isAcceleration()) {
                result.add(requirement);
            }
        }
        return result;
    }

    public RequirementGroup getRequirementGroup() {
        return new RequirementGroup(getRequirementsForType(currentType()));
    }

    public boolean hasRequirements() {
        return !getRequirementsForType(currentType()).isEmpty();
    }

    public boolean isRequirementsAvailable() {
        return hasRequirements();
    }

    public boolean isEnabled() {
        return hasRequirements();
    }

    public boolean hasAvailableRequirements() {
        return loaded && hasRequirements();
    }

    // Choice.

    /**
     * Keeps the option with its value as chosen.
     */
    public synchronized void select(Requirement requirement) {
        if (requirement != null) {
            selected.put(requirement.getRequirementId(), new Requirement(requirement));
        }
    }

    public synchronized void unselect(Requirement requirement) {
        if (requirement != null) {
            selected.remove(requirement.getRequirementId());
        }
    }

    /**
     * Chooses the catalogue options with these ids (a yes/no option is switched on); null
     * chooses nothing.
     */
    public synchronized void setSelectedRequirements(List<Integer> ids) {
        selected = new LinkedHashMap<>();
        if (ids == null) {
            return;
        }
        for (Requirement requirement : catalog) {
            if (ids.contains(requirement.getRequirementId())) {
                Requirement copy = new Requirement(requirement);
                if (copy.getValue() != null && copy.getValue().getValueType() == Requirement.ValueType.BOOL) {
                    copy.getValue().setCurrentValue(Boolean.TRUE);
                }
                selected.put(copy.getRequirementId(), copy);
            }
        }
    }

    public synchronized void clearSelected() {
        selected = new LinkedHashMap<>();
    }

    /**
     * Nothing chosen and no crew type of its own.
     */
    public synchronized void clear() {
        selected = new LinkedHashMap<>();
        saved = new LinkedHashMap<>();
        crewType = null;
    }

    public synchronized void resetRequirements() {
        selected = new LinkedHashMap<>();
    }

    /**
     * Drops the choice of these options, for example of a special transport work type left.
     */
    public void resetRequirements(List<Requirement> requirements) {
        if (requirements != null) {
            for (Requirement requirement : requirements) {
                unselect(requirement);
            }
        }
    }

    /**
     * Keeps the choice made for the crew type, to return to it with restoreRequirements.
     */
    public synchronized void saveRequirements(CrewType type) {
        saved = new LinkedHashMap<>();
        for (Requirement requirement : getRequirements(type, true, true)) {
            saved.put(requirement.getRequirementId(), requirement);
        }
    }

    /**
     * Drops unsaved changes: the crew type's options are chosen as last saved.
     */
    public synchronized void restoreRequirements(CrewType type) {
        for (Requirement requirement : getRequirements(type)) {
            unselect(requirement);
        }
        selected.putAll(saved);
    }

    public void setCrewType(CrewType type) {
        crewType = type;
    }

    public void setCrewTypeFilter(CrewType type) {
        crewType = type;
    }

    public void setSelectedType(CrewType type) {
        crewType = type;
    }
}
