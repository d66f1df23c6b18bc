/*
 * Finds the guide drawables once when constructed and serves one GuidePageFragment per found
 * resource id, which shows that picture as a centered image.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * One page per guide picture. The pictures are the drawables guide_page_1, guide_page_2, ... that
 * the build ships, in that order; the first missing number ends the guide.
 */
public class GuidesPagerAdapter extends FragmentPagerAdapter {
    private final List<Integer> pages;

    public GuidesPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // Looks resources up through the application context, so the page list is fixed for the
        // adapter's lifetime.
        pages = findPages(TaxophoneApplication.getApplication());
    }

    public static List<Integer> findPages(Context context) {
        List<Integer> pages = new ArrayList<>();
        // getIdentifier returns 0 for a name with no resource, which ends the loop.
        int page = context.getResources().getIdentifier("guide_page_1", "drawable", context.getPackageName());
        while (page != 0) {
            pages.add(page);
            // After adding page n the list has n entries, so this asks for n + 1; e.g. with pages
            // 1 and 2 present and 3 missing, the list ends with two ids.
            page = context.getResources().getIdentifier("guide_page_" + (pages.size() + 1), "drawable",
                    context.getPackageName());
        }
        return pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Fragment getItem(int position) {
        return GuidePageFragment.newInstance(pages.get(position));
    }

    public static class GuidePageFragment extends Fragment {

        static GuidePageFragment newInstance(int drawableRes) {
            Bundle args = new Bundle();
            // The resource id travels in the arguments bundle, so a fragment recreated by the
            // system still knows its picture.
            args.putInt("drawable", drawableRes);
            GuidePageFragment fragment = new GuidePageFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView image = new ImageView(inflater.getContext());
            // FIT_CENTER scales the whole picture into the page without cropping.
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageResource(requireArguments().getInt("drawable"));
            return image;
        }
    }
}
