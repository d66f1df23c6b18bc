/*
 * Keeps the group catalogue (a VtmGroupInfo of sections, each holding crews) and the user's choice
 * of crew and section within it. loadInfo reads the catalogue once through GroupSourceProvider and
 * passes it via GroupInfoSaver to saveInfo, which stores it in the field, logs it to analytics and
 * persists it. The current choice lives in the selected flags of the catalogue's own section and
 * crew objects. selectItem and markSectionSelected set one flag and clear the others, persisting
 * the chosen object, while getActiveItem and findActiveSection read the flags back. A pick not yet
 * applied is kept apart in selectedItem, and most queries return null or an empty list until a
 * catalogue is loaded.
 */
package ru.zenrenix.taxophone.settings;

import android.location.Location;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.settings.storage.GroupInfoStorage;
import ru.zenrenix.taxophone.core.settings.storage.GroupSelectionStorage;
import ru.zenrenix.taxophone.core.settings.storage.GroupSourceProvider;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCrew;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.TmKeyInfo;
import ru.zenrenix.taxophone.utils.geo.GeoUtils;

public class GroupManager {
    /**
     * Created lazily by getInstance. Methods that go through getInstance() read this object even
     * when they are called on another instance.
     */
    private static GroupManager instance;
    private boolean active;
    private boolean checked;
    private boolean disabled;
    private VtmGroupInfo groupInfo;
    /**
     * Set by every path into setSelectedItem and cleared only by reset; while it is set,
     * findNearestItem returns null.
     */
    private boolean manualSelection;
    private boolean ready;
    private TmKeyInfo selectedSection;
    private VtmCrew selectedItem;
    /**
     * Emits each section as markSectionSelected flags it. A PublishSubject replays nothing, so
     * subscribers see only later selections.
     */
    private final PublishSubject<TmKeyInfo> selectionSubject = PublishSubject.create();
    private boolean used;

    public static class GroupException extends IOException {
    }

    /**
     * Returns the first section whose tm key equals the id, or null when there is no catalogue or
     * no match.
     */
    private TmKeyInfo findSectionById(String sectionId) {
        VtmGroupInfo vtmGroupInfo = this.groupInfo;
        if (vtmGroupInfo == null || vtmGroupInfo.getSections() == null) {
            return null;
        }
        for (TmKeyInfo section : this.groupInfo.getSections()) {
            if (section != null && section.getTmKey().equals(sectionId)) {
                return section;
            }
        }
        return null;
    }

    @Deprecated
    public static GroupManager getInstance() {
        if (instance == null) {
            instance = new GroupManager();
        }
        return instance;
    }

    /**
     * Stores the field before logging and persisting, so both see the new catalogue. It declares
     * Exception, which saveInfo rethrows unchecked.
     */
    private VtmGroupInfo applyInfo(VtmGroupInfo vtmGroupInfo) throws Exception {
        this.groupInfo = vtmGroupInfo;
        AnalyticsTracker.getInstance().logVtmGroup(this.groupInfo);
        GroupInfoStorage.save(this.groupInfo);
        return vtmGroupInfo;
    }

    public void disable() {
        this.disabled = true;
    }

    /**
     * Drops the loaded catalogue and the choices of this session, so the next loadInfo reads the
     * catalogue again.
     */
    public void reset() {
        // The ready, checked, used and active flags are left as they are.
        this.groupInfo = null;
        this.selectedItem = null;
        this.selectedSection = null;
        this.manualSelection = false;
        this.disabled = false;
    }

    public void setSelectedItem(VtmCrew vtmCrew) {
        // Only records the pick; no crew's selected flag changes until selectItem runs.
        this.manualSelection = true;
        this.selectedItem = vtmCrew;
    }

    public void setSelectedSection(TmKeyInfo section) {
        this.selectedSection = section;
    }

