/*
 * Keeps the app-wide set of known crews in two lists and fills them from the reactive streams of
 * CrewLoader. The ordinary list crews takes merges from three streams and is replaced outright by
 * a fourth, while the copy-on-write snapshot crewsConcurrent takes merges from the track stream.
 * Each map step returns the received batch unchanged, so subscribers see that batch, not the
 * merged cache. Photo loaders build deferred Single or Completable values sized from Android
 * dimension resources. Most other getters forward to CrewSettings, CrewListUtils or the config
 * repository, and getInstance creates the one shared instance on first use.
 */
package ru.zenrenix.taxophone.crew.cache;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.order.data.TokenEncoder;
import ru.zenrenix.taxophone.crewloading.CrewListUtils;
import ru.zenrenix.taxophone.crewloading.CrewLoader;
import ru.zenrenix.taxophone.crew.cache.data.settings.CrewSettings;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewEvent;
import ru.zenrenix.taxophone.utils.DateUtils;

public class CrewCache {
    /**
     * Shared instance; reset sets it back to null, so the next getInstance builds a fresh cache
     * with empty lists and a new token, while holders of the old reference keep using the old
     * object.
     */
    private static CrewCache instance;

    /**
     * Snapshot filled by the track stream; its copy-on-write iterators see the contents as they
     * were when each iterator was created and never throw ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<Crew> crewsConcurrent;
    /**
     * Main crew list; merged into by three streams and swapped for the caller's own list by
     * replaceCrewsSync, so the object behind it can change.
     */
    private List<Crew> crews;

    /**
     * Stays 0 until setTimeout is called, which makes getConnectionTimeout return 0 until then
     * unless the configured value is smaller.
     */
    private long timeout;
    /**
     * Raw token text, set at construction, by refreshToken or by setToken.
     */
    private String token;
    private boolean sortingEnabled;
    private boolean confirmedByCall;
    /**
     * Subscription made by startUpdates; isUpdating reads its disposed state.
     */
    private io.reactivex.disposables.Disposable updates;

    private CrewCache() {
        crewsConcurrent = new CopyOnWriteArrayList<>();
        crews = new ArrayList<>();
        token = generateToken();
    }

    /**
     * Token text is the current time as formatted by DateUtils.
     */
    private String generateToken() {
        return DateUtils.format(DateUtils.now());
    }

    public static CrewCache getInstance() {
        if (instance == null) {
            instance = new CrewCache();
        }
        return instance;
    }

    /**
     * Merges into crews and hands the batch back unchanged so a map step can pass it downstream;
     * appendCrewList and addCrews do exactly the same.
     */
    private List appendCrews(List newCrews) {
        this.mergeInto(this.crews, newCrews);
        return newCrews;
    }

    /**
     * Same as appendCrews, but the merge targets the snapshot instead of crews.
     */
    private List appendSnapshot(List newCrews) {
        this.mergeInto(this.crewsConcurrent, newCrews);
        return newCrews;
    }

    private List appendCrewList(List newCrews) {
        this.mergeInto(this.crews, newCrews);
        return newCrews;
    }

    private List addCrews(List newCrews) {
        this.mergeInto(this.crews, newCrews);
        return newCrews;
    }

    /**
     * Stores the caller's list object itself, so later merges, clearCrews and getCrewList all act
     * on that object.
     */
    private List replaceCrews(List newCrews) {
        this.crews = newCrews;
        return newCrews;
    }

    /**
     * Any return value of CrewListUtils.merge is discarded, so merged crews reach the cache only
     * through changes made to target.
     */
    private void mergeInto(List<Crew> target, List<Crew> source) {
        CrewListUtils.merge(target, source);
    }

    private List<Crew> prepareCrews(List<Crew> list) {
        return CrewListUtils.prepareCrews(list);
    }

