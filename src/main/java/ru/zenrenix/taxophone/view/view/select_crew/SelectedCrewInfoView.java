/*
 * Shows one crew's car details, driver names and driver photo, taken from the Crew passed to
 * setAvailableCrew. The name and photo work is done by CrewListAdapter2.CrewInfoBinder. The binder
 * shares this view's CompositeDisposable, so clearResources, which runs on detach, also drops its
 * pending loads. The clickable area is enabled only while OrderManager holds no order.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.reactivex.disposables.CompositeDisposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.view.adapters.CrewListAdapter2;
import ru.zenrenix.taxophone.view.view.CarInfoView;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class SelectedCrewInfoView extends BaseViewSwapLayout {

    private Crew crew;

    private CarInfoView carInfoView;

    private ImageView driverPhoto;

    private ProgressBar driverPhotoLoadWaitBar;
    private TextView driverName0;
    private TextView driverName1;
    private TextView driverName2;
    private View divider;
    private View clickableArea;

    private final CompositeDisposable disposables = new CompositeDisposable();

    private CrewListAdapter2.CrewInfoBinder crewInfoBinder;

    public SelectedCrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        crewInfoBinder = new CrewListAdapter2.CrewInfoBinder(disposables, getContext());

        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view, this, true);
        carInfoView = root.findViewById(R.id.car_info_view);
        // crew is still null here, because the constructor runs initViews before any setter can be
        // called.
        carInfoView.setSelectedCrew(crew);
        carInfoView.setDisplayType(CarInfoView.DisplayType.STATE);
        driverPhoto = root.findViewById(R.id.driver_photo);
        driverPhotoLoadWaitBar = root.findViewById(R.id.driver_photo_load_wait_bar);
        driverName0 = root.findViewById(R.id.driver_name_0);
        driverName1 = root.findViewById(R.id.driver_name_1);
        driverName2 = root.findViewById(R.id.driver_name_2);
        divider = root.findViewById(R.id.divider);
        clickableArea = root.findViewById(R.id.clickable_area);
    }

    public void refresh() {
        refreshView();
    }

    /**
     * When the photo feature is on, a non-empty photo URL is loaded directly; otherwise the binder
     * loads the crew photo itself. With the feature off, a crew that has phones gets the default
     * photo, while a crew whose phones are null has its photo and names hidden. A null crew only
     * clears Glide's memory cache.
     */
    @Override
    public void refreshView() {
        if (crew != null) {
            if (carInfoView != null) {
                carInfoView.setSelectedCrew(crew);
                carInfoView.updateView();
            }

            String[] phones = crew.getPhones();
            crewInfoBinder.bindNames(crew, driverName0, driverName1, driverName2);
            driverPhoto.setVisibility(View.VISIBLE);
            if (CrewCache.getInstance().isDriverPhotoEnabled()) {
                String photoUrl = crew.getPhotoUrl();
                if (TextUtils.isEmpty(photoUrl)) {
                    crewInfoBinder.loadCrewPhoto(driverPhoto, crew, driverPhotoLoadWaitBar);
                }
                else {
                    crewInfoBinder.loadPhotoFromUrl(driverPhoto, photoUrl, driverPhotoLoadWaitBar, crew);
                }
            }
            else if (phones != null) {
                driverPhoto.setImageDrawable(Crew.getDefaultPhoto());
            }
            else {
                driverPhoto.setImageDrawable(null);
                driverPhoto.setVisibility(View.GONE);
                crewInfoBinder.hideDriverNames(driverName0, driverName1, driverName2);
            }

            // The divider is made fully transparent on every refresh, so it stays invisible.
            divider.setAlpha(0f);
            boolean enable = crew != null && OrderManager.getInstance().getOrder() == null;
            clickableArea.setEnabled(enable);
        }
        else {
            Glide.get(TaxophoneApplication.instance()).clearMemory();
        }
    }

    /**
     * CompositeDisposable.clear disposes the current subscriptions but keeps the container usable,
     * so photos can load again if the view is attached again.
     */
    public void clearResources() {
        disposables.clear();

        if (carInfoView != null) {
            carInfoView.clear();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        clearResources();
        super.onDetachedFromWindow();
    }

    /**
     * Refreshes at once, so passing null clears Glide's memory cache straight away.
     */
    public void setAvailableCrew(Crew crew) {
        this.crew = crew;
        refreshView();
    }
    /**
     * A null type is ignored and the current one kept, which is STATE unless it was changed
     * earlier.
     */
    public void setCarInfoState(CarInfoView.DisplayType displayType) {
        if (displayType != null) {
            carInfoView.setDisplayType(displayType);
        }
    }
}
