/*
 * A compound address-entry row with a title field for the address and, for the departure and
 * favorite kinds when the order manager enables it, a second field for the entrance. Callers give
 * it either an AddressModel through setAddress or a stop point through setStopPoint, and each call
 * clears the other. They may also set the pending-focus flags, then call refreshView or
 * updateView, which fills the fields, picks the icon and splits the row between the two fields.
 * User typing goes out through four reactive streams, and text set by the code is marked with a
 * temporary tag so the watchers can tell it apart. Focus on the entrance field animates a layout
 * guideline, and the end of each animation rewrites both texts and re-picks the entrance label.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.transition.Scene;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import java.util.regex.Pattern;

import io.reactivex.processors.PublishProcessor;
import io.reactivex.subjects.PublishSubject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.core.address.AddressStore;
import ru.zenrenix.taxophone.core.address.provider.AddressProvider;
import ru.zenrenix.taxophone.core.address.model.AddressModel;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.order_edit_state.AddressDisplayType;

/**
 * The class registers itself as the listener of every guideline animation it starts, so that
 * onTransitionEnd runs once the new field widths are final.
 */
public class EditAddressView extends BaseViewSwapLayout implements Transition.TransitionListener {
    private ConstraintLayout addressRootLayout;
    private TextView subtitleView;
    private NonSelectionCustomEditText titleEditText;
    private ImageView clearTitleImage;
    private ImageView clearEntranceImage;
    private View progressBar;
    private ImageView addressIcon;
    private NonSelectionCustomEditText entranceEditText;
    private TextView entranceLabel;
    private Group entranceGroup;

    private View bottomDivider;
    private View entranceBottomDivider;

    private TextWatcher titleWatcher;
    private TextWatcher entranceWatcher;

    /**
     * Emits the title on each user edit. For coordinate addresses with a composed title it also
     * emits on text the code sets itself.
     */
    private final PublishProcessor<String> addressTitleObservable = PublishProcessor.create();
    /**
     * Emits only when Done is pressed on the title field while editorActionEnabled is true.
     */
    private final PublishSubject<AddressModel> addressSubmitObservable = PublishSubject.create();
    /**
     * Emits only for entrance edits made without the non-user tag, which includes the untagged
     * setText calls in refreshView and clearEntranceText.
     */
    private final PublishSubject<String> entranceChangeObservable = PublishSubject.create();
    private final PublishSubject<String> entranceSubmitObservable = PublishSubject.create();

    /**
     * address and stopPoint are never both set by the setters: setAddress nulls stopPoint and
     * setStopPoint nulls address.
     */
    private AddressModel address = null;

    private AddressBeforeCreating stopPoint;
    private AddressDisplayType addressKind;

    /**
     * Gates only whether focusing a field also tries to raise the soft keyboard. Focus itself is
     * requested either way.
     */
    private boolean viewExpanded = false;
    /**
     * Read only in refreshView. When both pending flags are set, entrance focus wins. Neither flag
     * is cleared here, so each stays set until its setter changes it.
     */
    private boolean pendingTitleFocus;
    private boolean pendingEntranceFocus;
    /**
     * Set by every title change, including tagged ones, and reset at the end of refreshView.
     */
    private boolean titleEdited = false;
    /**
     * Turned off only while a Done action is simulated, so the editor listeners run but emit
     * nothing.
     */
    private boolean editorActionEnabled = true;

    public EditAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Rewrites the current entrance text, first as empty and then as the old value, so the field
     * shows it again after its width changed. The tag keeps entranceChangeObservable silent. The
     * clear icon still follows the final value.
     */
    private void refreshEntranceText() {
        if (entranceEditText.getText() != null) {
            String value = entranceEditText.getText().toString();
            setTextWithTag(entranceEditText, "", "TAG_NON_USER_EDITING");
            setTextWithTag(entranceEditText, value, "TAG_NON_USER_EDITING");
        }
    }

