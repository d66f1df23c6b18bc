/*
 * Feeds a ViewPager from a list of crew types: setItems copies the list, getCount and getItem read
 * that copy, and each page is a CrewGroupDetailFragment built for the type at its position.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.orderhistory.CrewGroupDetailFragment;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * One tariff card (CrewGroupDetailFragment) per crew type. A new list rebuilds every page.
 */
public class CrewGroupPagerAdapter extends FragmentStatePagerAdapter {

    private List<CrewType> items = new ArrayList<>();

    public CrewGroupPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setItems(List<CrewType> items) {
        // Copies the list, so later edits to the caller's list do not change the page count; null
        // gives no pages.
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<>();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return CrewGroupDetailFragment.newInstance(items.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every old fragment as gone makes the pager destroy and recreate all pages
        // after a data change.
        return POSITION_NONE;
    }
}
