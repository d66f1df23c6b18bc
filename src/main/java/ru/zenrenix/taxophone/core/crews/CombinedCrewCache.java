package ru.zenrenix.taxophone.core.crews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.core.config.CostEstimateRepository;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.crew.cache.data.settings.CrewSettings;
import ru.zenrenix.taxophone.crewloading.CrewListUtils;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

/**
 * The available crews of CrewCache as the crew selection tabs show them: nearest (the server's
 * order), best rated and favourites.
 */
public class CombinedCrewCache {
    private static final String STATE_FAVOURITE = "favourite";

    private static CombinedCrewCache instance;

    private boolean userSelected;

    public static CombinedCrewCache getInstance() {
        if (instance == null) {
            instance = new CombinedCrewCache();
        }
        return instance;
    }

    private List<Crew> getAvailable() {
        return CrewListUtils.getAvailableCrews(CrewCache.getInstance().getCrewList());
    }

    public List<Crew> getNearestCrews() {
        return getAvailable();
    }

    /**
     * Highest rating first; equal ratings keep the nearest-first order.
     */
    public List<Crew> getMostRatedCrews() {
        List<Crew> crews = new ArrayList<>(getAvailable());
        Collections.sort(crews, (first, second) -> Double.compare(second.getRating(), first.getRating()));
        return crews;
    }

    public List<Crew> getFavouriteCrews() {
        List<Crew> favourites = new ArrayList<>();
        for (Crew crew : getAvailable()) {
            if (STATE_FAVOURITE.equals(crew.getState())) {
                favourites.add(crew);
            }
        }
        return favourites;
    }

    public boolean isMostRatedTabEnabled() {
        return CrewSettings.isOnlineMode();
    }

    public boolean isFavouriteTabEnabled() {
        return CrewSettings.isModeB();
    }

    /**
     * Server option: the crew panel shows only the selected crew until it is opened.
     */
    public boolean isCompactMode() {
        return CostEstimateRepository.getInstance().getBoolean("crews_list_compact_mode");
    }

    /**
     * Server option: the crew panel starts collapsed.
     */
    public boolean isCollapsedByDefault() {
        return CostEstimateRepository.getInstance().getBoolean("crews_list_collapsed");
    }

    /**
     * Set once the client has picked a crew himself.
     */
    public void setUserSelected(boolean userSelected) {
        this.userSelected = userSelected;
    }

    public boolean isSameList(List<Crew> first, List<Crew> second) {
        return CrewListUtils.isSameCrews(first, second);
    }

    public boolean containsCrew(List<Crew> crews, Crew crew) {
        return CrewListUtils.containsCrew(crews, crew);
    }

    public Integer findCrewPosition(List<Crew> crews, Crew crew) {
        return CrewListUtils.getCrewIndex(crews, crew);
    }
}