    // Crews of the snapshot that are left out of the prepared list lose their tracks.
    public List<Crew> detachStale() {
        // The prepared list is built once before the loop, so every snapshot crew is checked
        // against the same result; contains relies on Crew equality.
        List prepared = this.prepareCrews(this.crewsConcurrent);
        CopyOnWriteArrayList snapshot = this.crewsConcurrent;
        if (snapshot != null) {
            Iterator iterator = snapshot.iterator();

            while (iterator.hasNext()) {
                Crew crew = (Crew) iterator.next();
                if (crew != null && !prepared.contains(crew)) {
                    // A new empty LinkedList for each crew, so no two detached crews share one
                    // track list.
                    crew.setTracks(new LinkedList());
                }
            }
        }

        return prepared;
    }

    public int getStateCount() {
        return CrewSettings.getStateCount();
    }

    public List<Crew> getCrews() {
        return CrewListUtils.getCrews(this.crews);
    }

    public List<Crew> getCrewsFrom(List<Crew> list) {
        return CrewListUtils.getCrews(list);
    }

    public List<Crew> getActiveCrews() {
        return CrewListUtils.getActiveCrews(this.crews);
    }

    public Crew getFirstCrew() {
        // Reads the first crew of the prepared snapshot, not of crews.
        return CrewListUtils.getFirstCrew(this.prepareCrews(this.crewsConcurrent));
    }

    public boolean isModeA() {
        return CrewSettings.isModeA();
    }

    public boolean isModeB() {
        return CrewSettings.isModeB();
    }

    public boolean isModeC() {
        return CrewSettings.isModeC();
    }

    public boolean isSortingEnabled() {
        return this.sortingEnabled;
    }

    public boolean containsCrew(List<Crew> list, Crew crew) {
        return CrewListUtils.containsCrew(list, crew);
    }

    public boolean isModeD() {
        return CrewSettings.isModeD();
    }

    public boolean isModeE() {
        return CrewSettings.isModeE();
    }

    public boolean isModeF() {
        return CrewSettings.isModeF();
    }

    public boolean isModeG() {
        return CrewSettings.isModeG();
    }

    public boolean isModeH() {
        return CrewSettings.isModeH();
    }

    public boolean isModeI() {
        return CrewSettings.isModeI();
    }

    /**
     * Public entry used by SetCrewsFunction, so loadCrews merges here when its Single emits.
     */
    public List appendCrewsSync(List newCrews) {
        this.appendCrews(newCrews);
        return newCrews;
    }

    public boolean isSameCrews(List<Crew> first, List<Crew> second) {
        return CrewListUtils.isSameCrews(first, second);
    }

    public boolean hasCrews() {
        List list = this.crews;
        // False both when the list is null and when it is empty.
        return list != null && list.size() > 0;
    }

    /**
     * Public entry used by UpdateSnapshotFunction in loadCrewsList.
     */
    public List updateSnapshot(List newCrews) {
        this.appendSnapshot(newCrews);
        return newCrews;
    }

    public void clearCrews() {
        List list = this.crews;
        if (list != null) {
            list.clear();
        }

    }

    public void clearSnapshot() {
        CopyOnWriteArrayList list = this.crewsConcurrent;
        if (list != null) {
            list.clear();
        }

    }

    /**
     * Public entry used by AddCrewsFunction, so both loadCrewsFromServer and startUpdates merge
     * through here.
     */
    public List appendCrewsCopy(List newCrews) {
        this.appendCrewList(newCrews);
        return newCrews;
    }

    /**
     * Only the static reference is dropped; this object's lists, token and running subscription
     * stay as they are.
     */
    public void reset() {
        instance = null;
    }

    /**
     * Replaces the token with a fresh timestamp; the encoded form is produced only by getToken.
     */
    public void refreshToken() {
        this.token = this.generateToken();
    }

    /**
     * Public entry used by AddAllCrewsFunction in loadCrewsRemote.
     */
    public List addAllCrews(List newCrews) {
        this.addCrews(newCrews);
        return newCrews;
    }

    public List<Crew> filterCrews(List<Crew> list, boolean flag) {
        return CrewListUtils.filterCrews(list, this.isModeI(), flag);
    }