    /**
     * The layout is inflated without attaching and then added by hand, so the inflated root is a
     * child of this view.
     */
    private void initViews() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_editable_address_view, this, false);
        addView(root);

        addressRootLayout = root.findViewById(R.id.address_view_root);
        addressIcon = root.findViewById(R.id.address_icon);
        titleEditText = root.findViewById(R.id.address_title_edit_text);
        subtitleView = root.findViewById(R.id.address_subtitle);
        bottomDivider = root.findViewById(R.id.address_bottom_divider);
        entranceEditText = root.findViewById(R.id.entrance_edit_text);
        entranceGroup = root.findViewById(R.id.entrance_group);
        entranceLabel = root.findViewById(R.id.entrance_label);
        entranceBottomDivider = root.findViewById(R.id.entrance_bottom_divider);
        clearTitleImage = root.findViewById(R.id.clear_title_image_view);
        clearEntranceImage = root.findViewById(R.id.clear_entrance_image_view);
        progressBar = findViewById(R.id.address_updating_progress_bar);

        setupAddressClickable(root);
        // The entrance tap area is wired only if entrance is enabled when the view is built.
        // Enabling it later does not add the listener.
        if (OrderManager.getInstance().isEntranceEnabled())
            setupEntranceClickable(root);
        setupTitleWatcher();
        setupEntranceWatcher();

        setTitleClearListener();
        setEntranceClearListener();

        // Returning false lets the EditText still handle the touch itself. The keyboard request is
        // only posted.
        titleEditText.setOnTouchListener((v, event) -> {
            onTitleTouch(v, event);
            return false;
        });
    }

    /**
     * The title is always pinned to the top. With a subtitle, the title's bottom chains to the
     * subtitle and the subtitle's bottom to the root with small_margin. Without one, the title's
     * own bottom goes to the root, which replaces its link to the subtitle.
     */
    private void updateSubtitleConstraints(boolean isEmptySubtitle) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(addressRootLayout);
        constraintSet.connect(R.id.address_title_edit_text, ConstraintSet.TOP, R.id.address_view_root, ConstraintSet.TOP, 0);

        int bottomViewId = R.id.address_title_edit_text;
        if (!isEmptySubtitle) {
            constraintSet.connect(R.id.address_title_edit_text, ConstraintSet.BOTTOM, R.id.address_subtitle, ConstraintSet.TOP, 0);
            bottomViewId = R.id.address_subtitle;
        }
        constraintSet.connect(bottomViewId, ConstraintSet.BOTTOM,
                R.id.address_view_root, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.small_margin));
        constraintSet.applyTo(addressRootLayout);
    }

    private void setupAddressClickable(View root) {
        View addressClickable = root.findViewById(R.id.address_clickable);
        addressClickable.setOnTouchListener((v, event) -> {
            onAddressTouch(v, event);
            return false;
        });
    }

    private void setupEntranceClickable(View root) {
        View entranceClickable = root.findViewById(R.id.entrance_clickable);
        entranceClickable.setOnTouchListener((v, event) -> {
            onEntranceTouch(v, event);
            return false;
        });
    }

    /**
     * Returns false if the view or any ancestor is not shown, or if its visible rectangle lies
     * fully off the screen bounds. The rectangle is clipped in place by intersect.
     */
    private boolean isVisibleOnScreen() {
        if (!isShown())
            return false;

        Rect actualPosition = new Rect();
        getGlobalVisibleRect(actualPosition);
        Rect screen = new Rect(0, 0, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
        return actualPosition.intersect(screen);
    }

    /**
     * A missing InputMethodManager counts as not accepting, so the callers may then try to show
     * the keyboard.
     */
    private boolean isImeAccepting() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm != null && imm.isAcceptingText();
    }

    /**
     * False for a null field or a null tag. Otherwise it compares by equals.
     */
    private static boolean hasTag(EditText editText, String tag) {
        return editText != null && editText.getTag() != null && editText.getTag().equals(tag);
    }

    /**
     * The submitted model is a wrapper of stopPoint if there is one, otherwise the current
     * address, otherwise a new model built from the typed text. Returning false lets the default
     * Done handling continue.
     */
    private boolean onTitleEditorAction(TextView v, int actionId, KeyEvent event) {
        if (editorActionEnabled && actionId == EditorInfo.IME_ACTION_DONE) {
            AddressModel addressModel;
            if (stopPoint != null)
                addressModel = new AddressModel(stopPoint);
            else
                addressModel = address != null ? address : new AddressModel(v.getText().toString());
            addressSubmitObservable.onNext(addressModel);
        }
        return false;
    }

    /**
     * Emits the raw entrance text on a real Done. Returning false leaves the default handling in
     * place.
     */
    private boolean onEntranceEditorAction(TextView v, int actionId, KeyEvent event) {
        if (editorActionEnabled && actionId == EditorInfo.IME_ACTION_DONE) {
            entranceSubmitObservable.onNext(v.getText().toString());
        }
        return false;
    }

    /**
     * Gaining focus widens the entrance field (guideline 0.33). Losing focus narrows it back
     * (0.67) and logs a fill or a removal depending on whether any entrance text is left.
     */
    private void onEntranceFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            animateEntranceExpand();
            AnalyticsTracker.getInstance().logEventBc("on_entrance_edit", new Bundle());
        } else {
            animateEntranceCollapse();
            String entranceText = entranceEditText.getText() != null ? entranceEditText.getText().toString() : "";
            if (!entranceText.isEmpty())
                AnalyticsTracker.getInstance().logEventBc("on_entrance_fill", new Bundle());
            else
                AnalyticsTracker.getInstance().logEventBc("on_entrance_remove", new Bundle());
        }
    }

    /**
     * TextView.onEditorAction calls the editor listener synchronously, so the flag is off exactly
     * while onTitleEditorAction runs and no submit is emitted.
     */
    private void sendTitleEditorAction() {
        editorActionEnabled = false;
        titleEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editorActionEnabled = true;
    }

    private void sendEntranceEditorAction() {
        editorActionEnabled = false;
        entranceEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editorActionEnabled = true;
    }

    /**
     * Posting delays the keyboard request until after the current touch is handled. Its return
     * value is not used by the touch lambda.
     */
    private boolean onTitleTouch(View view, MotionEvent event) {
        titleEditText.post(this::showCrewKeyboard);
        return false;
    }

    /**
     * Acts only on finger-up. It moves focus to the title later if needed and then forwards the
     * same event to the field when the field asks for it.
     */
    private boolean onAddressTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && titleEditText != null) {
            if (!titleEditText.hasFocus()) {
                focusTitleDeferred();
            }
            if (titleEditText.shouldDispatchTouch())
                titleEditText.dispatchTouchEvent(event);
        }
        return false;
    }

    /**
     * The same steps as onAddressTouch, for the entrance field.
     */
    private boolean onEntranceTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && entranceEditText != null) {
            if (!entranceEditText.hasFocus()) {
                focusEntranceDeferred();
            }
            if (entranceEditText.shouldDispatchTouch())
                entranceEditText.dispatchTouchEvent(event);
        }
        return false;
    }

    /**
     * Does nothing unless the view sits in a SelectCrewActivity.
     */
    private void showCrewKeyboard() {
        if (getContext() instanceof SelectCrewActivity) {
            ((SelectCrewActivity) getContext()).showKey(titleEditText);
        }
    }

    private void focusTitleField() {
        if (viewExpanded && isVisibleOnScreen() && !isImeAccepting()) {
            // Если клавиатура не отображена - пытаемся вывести ее, не роняя фокус на поле ввода
            showSoftKeyboard();
        }

        titleEditText.requestFocus();
    }

    /**
     * The same keyboard rule as focusTitleField.
     */
    private void focusEntranceField() {
        if (viewExpanded && isVisibleOnScreen() && !isImeAccepting()) {
            showSoftKeyboard();
        }
        entranceEditText.requestFocus();
    }

    /**
     * setText(null) carries no tag, so the watcher emits an empty entrance and hides the clear
     * icon.
     */
    private void clearEntranceText(View view) {
        entranceEditText.setText(null);
    }

    /**
     * A null selected crew type falls to the entrance comment string. The apartment label is used
     * only when the crew type has apartments.
     */
    private String getCommentString() {
        String entrance;
        CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
        if (crewType != null && crewType.hasApartments()) {
            entrance = getContext().getString(R.string.apartment_label);
        } else {
            entrance = getContext().getString(R.string.address_editable_entrance_comment);
        }
        return entrance;
    }

    /**
     * Because the text is cleared without the tag, the watcher treats it as a user edit. It emits
     * an empty title, clears any subtitle and resets the store's search text.
     */
    private void clearTitleText(View view) {
        titleEditText.setText(null);
        AnalyticsTracker.getInstance().logEventBc("on_address_remove_by_x", new Bundle());
    }

    /**
     * The same 0.67 position that animateEntranceCollapse reaches, applied at once with no
     * animation.
     */
    private void collapseEntranceGuideline() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(addressRootLayout);
        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 0.67f);
        constraintSet.applyTo(addressRootLayout);
    }

    /**
     * TransitionManager.go records the starting layout before the constraints change, so the
     * constraints must be applied after it for the guideline move to be animated.
     */
    private void animateEntranceCollapse() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(addressRootLayout);
        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 0.67f);

        TransitionSet transition = new androidx.transition.AutoTransition();
        transition.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        transition.addListener(this);
        TransitionManager.go(new Scene(addressRootLayout), transition);

        constraintSet.applyTo(addressRootLayout);

        entranceBottomDivider.setVisibility(INVISIBLE);
        bottomDivider.setVisibility(VISIBLE);
        setEntranceLabelDefault();
    }

    /**
     * Posting lets focus and keyboard handling run after the current layout or touch pass.
     */
    private void focusEntranceDeferred() {
        if (entranceEditText == null) {
            return;
        }
        entranceEditText.post(this::focusEntranceField);
    }

    /**
     * The long label, "<entrance>, <comment>", is used while the entrance field is the wider one.
     */
    private void setEntranceHint() {
        String entrance = this.getContext().getString(R.string.address_editable_entrance) + ", " + getCommentString();
        entranceLabel.setText(entrance);
    }

    private void setEntranceClearListener() {
        clearEntranceImage.setOnClickListener(view -> { clearEntranceText(view); });
    }

    private void setTitleClearListener() {
        clearTitleImage.setOnClickListener(view -> { clearTitleText(view); });
    }

    /**
     * The tag makes the title watcher take its non-user branch.
     */
    private void setAddressTitle(String title) {
        setTextWithTag(titleEditText, title, "TAG_NON_USER_EDITING");
    }

    private void setEntranceLabelDefault() {
        String entrance = getContext().getString(R.string.address_editable_entrance);
        entranceLabel.setText(entrance);
    }

    /**
     * Установка текста без отслеживания событий
     *
     * @param field можно использовать любое поле ввода
     */
    private static void setTextWithTag(EditText field, String text, String tag) {
        field.setTag(tag);
        field.setText(text);
        field.setTag(null);
    }

    private void setupTitleWatcher() {
        titleEditText.setHint(R.string.favorite_addr_activity_new_addr_hint);
        titleWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs for every change, whether user or programmatic.
                AddressStore.getInstance().beforeSearchTextChange();
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                boolean isUserEdit = !hasTag(titleEditText, "TAG_NON_USER_EDITING");

                String value = s.toString();
                // Set before the user check, so text set by the code also marks the title as
                // edited.
                titleEdited = true;
                clearTitleImage.setVisibility(TextUtils.isEmpty(value) ? INVISIBLE : VISIBLE);

                if (isUserEdit) {
                    // For DOUBLE_GIS addresses whose text contains "(" followed by the title
                    // suffix, the text is split at every such match, with the suffix quoted so it
                    // matches literally. The pieces are joined with single spaces before being
                    // emitted.
                    if (address != null && address.getProviderType().equals(AddressProvider.ProviderType.DOUBLE_GIS)
                    && value.contains("(" + address.getTitleSuffix())) {
                        String[] split = value.split("\\(" + Pattern.quote(address.getTitleSuffix()));
                        String join = TextUtils.join(" ", split);
                        addressTitleObservable.onNext(join);
                    } else {
                        addressTitleObservable.onNext(value);
                    }

                    // Emptying the title by hand hides a non-empty subtitle and pins the title to
                    // the bottom edge.
                    if (TextUtils.isEmpty(value) && !TextUtils.isEmpty(subtitleView.getText().toString())) {
                        subtitleView.setText(null);
                        subtitleView.setVisibility(INVISIBLE);
                        updateSubtitleConstraints(true);
                    }
                    // The store's search text follows user edits only.
                    AddressStore.getInstance().setSearchText(value);
                } else {
                    // isCoordinatesAddress is checked first, so hasComposedTitle is never called
                    // on a null address.
                    boolean isCoordinatesAddress = address != null && address.isCoordinatesAddress();
                    boolean isComposedAddressTitle = isCoordinatesAddress && address.hasComposedTitle();

                    if (isComposedAddressTitle) {
                        // DOUBLE_GIS emits the model title, not the field text, which refreshView
                        // may have ended with ", ".
                        if (address.getProviderType().equals(AddressProvider.ProviderType.DOUBLE_GIS)) {
                            addressTitleObservable.onNext(address.getTitle());
                        } else {
                            addressTitleObservable.onNext(value);
                        }
                    }
                }
            }
        };
        titleEditText.addTextChangedListener(titleWatcher);
        titleEditText.setOnEditorActionListener((v, actionId, event) -> { return onTitleEditorAction(v, actionId, event); });
    }

    private void setupEntranceWatcher() {
        entranceWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                // Only untagged changes are emitted. The clear icon follows every change.
                if (!hasTag(entranceEditText, "TAG_NON_USER_EDITING")) {
                    entranceChangeObservable.onNext(value);
                }
                clearEntranceImage.setVisibility(TextUtils.isEmpty(value) ? INVISIBLE : VISIBLE);
            }
        };
        entranceEditText.addTextChangedListener(entranceWatcher);
        entranceEditText.setOnEditorActionListener((v, actionId, event) -> { return onEntranceEditorAction(v, actionId, event); });
        // Entrance focus alone drives the expand and collapse animations.
        entranceEditText.setOnFocusChangeListener((view, hasFocus) -> { onEntranceFocusChanged(view, hasFocus); });
    }

    /**
     * Guideline at 1f is the layout used whenever the entrance field is hidden.
     */
    private void resetGuideline() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(addressRootLayout);
        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 1f);
        constraintSet.applyTo(addressRootLayout);
    }

    /**
     * When entrance is enabled, the narrow layout is skipped if entrance focus is pending, because
     * refreshView applies it in that branch. When it is disabled, the group and the clear icon go
     * and the guideline resets.
     */
    private void updateEntranceVisibility() {
        if (OrderManager.getInstance().isEntranceEnabled()) {
            entranceGroup.setVisibility(VISIBLE);
            if (!pendingEntranceFocus) {
                collapseEntranceGuideline();
            }
        } else {
            entranceGroup.setVisibility(GONE);
            clearEntranceImage.setVisibility(GONE);
            resetGuideline();
        }
    }

    /**
     * Mirror of animateEntranceCollapse, with the dividers swapped and the long label set.
     */
    private void animateEntranceExpand() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(addressRootLayout);
        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 0.33f);

        TransitionSet transition = new androidx.transition.AutoTransition();
        transition.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        transition.addListener(this);
        TransitionManager.go(new Scene(addressRootLayout), transition);

        constraintSet.applyTo(addressRootLayout);

        entranceBottomDivider.setVisibility(VISIBLE);
        bottomDivider.setVisibility(INVISIBLE);

        setEntranceHint();
    }

    /**
     * Also passes through the title watcher twice. For a composed coordinate title it emits twice:
     * empty then the text, or for DOUBLE_GIS the model title both times. It also sets titleEdited.
     */
    private void reapplyTitleText() {
        if (titleEditText.getText() != null) {
            String value = titleEditText.getText().toString();
            setTextWithTag(titleEditText, "", "TAG_NON_USER_EDITING");
            setTextWithTag(titleEditText, value, "TAG_NON_USER_EDITING");
        }
    }

    /**
     * Called from onLayout. It fixes the height to the span just assigned, for example t=100 and
     * b=260 give 160 px. The view must already have layout params.
     */
    private void setHeightFromLayout(int top, int bottom) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = bottom - top;
        setLayoutParams(params);
        requestLayout();
    }

    /**
     * A narrower title field gets the long label and a wider one the short label. Equal widths
     * leave the label unchanged.
     */
    private void updateEntranceLabel() {
        if (titleEditText.getWidth() < entranceEditText.getWidth()) {
            setEntranceHint();
        } else if (titleEditText.getWidth() > entranceEditText.getWidth()) {
            setEntranceLabelDefault();
        }
    }

    /**
     * Both simulated Done actions are posted, and each runs with emission turned off.
     */
    public void restoreEditorFocus() {
        titleEditText.post(this::sendTitleEditorAction);
        entranceEditText.post(this::sendEntranceEditorAction);
    }

    /**
     * True only if the title changed after the last refreshView finished.
     */
    public boolean isTitleEdited() {
        return titleEdited;
    }

    public boolean isEntranceFocused() {
        return entranceEditText.hasFocus();
    }

    @Override
    public void onTransitionStart(Transition transition) {

    }

    /**
     * Widths are compared only here, once the animation has settled and they are final.
     */
    @Override
    public void onTransitionEnd(Transition transition) {
        reapplyTitleText();
        refreshEntranceText();
        updateEntranceLabel();
    }

    @Override
    public void onTransitionCancel(Transition transition) {

    }

    public PublishSubject<AddressModel> getAddressSubmitObservable() {
        return addressSubmitObservable;
    }

    /**
     * Returns an empty string instead of null.
     */
    public String getAddressTitle() {
        if (titleEditText.getText() == null)
            return "";
        return titleEditText.getText().toString();
    }

    public PublishProcessor<String> getAddressTitleObservable() {
        return addressTitleObservable;
    }

    public CharSequence getEditAddressText() {
        return titleEditText.getText();
    }

    public PublishSubject<String> getEntranceChangeObservable() {
        return entranceChangeObservable;
    }

    public PublishSubject<String> getEntranceSubmitObservable() {
        return entranceSubmitObservable;
    }

    /**
     * The title and subtitle come from address, from stopPoint, or are cleared. Then the icon and
     * the entrance layout follow addressKind, and the pending-focus flags pick which field gets
     * focus.
     */
    @Override
    protected void refreshView() {
        int inVisibilityState;

        if (address != null) {
            String title;

            if (address.isOnlyCoordinates()) {
                title = getResources().getString(R.string.address_view_only_coordinates);
            } else {
                title = address.getTitle();
                // For example, a title "Lenina" with an empty house and no ", " becomes "Lenina,
                // ".
                if (TextUtils.isEmpty(address.getHouse()) && !address.getTitle().contains(", ")) {
                    title += ", ";
                }
            }
            setAddressTitle(title);
            if (!TextUtils.isEmpty(address.getSubtitle())) {
                subtitleView.setText(address.getSubtitle());
                subtitleView.setVisibility(VISIBLE);
                updateSubtitleConstraints(false);
            } else {
                subtitleView.setText(null);
                subtitleView.setVisibility(INVISIBLE);
                updateSubtitleConstraints(true);
            }
            // An empty model entrance leaves the old field text in place. This setText is
            // untagged, so entranceChangeObservable emits the entrance.
            if (!TextUtils.isEmpty(address.getEntrance()) && OrderManager.getInstance().isEntranceEnabled()) {
                entranceEditText.setText(address.getEntrance());
                entranceEditText.setSelection(entranceEditText.getText() != null ? entranceEditText.getText().length() : 0);
            }

            if (OrderManager.getInstance().isEntranceEnabled()) {
                clearEntranceImage.setVisibility(TextUtils.isEmpty(address.getEntrance()) ? INVISIBLE : VISIBLE);
            }
            inVisibilityState = TextUtils.isEmpty(address.getTitle()) ? INVISIBLE : VISIBLE;
            clearTitleImage.setVisibility(inVisibilityState);

        } else {
            // With neither model set, the fields are cleared only when the store has no selected
            // address. Otherwise they stay as they are.
            if (stopPoint == null) {
                if(AddressStore.getInstance().getSelectedAddress() == null) {
                    setAddressTitle("");
                    setSubtitle("");
                    entranceEditText.setText("");
                }
            } else {
                if(AddressStore.getInstance().getSelectedAddress() == null) {
                    String title = stopPoint.isCoordinatesOnly() ? getResources().getString(R.string.address_view_only_coordinates) : stopPoint.getTitle();
                    setAddressTitle(title);
                    setSubtitle(stopPoint.getSubtitle());
                } else if (titleEditText.hasFocus()) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> focusTitleDeferred(), 500);
                }
                if (!TextUtils.isEmpty(stopPoint.getEntrance()) && OrderManager.getInstance().isEntranceEnabled()) {
                    entranceEditText.setText(stopPoint.getEntrance());
                    entranceEditText.setSelection(entranceEditText.getText() != null ? entranceEditText.getText().length() : 0);
                }

                if (OrderManager.getInstance().isEntranceEnabled()) {
                    clearEntranceImage.setVisibility(TextUtils.isEmpty(stopPoint.getEntrance()) ? INVISIBLE : VISIBLE);
                }

                inVisibilityState = TextUtils.isEmpty(stopPoint.getTitle()) ? INVISIBLE : VISIBLE;
                clearTitleImage.setVisibility(inVisibilityState);

            }
        }
        // Every refresh resets the label to its short form.
        entranceLabel.setText(R.string.address_editable_entrance);

        // A null kind leaves the icon and the entrance layout untouched. Stop and arrival always
        // hide the entrance, departure and favorite follow the order setting, and favorite has no
        // icon.
        if (addressKind != null) {
            switch (addressKind) {
                case DEPARTURE:
                    addressIcon.setImageDrawable(GraphicsUtils.getAccentTintedDrawable(R.drawable.ic_departure));
                    updateEntranceVisibility();
                    break;
                case STOP:
                    addressIcon.setImageDrawable(GraphicsUtils.getAccentTintedDrawable(R.drawable.ic_stop));
                    entranceGroup.setVisibility(GONE);
                    clearEntranceImage.setVisibility(GONE);
                    resetGuideline();
                    break;
                case ARRIVAL:
                    addressIcon.setImageDrawable(GraphicsUtils.getAccentTintedDrawable(R.drawable.ic_arrival));
                    entranceGroup.setVisibility(GONE);
                    clearEntranceImage.setVisibility(GONE);
                    resetGuideline();
                    break;
                case FAVORITE:
                    updateEntranceVisibility();
                    addressIcon.setImageDrawable(null);
                    break;
            }
        }

        // This pins the dividers to the field that gets focus, since the focus listener's
        // animation has not yet run.
        if (pendingEntranceFocus) {
            collapseEntranceGuideline();
            focusEntranceDeferred();
            entranceBottomDivider.setVisibility(VISIBLE);
            bottomDivider.setVisibility(INVISIBLE);
        } else if (pendingTitleFocus) {
            focusTitleDeferred();
            entranceBottomDivider.setVisibility(INVISIBLE);
            bottomDivider.setVisibility(VISIBLE);
        }
        // Reset only after all the programmatic writes above, so the flag counts only later
        // changes.
        titleEdited = false;
        if (titleEditText.getText() != null) {
            titleEditText.setSelection(titleEditText.getText().length());
        }
    }

    protected void updateView() {
        refreshView();
    }

    @Override
    public void onTransitionPause(Transition transition) {

    }

    /**
     * Public entry point. It does nothing before initViews has set the field.
     */
    public void focusTitleDeferred() {
        if (titleEditText == null)
            return;
        titleEditText.post(this::focusTitleField);
    }

    /**
     * Nothing is redrawn until refreshView runs.
     */
    public void setStopPoint(AddressBeforeCreating stopPoint, AddressDisplayType addressKind) {
        this.stopPoint = stopPoint;
        this.addressKind = addressKind;
        address = null;
    }

    /**
     * The store's search text is cleared on both attach and detach, so an old query never outlives
     * the view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        AddressStore.getInstance().setSearchText(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        AddressStore.getInstance().setSearchText(null);

        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        setHeightFromLayout(t, b);
    }

    @Override
    public void onTransitionResume(Transition transition) {

    }

    /**
     * INVISIBLE keeps the icon's space, while the progress bar uses GONE.
     */
    public void setProgressAndIconVisibility(boolean isUpdating, boolean isVisibilityIcon) {
        progressBar.setVisibility(isUpdating ? VISIBLE : GONE);
        addressIcon.setVisibility(isVisibilityIcon ? VISIBLE : INVISIBLE);
    }

    public void setAddress(AddressModel address, AddressDisplayType addressKind) {
        this.address = address;
        this.addressKind = addressKind;
        stopPoint = null;
    }

    /**
     * Always hides the icon, whatever the progress state.
     */
    public void setProgressBarAndFlagIconVisibility(boolean isUpdating) {
        progressBar.setVisibility(isUpdating ? VISIBLE : GONE);
        addressIcon.setVisibility(INVISIBLE);
    }

    /**
     * When isViewLaidOut returns false, nothing changes, including the text.
     */
    public void setSubtitle(String subtitle) {
        if (isViewLaidOut()) {
            if (!TextUtils.isEmpty(subtitle)) {
                subtitleView.setVisibility(VISIBLE);
                updateSubtitleConstraints(false);
            } else {
                subtitleView.setVisibility(INVISIBLE);
                updateSubtitleConstraints(true);
            }
            subtitleView.setText(subtitle);
        }
    }

    public void setViewExpanded(boolean viewExpanded) {
        this.viewExpanded = viewExpanded;
    }

    /**
     * The watchers are detached so that clearing emits nothing and skips the store. The clear
     * icons are therefore not updated. Fields are cleared only when the store has no selected
     * address.
     */
    public void resetAddressFields() {
        entranceEditText.removeTextChangedListener(entranceWatcher);
        titleEditText.removeTextChangedListener(titleWatcher);

        if(AddressStore.getInstance().getSelectedAddress() == null) {
            titleEditText.setText("");
            entranceEditText.setText("");
        }

        titleEditText.addTextChangedListener(titleWatcher);
        entranceEditText.addTextChangedListener(entranceWatcher);
    }

    public void setPendingTitleFocus(boolean pendingTitleFocus) {
        this.pendingTitleFocus = pendingTitleFocus;
    }

    public void setPendingEntranceFocus(boolean pendingEntranceFocus) {
        this.pendingEntranceFocus = pendingEntranceFocus;
    }
}
