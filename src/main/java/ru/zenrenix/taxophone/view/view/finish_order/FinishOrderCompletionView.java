/*
 * Builds the end-of-trip feedback screen: a 0 to 5 star rating, a horizontal list of choice chips,
 * blacklist and favourite toggles for the crew, a free-text comment, and a footer button that
 * submits everything. Construction inflates the layout and prepares views. refreshView must then
 * run to attach the rating listener, lay out the crew buttons and wire the footer, because those
 * listeners are set nowhere else. Each star change drives updateChoices, which swaps the chip list
 * and clears choices in the shared OrderManager singleton. The footer either leaves comment mode
 * or submits the rating, the combined choice-and-comment text and the crew state through
 * OrderManager, then notifies the CompletionListener.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderChoice;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.adapters.AdapterHolder;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;

public class FinishOrderCompletionView extends BaseViewSwapLayout {

    /**
     * Holds the feedback request subscription so onDetachedFromWindow can clear it and drop
     * callbacks after the view leaves the window.
     */
    @SuppressWarnings({"ConstantConditions"})
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Star value that produced the current chip list; -1 means no rating has been applied yet, so
     * the first updateChoices call to 0, 3, 4 or 5 clears the order's choices.
     */
    private int lastChoiceMode = -1;

    private ConstraintLayout rootLayout;
    private TopBarView topBar;
    private OrderStatisticsView statisticsView;
    private LinkToOtherViewView commentLink;
    private LinkToOtherViewView awardLink;
    private RecyclerView choiceRecycler;
    private RatingBar ratingBar;
    private TextView ratingComment;
    private View ratingDivider;
    private TextView blacklistButton;
    private TextView favoritesButton;
    private FooterButtonView footerButton;
    private EditText commentEdit;
    /**
     * Pending crew state: "usual", "black" or "favourite". It starts from the crew's stored state
     * and is written to the crew only in sendFeedback.
     */
    private String crewState;

    /**
     * Set on the first user rating change so refreshView no longer resets the rating comment text
     * to its default hint.
     */
    private boolean ratingTouched;
    /**
     * Views faded in for comment mode; finishViews are faded out at the same time, and
     * showFinishMode reverses both.
     */
    private List<View> commentViews;
    private List<View> finishViews;
    private AdapterHolder choiceAdapter;
    private CompletionListener listener;

    /**
     * Last comment confirmed with the footer button; stays null until then, and edits left through
     * the top bar back button are not kept here.
     */
    private @Nullable
    String commentText;
    /**
     * Whole-star rating, 0 when nothing is chosen; canSubmit and reportRatingChanged treat any
     * value above 0 as a real rating.
     */
    private int rating = 0;
    private int choiceMode = -1;

    /**
     * True only for a 3-star rating; read by the chip list's touch interceptor during drags.
     */
    private boolean choiceLocked;
    /**
     * Footer clicks read this to choose between saving the comment and submitting the feedback.
     */
    private DisplayMode displayMode = DisplayMode.FINISH;

    public FinishOrderCompletionView(Context context) {
        super(context);

        init();
    }

    /**
     * The award link and its divider are always hidden here; only the label and colours are set.
     */
    private void setupAwardLink() {
        awardLink.setTextResource(R.string.finish_order_user_award_hint);
        awardLink.setArrowColor(R.color.accent);
        awardLink.setTextColor(R.color.finish_order_choice_text_color);
        awardLink.setVisibility(View.GONE);
        findViewById(R.id.divider_2).setVisibility(View.GONE);
    }

    /**
     * Finds how many chips of answer_item_width fit across the screen, with small_margin on both
     * sides. It stops at the first count whose overflow exceeds half a chip, then nudges the list
     * by at most half a chip so a partly visible chip hints at scrolling. Example: screen 1080,
     * item 300, margin 20 gives 740, 440, 140, then -160 at four chips, which breaks the loop. The
     * 160 overflow is capped at 150, so the list scrolls 150 px. If no break happens in 8 tries,
     * the 8-chip overflow is used, and a non-negative result means no scroll.
     */
    private void applyChoiceSpacing() {
        int itemWidth = (int) getResources().getDimension(R.dimen.answer_item_width);
        int choiceMargin = (int) getResources().getDimension(R.dimen.small_margin);
        int screenWidth = ScreenUtils.getScreenWidth();
        int additionalSpace = 0;

        for (int index = 1; index <= 8; ++index) {
            additionalSpace = screenWidth - (itemWidth * index + choiceMargin * 2);

            if (additionalSpace < 0 && Math.abs(additionalSpace) > itemWidth * 0.5) {
                break;
            }
        }

        if (additionalSpace < 0) {
            // смещение не больше половины ширины элемента
            int spacePerHalf = (Math.abs(additionalSpace) > (itemWidth * 0.5) ?
                    (int) (itemWidth * 0.5) :
                    Math.abs(additionalSpace));

            // The 100 ms delay lets the RecyclerView lay out the newly set items before scrolling.
            new Handler().postDelayed(() -> {
                scrollChoicesTo(spacePerHalf);
            }, 100);
        }
    }

    private void setupCommentLink() {
        commentLink.setTextResource(R.string.finish_order_user_comment_hint);
        commentLink.setArrowColor(R.color.accent);
        commentLink.setTextColor(R.color.finish_order_choice_text_color);
        commentLink.getClickable().setOnClickListener(this::onCommentLinkClick);
    }

    /**
     * Disables the rating bar and footer until the request answers, so a second submit cannot
     * start meanwhile. The crew object is updated locally with the pending crewState before the
     * request is sent.
     */
    private void sendFeedback() {
        setRatingEnabled(false);

        Crew crew = getAvailableCrew();

        if (crew != null) {
            crew.setState(crewState);
        }

        // отправка статистики о добавлении ЧЧ
        if (crewState.equals("black")) {
            AnalyticsTracker.getInstance().trackBlacklistAdded();
            reportBlacklistAdded();
        }

        // отправка статистики о добавлении в избранное
        if (crewState.equals("favourite")) {
            AnalyticsTracker.getInstance().trackFavoriteAdded();
            reportFavoriteAdded();
        }

        reportRatingChanged();
        reportFeedbackChanged();
        reportCommentAdded();
        AnalyticsTracker.getInstance().trackRating(rating); // отправка статистики об оценке

        // Sends the whole-star rating and the merged choice/comment text on the io scheduler; both
        // outcomes come back on the main thread to re-enable input and notify the listener.
        Disposable orderFeedbackDisposable = OrderManager.getInstance().sendOrderFeedback(rating, getCommentText())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFeedbackSent, this::onFeedbackError);

        disposables.add(orderFeedbackDisposable);
    }

    private void setupCommentViews() {
        // Double-brace initialisation builds the list once; it is wrapped read-only because only
        // the show*Mode methods iterate it.
        commentViews = Collections.unmodifiableList(new ArrayList<View>() {{
            add(topBar);
            add(commentEdit);
        }});
    }

    private void setupRatingTouchListener() {
        ratingBar.setOnTouchListener(this::onRatingTouch);
    }

    /**
     * Configured for comment mode: the back button click returns to finish mode without saving the
     * typed comment.
     */
    private void setupTopBar() {
        topBar.setTitle(getContext().getString(R.string.finish_order_user_comment_hint));
        topBar.setClickListener(this::onTopBarClick);
        topBar.setBackButtonState(true, false);
        topBar.setShouldShowTitle(true);
        topBar.setBackgroundType(BackgroundType.WHITE);
        topBar.refreshView();
    }

    /**
     * The drawable swap is the only visual cue that a rating exists; unselected is used while the
     * rating is 0.
     */
    private void setRatingBarSelected() {
        ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.selected_rating_bar));
    }

    /**
     * Must run before every other setup method, since all of them read these fields.
     */
    private void findViews() {
        rootLayout = findViewById(R.id.elements_root);
        topBar = findViewById(R.id.top_bar_view);
        statisticsView = findViewById(R.id.finish_order_statistics);
        commentLink = findViewById(R.id.finish_order_comment_link);
        awardLink = findViewById(R.id.finish_order_award_link);
        choiceRecycler = findViewById(R.id.choice_recycler);
        ratingBar = findViewById(R.id.finish_order_rating);
        ratingComment = findViewById(R.id.finish_order_rating_comment);
        ratingDivider = findViewById(R.id.finish_order_rating_divider);
        blacklistButton = findViewById(R.id.finish_order_btn_add_to_blacklist);
        favoritesButton = findViewById(R.id.finish_order_btn_add_to_favorites);
        footerButton = findViewById(R.id.finish_order_comment_and_button);
        commentEdit = findViewById(R.id.order_comment);
    }

    private void setRatingBarUnselected() {
        ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.unselected_rating_bar));
    }

    /**
     * Toggles one choice in OrderManager and rebuilds the chip list for the current choiceMode, so
     * checkmarks always mirror OrderManager's selection rather than the adapter's own state.
     */
    private void onChoiceClicked(OrderManager orderManager, int position) {
        List<AdapterHolder.ChoiceItem> choices = choiceAdapter.getItems();

        // Rejects a null list; the position comes from the adapter's click callback.
        if (choices != null && choices.size() >= position) {
            AdapterHolder.ChoiceItem choice = choices.get(position);
            OrderChoice orderChoice = new OrderChoice(choice.getTextId());

            // A fresh OrderChoice built from the text id is looked up in OrderManager, so the
            // toggle depends on how OrderManager matches choices.
            if (orderManager.isChoiceSelected(orderChoice)) {
                orderChoice.setSelected(false);
                orderManager.removeService(orderChoice);
            } else {
                orderChoice.setSelected(true);
                orderManager.addChoice(orderChoice);
            }

            choiceAdapter.setItems(buildChoiceItems(getChoicesForMode(choiceMode)));
            choiceAdapter.refresh();
        }
    }

    /**
     * Copies the payment total into the analytics tracker before the finish click is tracked;
     * skipped when no payment options are loaded.
     */
    private void reportPaymentOptions() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (paymentOptions != null) {
            AnalyticsTracker.getInstance().setOrderAmount(paymentOptions.getTotalAmount());
        }
    }

    /**
     * Used when both crew modes are on: both buttons show side by side with the divider.
     */
    private void showCrewButtons() {
        blacklistButton.setVisibility(View.VISIBLE);
        blacklistButton.setText(R.string.finish_order_add_crew_button_negative_text);
        favoritesButton.setVisibility(View.VISIBLE);
        favoritesButton.setText(R.string.finish_order_add_crew_button_positive_text);
        setRatingDividerVisibility(View.VISIBLE);
    }

    /**
     * Loads the last confirmed comment into the editor, dropping any unconfirmed text from an
     * earlier visit.
     */
    private void onCommentLinkClick(View ignored) {
        commentEdit.setText(commentText);
        showCommentMode();
    }

    /**
     * Cross-fades over 200 ms: finish views fade out and become INVISIBLE, with alpha reset to 1
     * for the next fade-in, while comment views fade in from 0. The isShown checks skip a group
     * already in the wanted state.
     */
    private void showCommentMode() {
        if (statisticsView.isShown()) {
            for (View view : finishViews) {
                view.animate()
                        .alpha(0)
                        .setDuration(200L)
                        .withEndAction(() -> {
                            view.setVisibility(View.INVISIBLE);
                            view.setAlpha(1);
                        })
                        .start();
            }
        }

        if (!commentEdit.isShown()) {
            for (View view : commentViews) {
                view.setAlpha(0);
                view.setVisibility(View.VISIBLE);
                view.animate()
                        .alpha(1)
                        .setDuration(200L)
                        .start();
            }
        }

        footerButton.setText(R.string.fragment_referral_code_checked_button);
        commentEdit.setEnabled(true);

        // Focus and the keyboard wait 500 ms, past the 200 ms fade, so the editor is visible when
        // it takes focus.
        new Handler().postDelayed(this::focusCommentEdit, 500);
        displayMode = DisplayMode.COMMENT;
    }

    /**
     * Reverse of showCommentMode. It also shows the confirmed comment as the link subtitle, and
     * switches the link to the primary text colour once a non-empty comment exists.
     */
    private void showFinishMode() {
        if (!statisticsView.isShown()) {
            for (View view : finishViews) {
                view.setAlpha(0);
                view.setVisibility(View.VISIBLE);
                view.animate()
                        .alpha(1)
                        .setDuration(200L)
                        .start();
            }
        }

        if (commentEdit.isShown()) {
            for (View view : commentViews) {
                view.animate()
                        .alpha(0)
                        .setDuration(200L)
                        .withEndAction(() -> hideCommentView(view))
                        .start();
            }

            hideSoftKeyboard(commentEdit);
        }

        commentLink.setSubtitle(commentText);
        footerButton.setText(R.string.fragment_referral_code_checked_button);

        if (commentText != null && !commentText.isEmpty()) {
            commentLink.setTextColor(R.color.primary_text_color);
        }

        commentLink.updateView();
        displayMode = DisplayMode.FINISH;
    }

    private void onTopBarClick(View view) {
        showFinishMode();
    }

    /**
     * Single-button layout for mode A only: the blacklist button is stretched to the root's end
     * edge and the favourites button is removed. The caller applies the ConstraintSet.
     */
    private void applyBlacklistConstraints(ConstraintSet constraintSet) {
        blacklistButton.setText(R.string.finish_order_add_crew_button_negative_text);
        constraintSet.connect(R.id.finish_order_btn_add_to_blacklist, ConstraintSet.END, R.id.elements_root, ConstraintSet.END, 0);

        favoritesButton.setVisibility(View.GONE);
        favoritesButton.setText(null);
        setRatingDividerVisibility(View.VISIBLE);
    }

    /**
     * Mirror of applyBlacklistConstraints for mode B only: the favourites button spans to the
     * root's start edge.
     */
    private void applyFavoritesConstraints(ConstraintSet constraintSet) {
        favoritesButton.setText(R.string.finish_order_add_crew_button_positive_text);
        constraintSet.connect(R.id.finish_order_btn_add_to_favorites, ConstraintSet.START, R.id.elements_root, ConstraintSet.START, 0);

        blacklistButton.setVisibility(View.GONE);
        blacklistButton.setText(null);
        setRatingDividerVisibility(View.VISIBLE);
    }

    /**
     * Toggles blacklist: "black" goes back to "usual", while "usual" or "favourite" becomes
     * "black". Any other state string is left unchanged.
     */
    private void onBlacklistClick(View ignored) {
        if (crewState.equals("black")) {
            crewState = "usual";
            showNeutralButtons();
        } else if (crewState.equals("favourite") || crewState.equals("usual")) {
            crewState = "black";
            showBlacklistActive();
        }
    }

    /**
     * Switches the chip list for a star value and decides whether earlier choices are invalid.
     * Clearing happens when the rating crosses between groups: 0 clears unless already 0, 1-2
     * clears only when coming from 3-5, 3 clears unless already 3, and 4-5 clears when coming from
     * anything below 4, including the initial -1. Example: going from 5 to 2 clears, from 1 to 2
     * keeps the choices, and from 4 to 5 keeps them.
     */
    private void updateChoices(int rating) {
        choiceMode = rating;

        OrderManager orderManager = OrderManager.getInstance();

        switch (rating) {
            case 0: {
                setRatingBarUnselected();

                if (lastChoiceMode != 0) {
                    orderManager.clearOrderOptions();
                }

                choiceLocked = false;
                choiceRecycler.smoothScrollToPosition(0);

                // Fades the list out and then makes it INVISIBLE; an already invisible list is
                // left alone.
                if (choiceRecycler.getVisibility() != View.INVISIBLE) {
                    choiceRecycler.setVisibility(View.VISIBLE);
                    choiceRecycler.animate()
                            .alpha(0)
                            .setDuration(200L)
                            .withEndAction(this::hideChoices)
                            .start();
                }

                break;
            }

            case 1:
            case 2: {
                setRatingBarSelected();

                if (lastChoiceMode > 2) {
                    orderManager.clearOrderOptions();
                }

                choiceLocked = false;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != View.VISIBLE) {
                    choiceRecycler.setAlpha(0);
                    choiceRecycler.setVisibility(View.VISIBLE);
                    choiceRecycler.animate()
                            .alpha(1)
                            .setDuration(200L)
                            .start();
                }

                break;
            }

            case 3: {
                setRatingBarSelected();

                if (lastChoiceMode != 3) {
                    orderManager.clearOrderOptions();
                }

                // Only a 3-star rating locks dragging and applies the half-chip offset, because it
                // shows the full services list.
                choiceLocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != View.VISIBLE) {
                    choiceRecycler.setAlpha(0);
                    choiceRecycler.setVisibility(View.VISIBLE);
                    choiceRecycler.animate()
                            .alpha(1)
                            .setDuration(200L)
                            .start();
                }

                applyChoiceSpacing();
                break;
            }

            case 4:
            case 5: {
                setRatingBarSelected();

                if (lastChoiceMode < 4) {
                    orderManager.clearOrderOptions();
                }

                choiceLocked = false;
                choiceRecycler.smoothScrollToPosition(0);

                // This break only skips the fade-in; the item refresh after the switch still runs.
                if (choiceRecycler.getVisibility() == View.VISIBLE) {
                    break;
                }

                choiceRecycler.setAlpha(0);
                choiceRecycler.setVisibility(View.VISIBLE);
                choiceRecycler.animate()
                        .alpha(1)
                        .setDuration(200L)
                        .start();
            }
        }

        // The items are rebuilt for every star value, even when the list is hidden, so the
        // checkmarks stay in sync with OrderManager.
        choiceAdapter.setItems(buildChoiceItems(getChoicesForMode(rating)));
        // Recorded after items are rebuilt so the next call compares against this rating.
        lastChoiceMode = choiceMode;
        choiceAdapter.refresh();
    }

    private void setupFooterButton() {
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        footerButton.setClickListener(this::onFooterButtonClick);
    }

    /**
     * Mirror of onBlacklistClick: "favourite" goes back to "usual", while "usual" or "black"
     * becomes "favourite".
     */
    private void onFavoritesClick(View ignored) {
        if (crewState.equals("favourite")) {
            crewState = "usual";
            showNeutralButtons();
        } else if (crewState.equals("black") || crewState.equals("usual")) {
            crewState = "favourite";
            showFavoritesActive();
        }
    }

    /**
     * Listener used when neither crew mode is on. Half-star input is rounded up to a whole star,
     * so 2.5 becomes 3, and the comment text is set from the same CrewCache value for every
     * rating.
     */
    private void onLowRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        ratingBar.setRating((float) Math.ceil(rating));
        this.rating = (int) ratingBar.getRating();
        ratingComment.setText(CrewCache.getInstance().getAppVersion());
        updateChoices(this.rating);
    }

    /**
     * Listener used when at least one crew mode is on. It rounds up to whole stars like
     * onLowRatingChanged, then picks the comment text by rating: 5 gets the app-version string
     * plus the device model line in mode B with a favourite crew, 4 gets the app-version string,
     * and 0 to 3 get the device name.
     */
    private void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        ratingTouched = true;
        ratingBar.setRating((float) Math.ceil(rating));
        this.rating = (int) ratingBar.getRating();

        switch (this.rating) {
            case 5: {
                String ratingText = CrewCache.getInstance().getAppVersion();
                boolean isModeB = CrewCache.getInstance().isModeB();

                if (isModeB && crewState.equals("favourite")) {
                    ratingText += "\n" + CrewCache.getInstance().getDeviceModel();
                }

                ratingComment.setText(ratingText);
                break;
            }

            case 4: {
                ratingComment.setText(CrewCache.getInstance().getAppVersion());
                break;
            }

            default: {
                if (this.rating < 4) {
                    ratingComment.setText(CrewCache.getInstance().getDeviceName());
                }
            }
        }

        updateChoices(this.rating);
    }

    /**
     * Dialog "yes": keeps the crew a favourite and submits.
     */
    private void onConfirmFavorite(DialogInterface dialog, int which) {
        crewState = "favourite";
        dialog.dismiss();
        sendFeedback();
    }

    /**
     * Dialog "no": drops the favourite unless the user had already chosen blacklist, in which case
     * "black" is kept, then submits.
     */
    private void onConfirmNotBlack(DialogInterface dialog, int which) {
        if (!"black".equals(crewState)) {
            crewState = "usual";
        }

        dialog.dismiss();
        sendFeedback();
    }

    private void scrollChoicesTo(int spacePerHalf) {
        choiceRecycler.smoothScrollBy(spacePerHalf, 0);
    }

    /**
     * Success and error both re-enable input and call the listener, so the screen closes whatever
     * the outcome.
     */
    private void onFeedbackSent() throws Exception {
        setRatingEnabled(true);
        Toast.makeText(getContext(), R.string.finish_order_send_feedback_success, Toast.LENGTH_SHORT).show();

        if (listener != null) {
            listener.onCompleted();
        }
    }

    private void onFeedbackError(Throwable throwable) throws Exception {
        setRatingEnabled(true);
        Logger.getInstance().logException(throwable);
        Toast.makeText(getContext(), R.string.finish_order_send_feedback_error, Toast.LENGTH_SHORT).show();

        if (listener != null) {
            listener.onCompleted();
        }
    }

    /**
     * Always returns false so the RatingBar still handles every touch. Press shows the selected
     * drawable, and release reverts to unselected only if the rating is still 0.
     */
    private boolean onRatingTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            setRatingBarSelected();
            return false;
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (ratingBar.getRating() == 0) {
                setRatingBarUnselected();
            } else {
                setRatingBarSelected();
            }

            return false;
        }

        return false;
    }

    private void focusCommentEdit() {
        showSoftKeyboard();
        commentEdit.requestFocus();
        // Puts the cursor after any restored comment text.
        commentEdit.setSelection(commentEdit.getText().length());
    }

    private @Nullable
    Crew getAvailableCrew() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        return order != null ? order.getCrew() : null;
    }

    /**
     * Joins the text of each selected choice with ";" after turning line breaks into spaces, then
     * appends the comment in parentheses. Example: choices "Good driving" and "Clean\nsalon" with
     * comment "thanks" give "Good driving;Clean salon(thanks)". With no selected choices the bare
     * comment is returned, which may be null.
     */
    private String getCommentText() {
        List<OrderChoice> selectedServices = OrderManager.getInstance().getOrderServices();
        List<String> choiceTexts = new ArrayList<>();

        if (selectedServices != null && !selectedServices.isEmpty()) {
            for (OrderChoice selectedService : selectedServices) {
                if (selectedService != null && selectedService.isSelected()) {
                    String choiceText = getContext().getString(selectedService.getTextRes()).replaceAll("\\n", " ");
                    choiceTexts.add(choiceText);
                }
            }
        }

        String choicesText = !choiceTexts.isEmpty() ? TextUtils.join(";", choiceTexts) : "";
        String fullText;

        if (!choicesText.isEmpty()) {
            if (commentText != null && !commentText.isEmpty()) {
                fullText = choicesText + "(" + commentText + ")";
            } else {
                fullText = choicesText;
            }
        } else {
            fullText = commentText;
        }

        return fullText;
    }

    /**
     * Shared end action for comment-view fades; alpha goes back to 1 so the next fade-in starts
     * from a known state.
     */
    private void hideCommentView(View view) {
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(1);
        commentEdit.setEnabled(false);
    }

    private void hideChoices() {
        choiceRecycler.setVisibility(View.INVISIBLE);
    }

    /**
     * In comment mode this confirms the typed text into commentText and returns to finish mode; in
     * finish mode it submits. The finish click is tracked in both cases.
     */
    private void onFooterButtonClick(View ignored) {
        reportPaymentOptions();

        if (displayMode != DisplayMode.FINISH) {
            commentText = commentEdit.getText().toString();
            showFinishMode();
        } else {
            submitFeedback();
        }

        AnalyticsTracker.getInstance().trackFinishButtonClick(); // отправка статистики о нажатии на кнопку при отзыве
    }

    private void showBlacklistActive() {
        blacklistButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        blacklistButton.setCompoundDrawablesWithIntrinsicBounds(null, GraphicsUtils.getDrawable(R.drawable.icon_ban_active), null, null);
        favoritesButton.setTextColor(ContextCompat.getColor(getContext(), R.color.finish_order_choice_text_color));
        favoritesButton.setCompoundDrawablesWithIntrinsicBounds(null, GraphicsUtils.getTintedDrawable(R.drawable.icon_favorite_inactive, R.color.finish_order_choice_text_color), null, null);
    }

    private void showFavoritesActive() {
        favoritesButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        favoritesButton.setCompoundDrawablesWithIntrinsicBounds(null, GraphicsUtils.getDrawable(R.drawable.icon_favorite_active), null, null);
        blacklistButton.setTextColor(ContextCompat.getColor(getContext(), R.color.finish_order_choice_text_color));
        blacklistButton.setCompoundDrawablesWithIntrinsicBounds(null, GraphicsUtils.getTintedDrawable(R.drawable.icon_ban_inactive, R.color.finish_order_choice_text_color), null, null);
    }

    /**
     * Anything worth sending: a star rating, a non-empty confirmed comment, or a crew-state change
     * that isCrewConflict detects.
     */
    private boolean canSubmit() {
        return rating > 0 || commentText != null && !commentText.isEmpty() || isCrewConflict();
    }

    private void showNeutralButtons() {
        favoritesButton.setTextColor(ContextCompat.getColor(getContext(), R.color.finish_order_choice_text_color));
        favoritesButton.setCompoundDrawablesWithIntrinsicBounds(null, GraphicsUtils.getTintedDrawable(R.drawable.icon_favorite_inactive, R.color.finish_order_choice_text_color), null, null);
        blacklistButton.setTextColor(ContextCompat.getColor(getContext(), R.color.finish_order_choice_text_color));
        blacklistButton.setCompoundDrawablesWithIntrinsicBounds(null, GraphicsUtils.getTintedDrawable(R.drawable.icon_ban_inactive, R.color.finish_order_choice_text_color), null, null);
    }

    /**
     * Only mode B counts. It is a change when the crew's stored state (or "usual" with no crew)
     * and the pending state differ between "favourite" and "usual", or when the pending state is
     * "black". Example: stored "favourite" and pending "usual" is a change, while both "usual" is
     * not.
     */
    private boolean isCrewConflict() {
        boolean isModeB = CrewCache.getInstance().isModeB();
        boolean isConflict = false;

        if (isModeB) {
            Crew crew = getAvailableCrew();
            String initialCrewState = crew != null ? crew.getState() : "usual";

            if (initialCrewState.equals("favourite") && crewState.equals("usual") ||
                    initialCrewState.equals("usual") && crewState.equals("favourite") ||
                    crewState.equals("black")) {
                isConflict = true;
            }
        }

        return isConflict;
    }

    /**
     * Chooses the crew button layout from the two CrewCache modes: both modes show both buttons,
     * one mode shows the matching button across the full width, and neither hides both. The cloned
     * ConstraintSet is applied only in the last two cases.
     */
    private void updateCrewButtons() {
        boolean isModeA = CrewCache.getInstance().isModeA();
        boolean isModeB = CrewCache.getInstance().isModeB();

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);

        if (isModeA && isModeB) {
            showCrewButtons();
        } else if (isModeA || isModeB) {
            if (isModeA) {
                applyBlacklistConstraints(constraintSet);
            } else {
                applyFavoritesConstraints(constraintSet);
            }

            constraintSet.applyTo(rootLayout);
        } else {
            hideCrewButtons();
            constraintSet.applyTo(rootLayout);
        }
    }

    /**
     * Paints the active or neutral state only in mode A; the click listener is attached either
     * way.
     */
    private void setupBlacklistButton() {
        if (CrewCache.getInstance().isModeA()) {
            if (crewState.equals("black")) {
                showBlacklistActive();
            } else {
                showNeutralButtons();
            }
        }

        blacklistButton.setOnClickListener(this::onBlacklistClick);
    }

    /**
     * Wraps each non-null choice in an adapter item with its icon, checked when OrderManager's
     * selected services contain it. Returns null for a null input, which happens for ratings
     * outside 0 to 5.
     */
    private @Nullable
    List<AdapterHolder.ChoiceItem> buildChoiceItems(@Nullable List<OrderChoice> choices) {
        if (choices != null) {
            List<OrderChoice> selectedChoices = OrderManager.getInstance().getOrderServices();
            List<AdapterHolder.ChoiceItem> choiceItems = new ArrayList<>();

            for (OrderChoice choice : choices) {
                if (choice != null) {
                    AdapterHolder.ChoiceItem choiceItem = new AdapterHolder.ChoiceItem(getChoiceIcon(choice.getTextRes()), choice.getTextRes());
                    choiceItem.setChecked(selectedChoices != null && selectedChoices.contains(choice));
                    choiceItems.add(choiceItem);
                }
            }

            return choiceItems;
        }

        return null;
    }

    /**
     * Mirror of setupBlacklistButton, gated on mode B and the "favourite" state.
     */
    private void setupFavoritesButton() {
        if (CrewCache.getInstance().isModeB()) {
            if (crewState.equals("favourite")) {
                showFavoritesActive();
            } else {
                showNeutralButtons();
            }
        }

        favoritesButton.setOnClickListener(this::onFavoritesClick);
    }

    /**
     * Removes both buttons and their labels and zeroes the rating comment's margins so no gap
     * remains where the buttons were.
     */
    private void hideCrewButtons() {
        blacklistButton.setVisibility(View.GONE);
        blacklistButton.setText(null);
        favoritesButton.setVisibility(View.GONE);
        favoritesButton.setText(null);

        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) ratingComment.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        ratingComment.setLayoutParams(params);

        ratingDivider.setVisibility(View.GONE);
        ((FrameLayout) ratingDivider).getChildAt(0).setVisibility(View.GONE);
        setRatingDividerVisibility(View.GONE);
    }

    /**
     * Chooses the rating listener by crew mode on every refresh; the default hint is restored only
     * until the user has rated.
     */
    private void setupRatingListener() {
        if (!ratingTouched) {
            ratingComment.setText(R.string.finish_order_rating_comment);
        }

        if (!CrewCache.getInstance().isModeA() && !CrewCache.getInstance().isModeB()) {
            ratingBar.setOnRatingBarChangeListener(this::onLowRatingChanged);
        } else {
            ratingBar.setOnRatingBarChangeListener(this::onRatingChanged);
        }
    }

    /**
     * The divider may be a FrameLayout wrapping the visible line, so its first child is toggled as
     * well.
     */
    private void setRatingDividerVisibility(int visibility) {
        ratingDivider.setVisibility(visibility);

        if (ratingDivider instanceof FrameLayout) {
            View dividerView = ((FrameLayout) ratingDivider).getChildAt(0);

            if (dividerView != null) {
                dividerView.setVisibility(visibility);
            }
        }
    }

    /**
     * Also called with true from both feedback callbacks, which end the disabled period that
     * sendFeedback starts.
     */
    private void setRatingEnabled(boolean enabled) {
        ratingBar.setEnabled(enabled);
        footerButton.setEnabled(enabled);
    }

    private void reportBlacklistAdded() {
        AnalyticsTracker.getInstance().logEvent("on_add_driver_to_black_list", new Bundle());
    }

    /**
     * Maps each of the eight known choice strings to its icon; any other string gets 0, meaning no
     * drawable.
     */
    private @DrawableRes
    int getChoiceIcon(@StringRes int textRes) {
        switch (textRes) {
            case R.string.finish_order_choice_0_good_msg: {
                return R.drawable.ic_good_driving;
            }

            case R.string.finish_order_choice_1_good_msg: {
                return R.drawable.ic_good_driver;
            }

            case R.string.finish_order_choice_2_good_msg: {
                return R.drawable.ic_good_salon;
            }

            case R.string.finish_order_choice_3_good_msg: {
                return R.drawable.ic_good_music;
            }

            case R.string.finish_order_choice_0_bad_msg: {
                return R.drawable.ic_bad_driving;
            }

            case R.string.finish_order_choice_1_bad_msg: {
                return R.drawable.ic_bad_driver;
            }

            case R.string.finish_order_choice_2_bad_msg: {
                return R.drawable.ic_bad_salon;
            }

            case R.string.finish_order_choice_3_bad_msg: {
                return R.drawable.ic_bad_music;
            }
        }

        return 0;
    }

    private void reportFavoriteAdded() {
        AnalyticsTracker.getInstance().logEvent("on_add_driver_to_favorite", new Bundle());
    }

    /**
     * Ratings 0 to 2 get low-rating choices, 3 gets every service, 4 and 5 get high-rating
     * choices, and anything else gets null.
     */
    private @Nullable
    List<OrderChoice> getChoicesForMode(int choiceMode) {
        switch (choiceMode) {
            case 0:
            case 1:
            case 2: {
                return OrderManager.getInstance().getLowRatingChoices();
            }

            case 3: {
                return OrderManager.getInstance().getAllOrderServices();
            }

            case 4:
            case 5: {
                return OrderManager.getInstance().getHighRatingChoices();
            }

            default: {
                return null;
            }
        }
    }

    /**
     * Logged only when the current order carries a non-empty services list.
     */
    private void reportFeedbackChanged() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        // отправка статистики об изменении диалога с оценкой
        if (order != null) {
            List<OrderChoice> choiceList = order.getServicesList();

            if (choiceList != null && !choiceList.isEmpty()) {
                AnalyticsTracker.getInstance().logEvent("on_feedback_change", new Bundle());
            }
        }
    }

    /**
     * Order matters: views are found first, crew state is loaded before any button setup reads it,
     * and both view groups must exist before showFinishMode iterates them.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_activity_completion_view, this, true);
        ratingTouched = false;
        findViews();
        setupTopBar();
        setupChoiceList();
        setRatingBarUnselected();
        loadCrewState();
        setupCommentLink();
        setupAwardLink();
        setupRatingTouchListener();
        setupFinishViews();
        setupCommentViews();
        showFinishMode();
    }

    private void reportCommentAdded() {
        if (commentText != null && !commentText.isEmpty()) {
            AnalyticsTracker.getInstance().logEvent("on_feedback_comment", new Bundle());
        }
    }

    /**
     * A missing order or crew counts as "usual".
     */
    private void loadCrewState() {
        Crew crew = getAvailableCrew();
        crewState = (crew == null) ? "usual" : crew.getState();
    }

    private void reportOrderFinished() {
        AnalyticsTracker.getInstance().logEvent("on_order_finish_finish", new Bundle());
    }

    /**
     * Starts with every service listed but INVISIBLE; it appears once a rating is chosen through
     * updateChoices.
     */
    private void setupChoiceList() {
        choiceAdapter = new AdapterHolder();
        OrderManager orderManager = OrderManager.getInstance();
        choiceAdapter.setItems(buildChoiceItems(orderManager.getAllOrderServices()));
        choiceRecycler.setAdapter(choiceAdapter);

        LinearLayoutManager llm = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        choiceRecycler.setLayoutManager(llm);
        choiceRecycler.setVisibility(View.INVISIBLE);
        choiceAdapter.setOnItemClickListener(position -> onChoiceClicked(orderManager, position));
        // During a drag this returns !choiceLocked; at any other time it returns false. A true
        // result sends the rest of the gesture to this listener instead of the RecyclerView.
        choiceRecycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                boolean allowScrolling = false;

                if (rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    allowScrolling = !choiceLocked;
                }

                return allowScrolling;
            }
        });
    }

    // отправка статистики об изменении рейтинга заказа
    private void reportRatingChanged() {
        if (rating > 0) {
            AnalyticsTracker.getInstance().logEvent("on_rating_change", new Bundle());
        }
    }

    private void setupFinishViews() {
        finishViews = Collections.unmodifiableList(new ArrayList<View>() {{
            add(findViewById(R.id.finish_order_scroll));
            add(findViewById(R.id.divider_1));
            add(commentLink);
            add(findViewById(R.id.divider_0));
        }});
    }

    /**
     * With nothing to submit and a listener present, it only closes the screen. Otherwise the
     * crew's stored state, not the pending field, decides the flow: in mode B a stored favourite
     * prompts whether to keep it before sending, and every other case sends at once.
     */
    private void submitFeedback() {
        reportOrderFinished();

        if (!canSubmit()) {
            if (listener != null) {
                listener.onCompleted();
                return;
            }
        }

        Crew crew = getAvailableCrew();
        // This local shadows the field: it reads the crew's original state, so the dialog depends
        // on what was stored, not on the user's toggles.
        String crewState = (crew == null) ? "usual" : crew.getState();

        if (CrewCache.getInstance().isModeB() && crewState.equals("favourite")) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

            alertDialog.setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title);
            alertDialog.setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg);
            alertDialog.setPositiveButton(R.string.app_yes, this::onConfirmFavorite);
            alertDialog.setNegativeButton(R.string.app_no, this::onConfirmNotBlack);
            alertDialog.create().show();
        } else {
            sendFeedback();
        }
    }

    public void refreshStatistics() {
        statisticsView.refreshView();
    }

    /**
     * Must run after construction and whenever crew modes may change; it attaches the rating,
     * crew-button and footer listeners.
     */
    @Override
    public void refreshView() {
        statisticsView.setCurrentDisplayType("completion");
        setupRatingListener();
        updateCrewButtons();
        setupBlacklistButton();
        setupFavoritesButton();
        setupFooterButton();
    }

    /**
     * Clearing disposes the pending feedback request so its callbacks never touch a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (disposables != null) {
            disposables.clear();
        }

        super.onDetachedFromWindow();
    }

    public void setListener(CompletionListener listener) {
        this.listener = listener;
    }

    /**
     * Called once feedback has been sent or has failed, or when there was nothing to send.
     */
    public interface CompletionListener {
        void onCompleted();
    }

    /**
     * Current screen state, read by the footer button to decide between confirming the comment and
     * submitting.
     */
    @Keep
    private enum DisplayMode {
        FINISH, COMMENT, AWARD
    }
}
