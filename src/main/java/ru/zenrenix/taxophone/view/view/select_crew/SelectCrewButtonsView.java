/*
 * Builds the bottom button bar of the crew selection screen: a confirm button, an auto-search
 * button, a cancel button and an "open list" hint. Clicks are routed through the OrderManager and
 * CrewCache singletons and passed on to a SelectCrewListener. The constructor inflates the layout
 * and binds the confirm and auto-search clicks, while refreshView sets the button texts and binds
 * the cancel click, so cancel does nothing until refreshView has run. updateCrewState shows or
 * hides the confirm button and the hint. Every visibility change ends in updateGuidelines, which
 * moves two guidelines depending on how many buttons are visible.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.dialogs.MessageDialog;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.utils.AppUtils;
import ru.zenrenix.taxophone.utils.animation.ViewUtils;
import ru.zenrenix.taxophone.utils.animation.ViewUtils2;
import ru.zenrenix.taxophone.view.activities.base.DialogActivity;
import ru.zenrenix.taxophone.view.view.base.ConstrainedTextView;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.order_edit_state.CrewFilter;
import ru.zenrenix.taxophone.view.view.order_edit_state.CrewListMode;

public class SelectCrewButtonsView extends BaseViewSwapLayout {

    /**
     * Host callbacks; cancelOrder hands the host a success callback and an error handler, so the
     * host performs the cancellation and reports the outcome back into this view.
     */
    public interface SelectCrewListener {
        void onAutoSearchSelected();
        void onCrewConfirmed();
        void onOrderCancelled();
        void cancelOrder(OrderStatusView.Callback callback, OrderStatusView.ErrorHandler onError);
    }

    private ConstraintLayout rootLayout;
    private View confirmButton;
    private View autoSearchButton;
    private View cancelOrderButton;
    private TextView openListTextView;

    /**
     * Set once by the first layout pass of the hint; until then it stays 0, so expand or collapse
     * calls made earlier animate to or from zero height.
     */
    private int messageInitialHeight;
    /**
     * Set by an auto-search click or setAutoSearchStarted and never cleared here.
     */
    private boolean autoSearchStarted;
    private SelectCrewListener listener;

    private Guideline startGuideline;
    private Guideline endGuideline;

    /**
     * Selects which CrewCache list hasCrewsToShow inspects; it is separate from the CrewListMode
     * passed to updateCrewState.
     */
    private CrewFilter filterState = CrewFilter.NEAREST;

    public SelectCrewButtonsView(Context context) {
        super(context);
        inflateViews();
    }

    /**
     * Error path of cancelOrder: the user sees the dialog first, then the exception is logged.
     */
    private void handleError(Throwable exception) {
        showUnableToCancelDialog();
        Logger.getInstance().logException(exception);
    }

    private void hideOpenList() {
        openListTextView.setVisibility(GONE);
        updateGuidelines();
    }

    private void showOpenList() {
        openListTextView.setAlpha(1);
        updateGuidelines();
    }

    /**
     * With no listener the click is ignored; otherwise success leads to notifyCancelConfirmed and
     * failure to handleError.
     */
    private void requestCancelOrder(View v) {
        if (listener != null) {
            listener.cancelOrder(
                () -> notifyCancelConfirmed(),
                e -> handleError(e)
            );
        }
    }

    private void sendAutoSearchEvent() {
        AnalyticsTracker.getInstance().logEventBc("on_auto_search",  new Bundle());
    }

    private void sendCrewConfirmEvent() {
        AnalyticsTracker.getInstance().logEventBc("on_crew_confirm", new Bundle());
    }

    private void bindCancelButton() {
        View button = cancelOrderButton.findViewById(R.id.order_button_clickable_back);
        if (button != null) {
            button.setOnClickListener(v -> requestCancelOrder(v));
        }
    }

    private void showUnableToCancelDialog() {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(getContext().getString(R.string.dialog_about_unable_to_cancel_order_title));
        dialog.setMessage(getContext().getString(R.string.dialog_about_unable_to_cancel_order_msg));
        dialog.setButtonText(getContext().getString(R.string.app_ok));
        // The view's context must be a DialogActivity, since its fragment manager hosts the
        // dialog.
        DialogActivity activity = (DialogActivity) getContext();
        dialog.show(activity.getSupportFragmentManager(), null, activity);
    }

    private void setAutoSearchButtonText() {
        if (autoSearchButton != null) {
            ConstrainedTextView description = autoSearchButton.findViewById(R.id.button_text);
            if (description != null) {
                description.setLimitedText(getResources().getString(R.string.select_crew_view_auto_search_button).toLowerCase());
            }
        }
    }

    /**
     * Scales each side by 1.25 and truncates, e.g. 8px becomes 10 and 6px becomes 7 (7.5
     * truncated). It runs once from setButtonIcons; calling it again would compound.
     */
    private void  enlargePadding(ImageView image) {
        int left = (int) ((double)image.getPaddingLeft() * 1.25);
        int top = (int) ((double)image.getPaddingTop() * 1.25);
        int right = (int) ((double)image.getPaddingRight() * 1.25);
        int bottom = (int) ((double)image.getPaddingBottom() * 1.25);
        image.setPadding(left, top, right, bottom);
        image.requestLayout();
    }

    private void setCancelButtonText() {
        if (cancelOrderButton != null) {
            ConstrainedTextView description = cancelOrderButton.findViewById(R.id.button_text);
            if (description != null) {
                description.setLimitedText(getResources().getString(R.string.tariff_increased_dialog_cancel_btn).toLowerCase());
            }
        }
    }

    private void setConfirmButtonText() {
        if (confirmButton != null) {
            ConstrainedTextView description = confirmButton.findViewById(R.id.button_text);
            if (description != null) {
                description.setLimitedText(getResources().getString(R.string.bottom_view_confirm_bnt_txt).toLowerCase());
            }
        }
    }

    /**
     * The 500 ms fade must begin before the params change so the guideline move is animated;
     * params are written only when the percent differs, avoiding a needless relayout.
     */
    private void updateGuidelines() {
        ConstraintLayout constraintLayout = rootLayout;
        Transition transition = new Fade();
        transition.setDuration(500);
        TransitionManager.beginDelayedTransition(constraintLayout, transition);

        ConstraintLayout.LayoutParams startParams = (ConstraintLayout.LayoutParams) startGuideline.getLayoutParams();
        float startValue = getStartGuidelinePercent();
        if (startParams.guidePercent != startValue) {
            startParams.guidePercent = startValue;
            startGuideline.setLayoutParams(startParams);
        }

        ConstraintLayout.LayoutParams endParams = (ConstraintLayout.LayoutParams) endGuideline.getLayoutParams();
        float endValue = getEndGuidelinePercent();
        if (endParams.guidePercent != endValue) {
            endParams.guidePercent = endValue;
            endGuideline.setLayoutParams(endParams);
        }
    }

    // Two visible buttons get wider side margins than one or three.
    private float getEndGuidelinePercent() {
        return hasTwoVisibleButtons() ? .88f : .93f;
    }

    /**
     * Mirrors the end guideline: 0.12 and 0.88 with two buttons, 0.07 and 0.93 otherwise, keeping
     * the margins symmetric.
     */
    private float getStartGuidelinePercent() {
        return hasTwoVisibleButtons() ? .12f : .07f;
    }

    /**
     * A filter other than the three known ones leaves crews null and yields false. Otherwise true
     * only when at least one non-null crew is not assigned per OrderManager, e.g. [assigned A,
     * null] gives false.
     */
    private boolean hasCrewsToShow() {
        List<Crew> crews = null;
        if (filterState.equals(CrewFilter.NEAREST)) {
            crews = CrewCache.getInstance().getActiveCrews();
        } else if (filterState.equals(CrewFilter.MOST_RATED)) {
            crews = CrewCache.getInstance().getCrews();
        } else if (filterState.equals(CrewFilter.FAVOURITE)) {
            crews = CrewCache.getInstance().getFavouriteCrews();
        }
        List<Crew> filteredCrews = new ArrayList<>();
        if (crews != null && !crews.isEmpty()) {
            for (Crew crew : crews) {
                if (crew != null && !OrderManager.getInstance().isCrewAssigned(crew)) {
                    filteredCrews.add(crew);
                }
            }
        } else {
            return false;
        }
        return !filteredCrews.isEmpty();
    }

    /**
     * findViews must run first, because the icon and click setup dereference the buttons it looks
     * up.
     */
    private void inflateViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_activity_buttons_view, this, true);
        findViews();
        setButtonIcons();
        bindConfirmClick();
        bindAutoSearchClick();
        setupOpenListView();
    }

    private void bindAutoSearchClick() {
        View button = autoSearchButton.findViewById(R.id.order_button_clickable_back);
        if (button != null) {
            button.setOnClickListener(v -> onAutoSearchClicked(v));
        }
    }

    private void bindConfirmClick() {
        View button = confirmButton.findViewById(R.id.order_button_clickable_back);
        if (button != null) {
            button.setOnClickListener(v -> onCallConfirmClicked(v));
        }
    }

    private void setButtonIcons() {
        if (autoSearchButton != null) {
            ImageView image = autoSearchButton.findViewById(R.id.order_button_image);
            if (image != null) {
                image.setImageDrawable(AppUtils.getDrawable(R.drawable.ic_auto_search));
            }
        }

        if (cancelOrderButton != null) {
            ImageView image = cancelOrderButton.findViewById(R.id.order_button_image);
            if (image != null) {
                image.setImageDrawable(AppUtils.getDrawable(R.drawable.ic_order_cancel));
                enlargePadding(image);
            }
        }

        if (confirmButton != null) {
            ImageView image = confirmButton.findViewById(R.id.order_button_image);
            if (image != null) {
                image.setImageDrawable(AppUtils.getDrawable(R.drawable.ic_confirm));
            }
        }
    }

    /**
     * The hint is made VISIBLE but transparent so the layout pass measures its real height without
     * showing it.
     */
    private void setupOpenListView() {
        openListTextView.setText(R.string.select_crew_open_list);
        openListTextView.setAlpha(0);
        openListTextView.setVisibility(VISIBLE);
        // Measure the hint once while invisible, then show or hide it.
        openListTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener makes the measurement run only on the first layout.
                openListTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                messageInitialHeight = openListTextView.getMeasuredHeight();

                // Outside mode F the hint stays gone; in mode F it shows only when no crew is
                // selected and CrewCache allows the list, and its alpha is restored.
                if (!CrewCache.getInstance().isModeF()) {
                    openListTextView.setVisibility(GONE);
                } else {
                    int visibility = OrderManager.getInstance().getSelectedCrew() == null && CrewCache.getInstance().canShowCrewList() ? VISIBLE : GONE;
                    openListTextView.setVisibility(visibility);
                    openListTextView.setAlpha(1);
                }
            }
        });
    }

    private void findViews() {
        rootLayout = findViewById(R.id.root);
        cancelOrderButton = findViewById(R.id.cancel_order_button);
        confirmButton = findViewById(R.id.confirm_button);
        // Confirm starts hidden and transparent; setConfirmButtonVisible restores the alpha.
        confirmButton.setVisibility(GONE);
        confirmButton.setAlpha(0);
        autoSearchButton = findViewById(R.id.auto_search_button);
        openListTextView = findViewById(R.id.select_crew_open_list);
        startGuideline = findViewById(R.id.guideline_0);
        endGuideline = findViewById(R.id.guideline_1);
    }

    /**
     * Exactly two visible buttons returns true; one or three return false.
     */
    private boolean hasTwoVisibleButtons() {
        int visibleButtonsCount = 0;
        if (confirmButton.getVisibility() == VISIBLE) {
            visibleButtonsCount++;
        }
        if (autoSearchButton.getVisibility() == VISIBLE) {
            visibleButtonsCount++;
        }
        if (cancelOrderButton.getVisibility() == VISIBLE) {
            visibleButtonsCount++;
        }
        return visibleButtonsCount == 2;
    }

    /**
     * The selected crew is cleared even with no listener; stopping crew updates and notifying the
     * host happen only when a listener is set.
     */
    private void onAutoSearchClicked(View v) {
        autoSearchStarted = true;
        AnalyticsTracker.getInstance().trackAutoSearch();
        sendAutoSearchEvent();
        OrderManager.getInstance().setSelectedCrew(null);
        if (listener != null) {
            OrderManager.getInstance().stopCrewsUpdate();
            listener.onAutoSearchSelected();
        }
    }

    /**
     * The analytics user id and event are sent even when no listener is set.
     */
    private void onCallConfirmClicked(View v) {
        if (listener != null) {
            OrderManager.getInstance().stopCrewsUpdate();
            CrewCache.getInstance().setConfirmedByCall(true);
            listener.onCrewConfirmed();
        }
        AnalyticsTracker.getInstance().setUserId("by_call_button");
        sendCrewConfirmEvent();
    }

    /**
     * Reached only through the callback given in requestCancelOrder, which was issued while a
     * listener was set.
     */
    private void notifyCancelConfirmed() {
        listener.onOrderCancelled();
    }

    /**
     * The parameter shadows the CrewFilter field. Confirm appears only with a crew to show in
     * SINGLE_ITEM mode, and the guidelines are updated after its animation. A shown crew collapses
     * the hint; otherwise the hint expands only if it is gone and hasCrewsToShow finds an
     * unassigned crew.
     */
    public void updateCrewState(boolean hasCrewToShow, CrewListMode filterState) {
        ViewUtils2.animateVisibility(confirmButton, hasCrewToShow && filterState != null && filterState.equals(CrewListMode.SINGLE_ITEM), () -> updateGuidelines());

        if (hasCrewToShow) {
            if (openListTextView.getVisibility() == VISIBLE) {
                ViewUtils.collapse(openListTextView, messageInitialHeight, () -> hideOpenList());
            }
        } else {
            if (openListTextView.getVisibility() == GONE && hasCrewsToShow()) {
                ViewUtils.expand(openListTextView, messageInitialHeight, () -> showOpenList());
            }
        }
    }

    public void setAutoSearchStarted() {
        autoSearchStarted = true;
    }

    /**
     * The alpha is reset because findViews left the button at 0, which would keep it invisible
     * even when VISIBLE.
     */
    public void setConfirmButtonVisible(boolean visible) {
        if (confirmButton.getAlpha() != 1) {
            confirmButton.setAlpha(1);
        }
        confirmButton.setVisibility(visible ? VISIBLE : GONE);
        updateGuidelines();
    }

    public int getMessageInitialHeight() {
        return messageInitialHeight;
    }

    public View getOpenListTextView() {
        return openListTextView;
    }

    /**
     * The cancel click is bound here rather than at construction, and the guidelines are
     * recomputed for the current buttons.
     */
    @Override
    public void refreshView() {
        setConfirmButtonText();
        setAutoSearchButtonText();
        setCancelButtonText();
        bindCancelButton();
        updateGuidelines();
    }

    public boolean isAutoSearchStarted() {
        return autoSearchStarted;
    }

    public void setFilterState(CrewFilter filterState) {
        this.filterState = filterState;
    }

    public void setListener(SelectCrewListener listener) {
        this.listener = listener;
    }
}