    /**
     * Public entry used by ReplaceCrewsFunction in loadCrewsSecondary; the stream's list becomes
     * the cache's list.
     */
    public List replaceCrewsSync(List newCrews) {
        this.replaceCrews(newCrews);
        return newCrews;
    }

    public List<Crew> getSnapshot() {
        // Returns the live snapshot object, so callers see later merges and clearSnapshot.
        return crewsConcurrent;
    }

    public Single<List<Crew>> loadCrews() {
        // The merge happens inside map when the Single emits, not when loadCrews is called.
        return CrewLoader.observeCrews().map(new SetCrewsFunction(this));
    }

    public Integer getCrewIndex(List<Crew> list, Crew crew) {
        return CrewListUtils.getCrewIndex(list, crew);
    }

    public Single<Crew> loadCrewPhoto(Crew crew) {
        // getDimension gives pixels as a float; the cast drops the fraction, so 120.75 becomes
        // 120.
        int width = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.extra_large_margin);
        int height = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.available_crew_item_photo_height);
        // Nothing loads until subscription; the callable then loads the car photo on the
        // subscribing thread and emits the same crew.
        return Single.fromCallable(new CrewPhotoSizeCallable(crew, width, height));
    }

    public List<Crew> getCrewList() {
        // Live reference, same object as getCrewsList returns.
        return crews;
    }

    public Single<Crew> loadDriverPhoto(Crew crew) {
        int size = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.driver_photo_size);
        return Single.fromCallable(new DriverPhotoCallable(crew, size));
    }

    public String getCrewsString() {
        return CrewListUtils.toCrewsString(this.crews);
    }

    public Completable loadPhotoAsync(Crew crew, int width, int height) {
        // Deferred: the loader call runs only when the Completable is subscribed.
        return Completable.fromAction(() -> CrewLoader.loadCarPhotoAsync(crew, width, height));
    }

    public String getToken() {
        // A null or empty token is regenerated from the current time before use.
        if (TextUtils.isEmpty(token)) {
            token = generateToken();
        }
        // The raw text is logged before encoding.
        DateUtils.log(token);
        token = TokenEncoder.encode(token);
        return token;
    }

    public io.reactivex.Flowable<List<Crew>> loadCrewsList() {
        // Track feed that updates the snapshot rather than crews.
        return CrewLoader.observeCrewTracks()
                .map(new UpdateSnapshotFunction(this));
    }

    public long getLastUpdateTime() {
        return CrewSettings.getLastUpdateTime();
    }

    public io.reactivex.Flowable<List<Crew>> loadCrewsFromServer() {
        // Feed that startUpdates subscribes to for background merging into crews.
        return CrewLoader.observeAvailableCrews()
                .map(new AddCrewsFunction(this));
    }

    public Single<Crew> loadCrewPhotoAndDisplay(Crew crew) {
        int width = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.extra_large_margin);
        int height = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.available_crew_item_photo_height);
        // The Completable finishes when the loader call returns, and toSingle then emits the crew
        // supplied by CrewPreloadCallable.
        return io.reactivex.Completable.fromAction(() -> CrewLoader.loadCarPhotoAsync(crew, width, height))
                .toSingle(new CrewPreloadCallable(crew));
    }

    public io.reactivex.Flowable<List<Crew>> loadCrewsRemote() {
        // Feed of crew info merged into crews through addAllCrews.
        return CrewLoader.observeCrewsInfo()
                .map(new AddAllCrewsFunction(this));
    }

    public Crew getCrewAt(int i) {
        return CrewListUtils.getCrewAt(this.crews, i);
    }

    public io.reactivex.Flowable<List<Crew>> loadCrewsSecondary() {
        // Per-minute feed that replaces crews with each emitted list instead of merging.
        return CrewLoader.observeCrewsEveryMinute()
                .map(new ReplaceCrewsFunction(this));
    }

    public void processQueue(Queue<CrewEvent> queue) {
        CrewListUtils.processQueue(queue);
    }

    public String getDeviceModel() {
        return CrewSettings.getDeviceModel();
    }

    public void setSortingEnabled(boolean sortingEnabled) {
        this.sortingEnabled = sortingEnabled;
    }

    public String getDeviceName() {
        return CrewSettings.getDeviceName();
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAppVersion() {
        return CrewSettings.getAppVersion();
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public int getRetryCount() {
        return CrewSettings.getRetryCount();
    }

    public double getTimeoutSeconds() {
        return CrewSettings.getTimeout() * 1000.0D;
    }

    public boolean isOnlineMode() {
        return CrewSettings.isOnlineMode();
    }

    public List<Crew> getCrewsList() {
        return this.crews;
    }

    public int getRequestState() {
        return CrewSettings.getRequestState();
    }

    public long getConnectionTimeout() {
        // Example: timeout 3000 and a configured 10000 give 3000; a timeout left at 0 gives 0.
        long configured = (long) TaxophoneApplication.instance().getResources().getInteger(R.integer.check_connection_timeout);
        return Math.min(timeout, configured);
    }

    public List<Crew> getAvailableCrews() {
        return CrewListUtils.getAvailableCrews(this.crews);
    }

    public List<Crew> getAvailableCrewsFrom(List<Crew> list) {
        return CrewListUtils.getAvailableCrews(list);
    }

    /**
     * Radius of the crews whose tracks are loaded around the client; 0 or less for no limit.
     */
    public double getTracksRadius() {
        return ru.zenrenix.taxophone.core.config.CostEstimateRepository.getInstance().getDouble("crews_tracks_radius");
    }

    /**
     * Period of the crew track requests in milliseconds; 5000 when the option is unset.
     */
    public long getTracksUpdateInterval() {
        long interval = ru.zenrenix.taxophone.core.config.CostEstimateRepository.getInstance().getLong("crews_tracks_update_interval");
        // Negative values fall back to 5000 as well, not only 0.
        return interval > 0 ? interval : 5000L;
    }

    public String getLastUpdateToken() {
        // Same result as getToken, including the regeneration, logging and encoding.
        return getToken();
    }

    public boolean isDriverPhotoEnabled() {
        return ru.zenrenix.taxophone.core.config.CostEstimateRepository.getInstance().getBoolean("show_driver_photo");
    }

    /**
     * Crews are drawn and timed on the map.
     */
    public boolean isCrewsEnabled() {
        // True whenever mode G is off.
        return !isModeG();
    }

    public boolean canShowCrewList() {
        return isModeF();
    }

    public List<Crew> getFavouriteCrews() {
        // Same result as getAvailableCrews; no separate favourite filter is applied.
        return getAvailableCrews();
    }

    public void setConfirmedByCall(boolean confirmedByCall) {
        this.confirmedByCall = confirmedByCall;
    }

    /**
     * The crews around are being loaded periodically.
     */
    public boolean isUpdating() {
        // A null subscription means startUpdates has never subscribed; once the stream completes
        // or fails, the subscription reports disposed, so startUpdates can subscribe again.
        return updates != null && !updates.isDisposed();
    }

    public boolean isEnabled() {
        return isUpdating();
    }

    /**
     * Crews are known.
     */
    public boolean isValid() {
        return hasCrews();
    }

    /**
     * Starts loading the available crews into the cache in the background.
     */
    public void startUpdates() {
        // Calls while a subscription is live do nothing, so repeated calls don't stack
        // subscriptions.
        if (!isUpdating()) {
            // Items are ignored because AddCrewsFunction has already merged them; errors are
            // handed to the logger instead of going unhandled.
            updates = loadCrewsFromServer()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(crews -> { }, ru.zenrenix.taxophone.logging.Logger.getInstance()::logException);
        }
    }

    public Single<Crew> loadCrew(Crew crew) {
        // Alias for loadCrewPhotoAndDisplay.
        return loadCrewPhotoAndDisplay(crew);
    }

    public Single<Crew> loadCrewInfo(Crew crew) {
        // Alias for loadDriverPhoto.
        return loadDriverPhoto(crew);
    }
}
