/*
 * Hosts a ViewPager of crew groups inside this view and logs swipe analytics at most once per half
 * second. The protected initPager inflates the pager into this view, builds a fragment adapter,
 * then registers the page listener and sets the adapter. Each page selection stores its index in
 * currentPage and goes through trackPageSwipe, which logs an event, clears swipeReady and starts a
 * 500 ms timer on the io scheduler that sets it again. The indicator, listener and selected crew
 * type are stored by setters for subclass code.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.adapters.CrewGroupPagerAdapter;
import ru.zenrenix.taxophone.view.view.order_edit_state.OrderEditState;

public abstract class CrewGroupPagerView extends BaseViewSwapLayout {

    public interface CrewGroupListener {
        void onCancel();

        void onCrewItemSelected(OrderEditState orderEditState);
    }

    protected ViewPager pager;

    protected TabLayout indicator;

    protected CrewGroupPagerAdapter adapter;

    protected CrewGroupListener listener;

    /**
     * Index of the last page reported by onPageSelected; stays 0 until the first selection.
     */
    protected int currentPage;

    protected CrewType selectedCrewType;

    protected io.reactivex.disposables.Disposable swipeTimer;
    /**
     * Gate for swipe logging: true means the next page selection logs an event.
     */
    private boolean swipeReady = true;

    public CrewGroupPagerView(Context context) {
        super(context);
    }

    public CrewGroupPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Declared to throw Exception so the method reference fits the RxJava Action passed to
     * subscribe.
     */
    private void resetSwipeFlag() throws Exception {
        swipeReady = true;
    }

    /**
     * Selections arriving while the gate is closed are not logged, so a burst of swipes within 500
     * ms counts as one event.
     */
    private void trackPageSwipe() {
        if (swipeReady) {
            swipeReady = false;
            AnalyticsTracker.getInstance().logEventBc("on_crew_group_swipe", new Bundle());

            scheduleSwipeReset();
        }
    }

    // Allows the next swipe to be tracked after a short delay
    private void scheduleSwipeReset() {
        // The timer's Disposable is kept in swipeTimer; a timer error goes to Logger instead of
        // leaving the gate closed silently.
        swipeTimer = io.reactivex.Completable.timer(500, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(() -> resetSwipeFlag(), Logger.getInstance()::logException);
    }

    /**
     * Inflation attaches the layout to this view (attachToRoot true), so findViewById searches the
     * inflated tree.
     */
    protected void initPager() {
        pager = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_crew_group_detail_info_pager_view, this, true)
                .findViewById(R.id.pager);

        // The adapter must exist before initPageListener, which ends by setting it on the pager.
        initAdapter();
        initPageListener();
    }

    protected void initAdapter() {
        // A fragment adapter needs the activity's support FragmentManager; with any other context
        // adapter stays null and the pager gets no adapter.
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getContext();
            adapter = new CrewGroupPagerAdapter(activity.getSupportFragmentManager());
        }
    }

    protected void initPageListener() {
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            // Only onPageSelected(int) acts: it records the page index and may log a swipe.
            @Override
            public void onPageSelected(int i) {
                currentPage = i;
                trackPageSwipe();
            }
        };

        // The listener is added before the adapter is set.
        pager.addOnPageChangeListener(pageListener);

        pager.setAdapter(adapter);
    }

    public void setIndicator(TabLayout indicator) {
        this.indicator = indicator;
    }

    public void setListener(CrewGroupListener listener) {
        this.listener = listener;
    }

    public void setSelectedCrewType(CrewType crewType) {
        this.selectedCrewType = crewType;
    }
}
