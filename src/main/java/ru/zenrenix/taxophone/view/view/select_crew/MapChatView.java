/*
 * Shows a map overlay with a titled top bar, a finish button, a current-location button and a
 * centre pin. Taps on these are forwarded to an optional MapChatListener. initViews inflates the
 * layout and runs findViews before the setup methods, because each setup method uses the fields
 * that findViews fills. The WorkMode, applied in refreshView, decides whether the finish button
 * and pin are shown. Whether the current-location button can be clicked is set from outside
 * through enableIfLocationKnown or setCurrentLocationEnabled.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.ViewDisplay;
import ru.zenrenix.taxophone.view.view.ViewDisplay.DisplayState;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;

public class MapChatView extends BaseViewSwapLayout {

    /**
     * Each callback takes no arguments; a tap is dropped when no listener is set.
     */
    public interface MapChatListener {
        void onTopBarClicked();

        void onFinishClicked();

        void onCurrentLocationClicked();
    }

    /**
     * CHAT shows the finish button and pin; DRIVER_LOCATION hides both.
     */
    public enum WorkMode {
        CHAT,
        DRIVER_LOCATION
    }

    private MapChatListener listener;
    private DisplayState displayState;
    private WorkMode workMode;

    TopBarView topBar;
    private Button finishButton;
    private View currentLocationButton;
    private PinView pinView;

    public MapChatView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Sets the title, back button state, accent background and click handler, then calls
     * refreshView last so that it runs after every property has been set.
     */
    private void setupTopBar() {
        topBar.setShouldShowTitle(true);
        topBar.setTitle(getResources().getString(R.string.chat_msg_map_header));
        topBar.setBackButtonState(true, false);
        topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
        topBar.setCloseByTouching(false);
        topBar.setClickListener(this::onTopBarClicked);
        topBar.refreshView();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_chat_view,
                this, true);

        findViews();
        setupTopBar();
        setupFinishButton();
        setupCurrentLocationButton();
        setupPin();
    }

    private void setupFinishButton() {
        finishButton.setText(R.string.fragment_referral_code_checked_button);
        finishButton.setOnClickListener(this::onFinishClicked);
    }

    private void setupCurrentLocationButton() {
        currentLocationButton.setOnClickListener(this::onCurrentLocationClicked);
        // The tinted icon goes onto a separate image child, because the view that receives clicks
        // is a different view in the layout.
        final Drawable tintedDrawable = GraphicsUtils.getTintedDrawable(R.drawable.icon_pointer_active,
                R.color.map_buttons_color);
        final ImageView image = findViewById(R.id.current_location_button_image);
        image.setImageDrawable(tintedDrawable);
    }

    private void setupPin() {
        pinView.setPoint(0);
        pinView.hideAddress(false);
    }

    private void findViews() {
        topBar = findViewById(R.id.top_bar_view);
        finishButton = findViewById(R.id.geocoding_finish);
        currentLocationButton = findViewById(R.id.current_location_button_clickable);
        pinView = findViewById(R.id.pre_screen_position_pin);
    }

    private void onTopBarClicked(View view) {
        if (null != listener) {
            listener.onTopBarClicked();
        }
    }

    private void onFinishClicked(View view) {
        if (null != listener) {
            listener.onFinishClicked();
        }
    }

    private void onCurrentLocationClicked(View view) {
        if (null !=listener) {
            listener.onCurrentLocationClicked();
        }
    }

    public ViewDisplay.DisplayState getDisplayState() {
        return displayState;
    }

    public WorkMode getWorkMode() {
        return workMode;
    }

    /**
     * A null workMode is handled the same as CHAT, so both views stay visible. DRIVER_LOCATION
     * uses GONE, so the button and pin also give up their layout space.
     */
    @Override
    public void refreshView() {
        if (workMode == null) {
            finishButton.setVisibility(VISIBLE);
            pinView.setVisibility(VISIBLE);
            return;
        }
        switch (workMode) {
            case CHAT:
                finishButton.setVisibility(VISIBLE);
                pinView.setVisibility(VISIBLE);
                break;
            case DRIVER_LOCATION:
                finishButton.setVisibility(GONE);
                pinView.setVisibility(GONE);
                break;
        }
    }

    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
    }

    /**
     * Only changes whether the finish button is enabled; its visibility still follows refreshView.
     */
    public void setFinishButtonEnabled(boolean enabled) {
        finishButton.setEnabled(enabled);
    }

    public void setListener(MapChatListener listener) {
        this.listener = listener;
    }

    /**
     * Calls refreshView on the top bar after setting the new title, just as setupTopBar does.
     */
    public void setTopBarTitle(int titleResId) {
        topBar.setTitle(getResources().getString(titleResId));
        topBar.refreshView();
    }

    /**
     * Only stores the mode; nothing changes on screen until refreshView runs.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }
    /**
     * Returns without a change when location is null or either coordinate is exactly 0; for
     * example, latitude 55.7 with longitude 0 leaves the button as it was. This method only ever
     * enables the button.
     */
    public void enableIfLocationKnown(Location location) {
        if (location == null || location.getLongitude() == 0 || location.getLatitude() == 0) {
            return;
        }

        currentLocationButton.setClickable(true);
        currentLocationButton.setFocusable(true);
    }
    /**
     * Unlike enableIfLocationKnown, this can also turn clicking and focus off.
     */
    public void setCurrentLocationEnabled(boolean enabled) {
        currentLocationButton.setClickable(enabled);
        currentLocationButton.setFocusable(enabled);
    }
}