    /**
     * Walks all sections, flagging and saving each matching crew and clearing the flags of the
     * others.
     */
    public void selectItem(VtmCrew vtmCrew) {
        VtmGroupInfo vtmGroupInfo = this.groupInfo;
        if (vtmGroupInfo != null && vtmGroupInfo.getSections() != null) {
            for (TmKeyInfo section : this.groupInfo.getSections()) {
                if (!(section == null || section.getCrews() == null)) {
                    for (VtmCrew vtmCrew2 : section.getCrews()) {
                        if (vtmCrew2 != null) {
                            if (vtmCrew2.isSameCrew(vtmCrew)) {
                                vtmCrew2.setSelected(true);
                                // Runs for each matching crew, so a crew listed in several
                                // sections is saved once per section.
                                GroupSelectionStorage.saveCrew(vtmCrew2);
                            } else {
                                vtmCrew2.setSelected(false);
                            }
                        }
                    }
                }
            }
        }
    }

    public void selectSingleSection() {
        // When zero or several sections hold the active crew, no section flag changes.
        List sections = getSectionsContaining(getActiveItem());
        if (sections.size() == 1) {
            markSectionSelected((TmKeyInfo) sections.get(0));
        }
    }

    public void selectSectionByName(String str) {
        TmKeyInfo foundSection = findSectionById(str);
        if (foundSection != null) {
            markSectionSelected(foundSection);
        }
    }

    public void markSectionSelected(TmKeyInfo section) {
        VtmGroupInfo vtmGroupInfo = this.groupInfo;
        if (vtmGroupInfo != null && vtmGroupInfo.getSections() != null) {
            for (TmKeyInfo section2 : this.groupInfo.getSections()) {
                if (section2 != null) {
                    // For a null argument, equals is false by the Object contract, so every
                    // section is cleared and nothing is emitted; clearSelections relies on this.
                    if (section2.equals(section)) {
                        section2.setSelected(true);
                        GroupSelectionStorage.saveSection(section2);
                        this.selectionSubject.onNext(section2);
                    } else {
                        section2.setSelected(false);
                    }
                }
            }
        }
    }

    public void setReady(boolean z) {
        this.ready = z;
    }

    public void setChecked(boolean z) {
        this.checked = z;
    }

    public void setUsed(boolean z) {
        this.used = z;
    }

    public void setActive(boolean z) {
        this.active = z;
    }

