package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crew.cache.data.settings.CrewSettings;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

/**
 * The car of a crew: its description, number and, on the order screen, the crew's rating. Lines
 * without a value are hidden.
 */
public class CarInfoView extends LinearLayout {

    public enum DisplayType {
        STATE,
        HISTORY
    }

    private final TextView carView;
    private final TextView numberView;
    private final TextView ratingView;

    private Crew crew;
    private DisplayType displayType = DisplayType.STATE;

    public CarInfoView(Context context) {
        this(context, null);
    }

    public CarInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        carView = addLine(R.color.primary_text_color);
        numberView = addLine(R.color.primary_text_color);
        ratingView = addLine(R.color.secondary_text_color);
    }

    private TextView addLine(int colorRes) {
        TextView line = new TextView(getContext());
        line.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        line.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.secondary_text_size));
        line.setMaxLines(2);
        line.setEllipsize(TextUtils.TruncateAt.END);
        line.setVisibility(GONE);
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return line;
    }

    public void setSelectedCrew(Crew crew) {
        this.crew = crew;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void updateView() {
        if (crew == null) {
            clear();
            return;
        }
        setLine(carView, crew.getCarInfo());
        setLine(numberView, crew.getNumber());
        boolean showRating = displayType == DisplayType.STATE && CrewSettings.isModeC() && crew.getRating() > 0;
        setLine(ratingView, showRating ? String.format(Locale.getDefault(), "★ %.1f", crew.getRating()) : null);
    }

    private void setLine(TextView line, String text) {
        line.setText(text);
        line.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void clear() {
        crew = null;
        setLine(carView, null);
        setLine(numberView, null);
        setLine(ratingView, null);
    }
}
