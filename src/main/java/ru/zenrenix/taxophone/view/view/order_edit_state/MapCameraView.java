/*
 * A route line as a MapEvent: it holds the route points instead of one position and says it is not
 * a marker, so drawing code treats it as a line. Width and colour are read from app resources on
 * each call; stroke colour and width equal the line's.
 */
package ru.zenrenix.taxophone.view.view.order_edit_state;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The route drawn on the map: a line through the points, in the accent colour.
 */
public class MapCameraView extends MapEvent {

    public static final int ROUTE_ID = -104;

    /**
     * Line width in dp.
     */
    private static final float LINE_WIDTH_DP = 4f;

    private final MapPoint[] points;

    public MapCameraView(MapPoint[] points) {
        // No position and drawable 0, so getImageViews gives an empty list.
        super(ROUTE_ID, null, 0);
        this.points = points;
    }

    @Override
    public boolean isMarker() {
        // Makes MarkerStyles rank routes 0, drawn first.
        return false;
    }

    public MapPoint[] getPoints() {
        return points;
    }

    public float getLineWidth() {
        // Converts dp to pixels, e.g. 4 dp at density 2.0 gives 8 px.
        return LINE_WIDTH_DP * TaxophoneApplication.instance().getResources().getDisplayMetrics().density;
    }

    public int getLineColor() {
        return ContextCompat.getColor(TaxophoneApplication.instance(), R.color.accent);
    }

    public int getStrokeColor() {
        return getLineColor();
    }

    public float getStrokeWidth() {
        return getLineWidth();
    }
}
