package ru.zenrenix.taxophone.screens.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.zenrenix.taxophone.ui.fragment.DefaultFragment;
import ru.zenrenix.taxophone.view.view.mapping.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import ru.zenrenix.taxophone.view.view.order_edit_state.MarkersDisplayType;

/**
 * A map with the route of the order selected in the history (AppState's selected item).
 */
public class OrderTrackFragment extends DefaultFragment {
    private AbstractMapView mapView;
    private boolean trackRequested;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        mapView = new MapViewFactory().create(getContext(), null);
        root.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (trackRequested) {
            showTrack();
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.resetMapState();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView = null;
        super.onDestroyView();
    }

    /**
     * Draws the track now, or once the map exists when the fragment is not shown yet.
     */
    public void showTrack() {
        trackRequested = true;
        if (mapView != null) {
            mapView.setMarkersDisplayingType(markersDisplayType());
            mapView.refresh();
        }
    }

    /**
     * What the map shows: the order's route.
     */
    protected MarkersDisplayType markersDisplayType() {
        return MarkersDisplayType.ORDERS_HISTORY;
    }
}