    public boolean isInfoMissing() {
        return this.groupInfo == null;
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean shouldSelectItem() {
        // Counts distinct enabled crews. Several crews with none active means the user must
        // choose. Exactly one crew with none active is recorded as the pick (which sets
        // manualSelection) and false is returned. No crews returns false.
        List items = getItems(true);
        if (items.size() > 1) {
            return getActiveItem() == null;
        }
        if (items.size() == 1 && getActiveItem() == null) {
            setSelectedItem((VtmCrew) items.get(0));
        }
        return false;
    }

    public boolean hasMultipleSectionsForSelected() {
        // Looks at the pending pick, not the flags; with no pick the list is empty and the answer
        // is false.
        return getSectionsContaining(getSelectedItem()).size() > 1;
    }

    public boolean selectDefault() {
        VtmCrew selectedItem = getSelectedItem();
        // Without a pending pick, all distinct sections are counted instead.
        List sections = selectedItem != null ? getSectionsContaining(selectedItem) : getSections();
        // Example: the pick sits in one section and no section is active, so the crew and that
        // section are flagged and false is returned. An active section also gives false. Zero or
        // several sections with none active give true, meaning a section must be chosen.
        if (sections.size() == 1 && findActiveSection() == null) {
            if (selectedItem != null) {
                selectItem(selectedItem);
            }
            markSectionSelected((TmKeyInfo) sections.get(0));
            return false;
        } else if (findActiveSection() != null) {
            return false;
        } else {
            return true;
        }
    }

    public void syncSelection(VtmCrew vtmCrew) {
        // getItems first resets the flags from the active crew; this loop then overwrites them so
        // only crews with the given crew's id stay selected. getItems never returns null, so only
        // a null crew skips the loop.
        List<VtmCrew> items = getInstance().getItems(false);
        if (items != null && vtmCrew != null) {
            for (VtmCrew vtmCrew2 : items) {
                vtmCrew2.setSelected(vtmCrew2.getCrewId() == vtmCrew.getCrewId());
            }
        }
    }

    /**
     * Takes the id of the matching crew in the active section and marks the given crew as selected.
     */
    public VtmCrew resolveInActiveSection(VtmCrew vtmCrew) {
        TmKeyInfo activeSection = getInstance().findActiveSection();
        if (activeSection == null) {
            return vtmCrew;
        }
        // Matches by equals and stops at the first hit. The argument itself is changed and
        // returned, and the section's crews keep their flags.
        for (VtmCrew sectionCrew : activeSection.getCrews()) {
            if (sectionCrew != null && sectionCrew.equals(vtmCrew)) {
                vtmCrew.setCrewId(sectionCrew.getCrewId());
                vtmCrew.setSelected(true);
                break;
            }
        }
        return vtmCrew;
    }

    public VtmCrew findNearestItem(Location location) {
        VtmCrew vtmCrew = null;
        // A manual pick or an unknown location turns off the automatic suggestion.
        if (location == null || this.manualSelection) {
            return null;
        }
        VtmCrew activeItem = getActiveItem();
        for (VtmCrew vtmCrew2 : getItems(false)) {
            // Every enabled crew whose area holds the location and that is not the active crew
            // qualifies. Each later candidate replaces the earlier result, so the last qualifying
            // crew in catalogue order decides.
            if (GeoUtils.isInArea(location, vtmCrew2) && !vtmCrew2.equals(activeItem)) {
                if (vtmCrew2.getPosition() == null || activeItem == null || activeItem.getPosition() == null) {
                    vtmCrew = vtmCrew2;
                } else {
                    // With both positions known, the result is whatever GeoUtils.getNearest
                    // returns for this candidate and the active crew.
                    vtmCrew = GeoUtils.getNearest(location, vtmCrew2, activeItem);
                }
            }
        }
        return vtmCrew;
    }

    public void clearSelections() {
        getInstance().selectItem(null);
        // All section flags are cleared, because markSectionSelected treats null as matching
        // nothing.
        getInstance().markSectionSelected(null);
    }

    public List<VtmCrew> getItems(boolean z) {
        ArrayList arrayList = new ArrayList();
        // Read once before the loop, so the flag updates below do not change which crew is
        // compared.
        VtmCrew activeItem = getActiveItem();
        VtmGroupInfo vtmGroupInfo = this.groupInfo;
        if (vtmGroupInfo != null && vtmGroupInfo.getSections() != null) {
            for (TmKeyInfo section : this.groupInfo.getSections()) {
                if (!(section == null || section.getCrews() == null)) {
                    for (VtmCrew vtmCrew : section.getCrews()) {
                        // With z true, a crew equal to one already collected is skipped, so a crew
                        // listed in two sections appears once, taken from the first section.
                        if (vtmCrew != null && vtmCrew.isEnabled() && (!z || !arrayList.contains(vtmCrew))) {
                            // Side effect: each collected crew's flag is reset to whether its id
                            // equals the active crew's, so copies of the active crew in other
                            // sections become selected too.
                            vtmCrew.setSelected(activeItem != null && activeItem.getCrewId() == vtmCrew.getCrewId());
                            arrayList.add(vtmCrew);
                        }
                    }
                }
            }
        }
        return arrayList;
    }

    public List<TmKeyInfo> getSections() {
        ArrayList arrayList = new ArrayList();
        VtmGroupInfo vtmGroupInfo = this.groupInfo;
        if (!(vtmGroupInfo == null || vtmGroupInfo.getSections() == null)) {
            for (TmKeyInfo section : this.groupInfo.getSections()) {
                // Keeps each non-null section once by equals; the list is empty when no catalogue
                // is loaded.
                if (section != null && !arrayList.contains(section)) {
                    arrayList.add(section);
                }
            }
        }
        return arrayList;
    }

    public List<VtmCrew> getSectionItems(String str) {
        VtmGroupInfo vtmGroupInfo = this.groupInfo;
        if (vtmGroupInfo == null || vtmGroupInfo.getSections() == null) {
            return null;
        }
        for (TmKeyInfo section : this.groupInfo.getSections()) {
            if (!(section == null || section.getCrews() == null || !section.getTmKey().equals(str))) {
                // Returns the section's own crew list. Unlike the empty lists elsewhere, the
                // result is null when nothing is loaded or no section with crews has the key.
                return section.getCrews();
            }
        }
        return null;
    }

    public VtmCrew getSelectedItem() {
        return this.selectedItem;
    }

    public TmKeyInfo getSelectedSection() {
        return this.selectedSection;
    }

    public VtmCrew getActiveItem() {
        VtmGroupInfo vtmGroupInfo = this.groupInfo;
        if (!(vtmGroupInfo == null || vtmGroupInfo.getSections() == null)) {
            for (TmKeyInfo section : this.groupInfo.getSections()) {
                if (!(section == null || section.getCrews() == null)) {
                    for (VtmCrew vtmCrew : section.getCrews()) {
                        // Returns the first flagged crew in section order; unlike
                        // findCurrentActiveItem, it need not belong to the active section.
                        if (vtmCrew != null && vtmCrew.isSelected()) {
                            return vtmCrew;
                        }
                    }
                }
            }
        }
        return null;
    }

    public VtmCrew findCurrentActiveItem() {
        TmKeyInfo activeSection = getInstance().findActiveSection();
        if (!(activeSection == null || activeSection.getCrews() == null)) {
            for (VtmCrew vtmCrew : activeSection.getCrews()) {
                if (vtmCrew != null && vtmCrew.isSelected()) {
                    return vtmCrew;
                }
            }
        }
        return null;
    }

    public TmKeyInfo findActiveSection() {
        VtmGroupInfo vtmGroupInfo = this.groupInfo;
        if (!(vtmGroupInfo == null || vtmGroupInfo.getSections() == null)) {
            for (TmKeyInfo section : this.groupInfo.getSections()) {
                if (section != null && section.isSelected()) {
                    return section;
                }
            }
        }
        return null;
    }

    public String getActiveSectionName() {
        if (findActiveSection() != null) {
            // findActiveSection runs twice, and both calls scan the same flags.
            return findActiveSection().getTmKey();
        }
        return null;
    }

    public PublishSubject<TmKeyInfo> getSelectionSubject() {
        return this.selectionSubject;
    }

    public String getSectionDescription(String str) {
        VtmGroupInfo vtmGroupInfo = this.groupInfo;
        if (!(vtmGroupInfo == null || vtmGroupInfo.getSections() == null)) {
            for (TmKeyInfo section : this.groupInfo.getSections()) {
                if (section != null && section.getTmKey().equals(str)) {
                    return section.getDescription();
                }
            }
        }
        // An unknown key or a missing catalogue yields an empty string, not null.
        return "";
    }

    public List<TmKeyInfo> getSectionsContaining(VtmCrew vtmCrew) {
        ArrayList arrayList = new ArrayList();
        if (vtmCrew != null) {
            VtmGroupInfo vtmGroupInfo = this.groupInfo;
            if (vtmGroupInfo != null && vtmGroupInfo.getSections() != null) {
                for (TmKeyInfo section : this.groupInfo.getSections()) {
                    if (!(section == null || section.getCrews() == null)) {
                        for (VtmCrew vtmCrew2 : section.getCrews()) {
                            // Only enabled crews count, and each section is added at most once
                            // even if it lists the crew twice.
                            if (vtmCrew2 != null && vtmCrew2.equals(vtmCrew) && vtmCrew2.isEnabled() && !arrayList.contains(section)) {
                                arrayList.add(section);
                            }
                        }
                    }
                }
            }
        }
        return arrayList;
    }

    public boolean hasItems() {
        // XOR with true negates, so this is true when at least one enabled crew exists.
        return getItems(true).isEmpty() ^ true;
    }

    public boolean canAutoSelect() {
        // disable() turns this off until reset clears the flag.
        return GroupSelectionStorage.isAutoSelectEnabled() && !this.disabled;
    }

    public boolean hasSingleMatchingSection() {
        List<TmKeyInfo> unmodifiableList = Collections.unmodifiableList(getSections());
        List<TmKeyInfo> arrayList = new ArrayList<>();
        VtmCrew activeItem = getActiveItem();
        if (activeItem == null) {
            // With no active crew, the answer is simply whether exactly one section exists.
            return unmodifiableList.size() == 1;
        }
        for (TmKeyInfo section : unmodifiableList) {
            if (section != null && section.getCrews() != null) {
                for (VtmCrew vtmCrew : section.getCrews()) {
                    // Unlike getSectionsContaining, disabled crews count here; break stops after
                    // the first match in each section.
                    if (vtmCrew != null && vtmCrew.equals(activeItem)) {
                        arrayList.add(section);
                        break;
                    }
                }
            }
        }
        return arrayList.size() == 1;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public boolean isUsed() {
        return this.used;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean hasSections() {
        return getSections().isEmpty() ^ true;
    }

    public VtmGroupInfo saveInfo(VtmGroupInfo vtmGroupInfo) {
        try {
            applyInfo(vtmGroupInfo);
            return vtmGroupInfo;
        } catch (Throwable throwable) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler, and the
            // original exception propagates unwrapped.
            throw sneakyThrow(throwable);
        }
    }

    public io.reactivex.Completable loadInfo() {
        if (this.groupInfo != null) {
            // Already loaded: completes at once without reading the source again.
            return Observable.empty().ignoreElements();
        }
        // Nothing runs until subscription. Maybe.fromCallable completes empty when load returns
        // null, so saveInfo is skipped, and exceptions from loading or saving arrive as onError.
        return Maybe.fromCallable(GroupSourceProvider::load).map(new GroupInfoSaver(this)).ignoreElement();
    }

    /**
     * The city list: the available crews (cities), each once when distinct is true.
     */
    public List<VtmCrew> getGroups(boolean distinct) {
        return getItems(distinct);
    }

    /**
     * The chosen city, null when none is selected.
     */
    public VtmCrew getCurrentCrew() {
        return getActiveItem();
    }

    public VtmCrew findActiveItem() {
        return getActiveItem();
    }

    /**
     * Id of the chosen city, null when none is selected.
     */
    public Object getCurrentGroupId() {
        VtmCrew activeItem = getActiveItem();
        // The id is boxed into the returned Object.
        return activeItem != null ? activeItem.getCrewId() : null;
    }

    /**
     * A city picked from the list, remembered until it is applied or dropped.
     */
    public void setPendingGroup(VtmCrew vtmCrew) {
        // Like setSelectedItem, this also sets manualSelection.
        setSelectedItem(vtmCrew);
    }

    public void selectGroup(VtmCrew vtmCrew) {
        setSelectedItem(vtmCrew);
    }

    /**
     * Makes the city the chosen one, with its company when it has only one.
     */
    public void setCurrentGroup(VtmCrew vtmCrew) {
        // The order matters: selectSingleSection reads the active crew from the flags that
        // selectItem has just set.
        selectItem(vtmCrew);
        selectSingleSection();
    }

    /**
     * Stores the catalogue with the current choices.
     */
    public void save() {
        if (this.groupInfo != null) {
            // Does nothing when no catalogue is loaded; unlike applyInfo, nothing is sent to
            // analytics.
            GroupInfoStorage.save(this.groupInfo);
        }
    }

    /**
     * Opened from the launch flow, the city list offers a way back (the checked flag).
     */
    public void setStartedFromLaunch(boolean startedFromLaunch) {
        // Shares the checked field with setChecked and isChecked.
        this.checked = startedFromLaunch;
    }

    /**
     * The company (section) the app works with now.
     */
    public TmKeyInfo getCurrentGroup() {
        return findActiveSection();
    }

    public TmKeyInfo getSelectedKeyInfo() {
        return findActiveSection();
    }

    /**
     * Key of the chosen company (its tm_key), the group id of the backend requests.
     */
    public String getGroupId() {
        return getActiveSectionName();
    }

    public String getVtmKey() {
        return getActiveSectionName();
    }

    /**
     * There is more than one city to choose from.
     */
    public boolean isEnabled() {
        // Counts distinct enabled crews.
        return getItems(true).size() > 1;
    }

    public boolean isCitySelectionNeeded() {
        return isEnabled();
    }

    public boolean isVtmSelectionNeeded() {
        // Counts distinct sections, whatever crews they hold.
        return getSections().size() > 1;
    }

    /**
     * The picked city is served by more than one company, which the user then chooses.
     */
    public boolean isVtmSelectionRequired() {
        return hasMultipleSectionsForSelected();
    }

    public boolean isInitialized() {
        return !isInfoMissing();
    }

    /**
     * The catalogue is not loaded (a fresh process): the app has to start from the start screen.
     */
    public boolean isRestartNeeded() {
        return isInfoMissing();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the checked exception escapes
        // without being wrapped.
        throw (T) thrown;
    }
}
