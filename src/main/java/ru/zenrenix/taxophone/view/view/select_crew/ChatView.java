package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.core.state.AppState;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.ui.dialogs.NonStrictAddressesDialog;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.utils.NumberUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.StringUtils;
import ru.zenrenix.taxophone.view.adapters.AnswerListAdapter;
import ru.zenrenix.taxophone.view.adapters.ItemDecorations;
import ru.zenrenix.taxophone.view.adapters.SpacingDecorations;
import ru.zenrenix.taxophone.view.view.HeaderDecoration;
import ru.zenrenix.taxophone.view.view.ViewDisplay;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.base.ExtendedTextInputFilter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;
import ru.zenrenix.taxophone.view.view.order_edit_state.MarkersDisplayType;

public class ChatView extends BaseViewSwapLayout implements ItemDecorations.MessageListener, NonStrictAddressesDialog.Listener {

    /**
     * Read once when the class loads, so the keyboard check keeps this height for the life of the
     * process.
     */
    public static final int SCREEN_HEIGHT = ScreenUtils.getScreenHeight();
    public static final int KEYBOARD_MIN_HEIGHT = ScreenUtils.dpToPx(200);

    public enum WorkMode {
        STATE,
        HISTORY
    }

    private final CompositeDisposable disposables = new CompositeDisposable();

    private LinearLayoutManager messagesLayoutManager;

    private PanelState currentPanelState;
    private PanelState lastPanelState;

    /**
     * Field initializers run after the super constructor, so getResources is available here.
     * Positions in this list match the template adapter's click positions.
     */
    private final List<String> standardMessages = getStandardMessagesList();

    private ChatListener listener;

    private WorkMode workMode;

    private Order createdOrder;
    private Crew crewInfo;
    private ChatMessage draftMessage;
    private OrdersHistoryItem historyItem;

    private TopBarView topBar;
    private TextView noMessagesText;
    private ImageView messagesBackground;
    private ImageButton locationButton;
    private ImageButton sendButton;
    private EditText messageInput;
    private RecyclerView answersRecycler;
    private RecyclerView messagesRecycler;
    private ProgressBar progress;
    private ProgressBar sendProgress;
    private View messagesButton;
    private TextView messagesCount;

    private ItemDecorations messagesAdapter;

    private Disposable stateDisposable;
    private Disposable historyDisposable;
    private StateListener stateListener;

    private Runnable pendingRunnable;
    private Handler handler;

    private boolean shouldAutoScroll = true;
    private boolean layoutListenerAdded;
    private boolean needScrollToUnread;
    private long lastSeenId;
    private long lastReadId;
    private ViewDisplay.DisplayState displayState;

    private long oldestId;
    private int loadedPageCount;

    private boolean internetAvailable = true;

    private boolean userScrolling = false;
    private boolean decorationAdded;

    /**
     * bindViews must come first because every setup step uses the bound views. initState then sets
     * HIDDEN, so text changes are ignored until setDisplayState(VISIBLE).
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_view, this, true);
        bindViews();
        setupInputFilters();
        setupButtonIcons();
        setupTopBar();
        setupStateListener();
        setupTextWatcher();
        setupMessagesList();
        setupStandardMessages();
        setupScrollListener();
        setupMessagesLayoutListener();
        setupSendClick();
        setupLocationButton();
        initState();
        setupMessagesButton();
    }

    private void initState() {
        displayState = ViewDisplay.DisplayState.HIDDEN;
        // Both states start closed, so the first layout reports a change only if the keyboard is
        // already open.
        currentPanelState = lastPanelState = PanelState.STATE_CLOSED;
        lastSeenId = OrderManager.getInstance().getLastSeenId();
        lastReadId = OrderManager.getInstance().getLastReadId();
    }

    private void setupStateListener() {
        stateListener = this::onPanelStateChanged;
    }

    private void onPanelStateChanged(final PanelState panelState) {
        final List<ChatMessage> messages = messagesAdapter.getMessages(true);
        if (panelState == PanelState.STATE_OPENED) {
            // The reply templates are hidden while the keyboard is open. On close they come back
            // only when there are no messages.
            answersRecycler.setAlpha(0f);
            // A list is scrolled to the end on keyboard open only when its last entry is the
            // adapter's last message.
            if (messages != null && !messages.isEmpty() && isLastMessageVisible(false)) {
                scrollToMessage(messages.size() - 1);
            }
        } else if (panelState == PanelState.STATE_CLOSED) {
            if (messages == null || messages.isEmpty()) {
                answersRecycler.setAlpha(1f);
            }
        }
    }

    private void fetchDriverPhoto() {
        final Disposable disposable = CrewCache.getInstance()
                                      .loadDriverPhoto(crewInfo)
                                      .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                      .observeOn(AndroidSchedulers.mainThread())
                                      .subscribe(this::setDriverImage, Logger.getInstance()::logException);
        disposables.add(disposable);
    }

    private boolean isStateEmpty() {
        final List<ChatMessage> messages = messagesAdapter.getMessages(true);
        return workMode == WorkMode.STATE && (messages == null || messages.isEmpty());
    }

    private void applyMessages(List<ChatMessage> messages) {
        progress.setVisibility(GONE);
        if (messages != null && !messages.isEmpty()) {
            if (workMode == WorkMode.HISTORY) {
                mergeHistory(messages);
            } else {
                messagesAdapter.setMessages(messages);
                messagesAdapter.notifyDataSetChanged();
                setupMessagesLayoutListener();
            }
            hideNoMessagesHint();
            messagesRecycler.setVisibility(VISIBLE);
            answersRecycler.setAlpha(0f);
            // Consumed once per refresh(). STATE mode jumps to the last read message, HISTORY mode
            // to the end of the received list.
            if (needScrollToUnread) {
                needScrollToUnread = false;
                if (workMode == WorkMode.STATE) {
                    messagesLayoutManager.scrollToPositionWithOffset(getFirstUnreadMessagePos(), 0);
                } else {
                    messagesLayoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);
                }
            }
            updateUnreadBadge();
        } else {
            showNoMessagesHint();
            if (lastPanelState == PanelState.STATE_CLOSED) {
                answersRecycler.setAlpha(1f);
            }
        }
    }

    private void hideNoMessagesHint() {
        noMessagesText.setText(null);
        noMessagesText.setVisibility(GONE);
        messagesBackground.setVisibility(GONE);
    }

    private void setupInputFilters() {
        // The existing filters, such as any length limit from the layout, are kept and the
        // extended filter is appended.
        List<InputFilter> filters = new ArrayList<>(Arrays.asList(messageInput.getFilters()));
        filters.add(new ExtendedTextInputFilter());
        InputFilter[] result = new InputFilter[filters.size()];
        filters.toArray(result);
        messageInput.setFilters(result);
    }

    private void setupTextWatcher() {
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Ignored unless VISIBLE, so setting the input text while hidden does not rebuild
                // the draft. The final enabled state comes from whether a trimmed draft could be
                // built.
                if (displayState == ViewDisplay.DisplayState.VISIBLE) {
                    sendButton.setEnabled(!editable.toString().isEmpty());
                    draftMessage = createTextMessage();
                    sendButton.setEnabled(draftMessage != null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
    }

    private void setupMessagesList() {
        messagesAdapter = new ItemDecorations();
        messagesAdapter.setMessageListener(this);
        messagesLayoutManager = new LinearLayoutManager(getContext());
        messagesRecycler.setLayoutManager(messagesLayoutManager);
        messagesRecycler.addItemDecoration(new HeaderDecoration(messagesAdapter));
        messagesRecycler.setAdapter(messagesAdapter);
        int spacing = (int) getResources().getDimension(R.dimen.small_margin);
        RecyclerView.ItemDecoration decoration = new ItemDecorations.SpacingItemDecoration(spacing, 0);
        messagesRecycler.addItemDecoration(decoration);
    }

    private void registerLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(this::onGlobalLayoutChanged);
    }

    private void setupLocationButton() {
        locationButton.setOnClickListener(this::onLocationClick);
    }

    private void onLocationClick(View v) {
        if (listener != null) {
            listener.onRequestMode(MarkersDisplayType.CHAT);
            logCoordinatesEvent();
        }
    }

    private void logCoordinatesEvent() {
        AnalyticsTracker.getInstance().logEvent("on_chat_coord", new Bundle());
    }

    private void disposeHistoryLoad() {
        if (historyDisposable != null && !historyDisposable.isDisposed()) {
            historyDisposable.dispose();
        }
    }

    private void disposeStateLoad() {
        if (stateDisposable != null && !stateDisposable.isDisposed()) {
            stateDisposable.dispose();
        }
    }

    private boolean hasOrder() {
        return createdOrder != null || historyItem != null;
    }

    @Override
    public void onMessageRead(long messageId) {
        updateLastRead(messageId);
        updateLastSeen();
    }

    private void updateLastRead(long messageId) {
        final List<ChatMessage> messages = messagesAdapter.getMessages(true);
        if (messages == null || messages.isEmpty()) {
            return;
        }
        for (final ChatMessage message : messages) {
            // Advances lastReadId only forward, only for a message present in the list, and only
            // while shouldAutoScroll is true.
            if (message != null && message.getId() == messageId && message.getId() > lastReadId && shouldAutoScroll) {
                lastReadId = message.getId();
                OrderManager.getInstance().setLastReadId(lastReadId);
                break;
            }
        }
    }

    private void updateLastSeen() {
        final List<ChatMessage> messages = messagesAdapter.getMessages(true);
        if (messages == null || messages.isEmpty()) {
            return;
        }
        final ChatMessage lastMessage = messagesAdapter.getLastMessage();
        if (lastMessage != null && lastMessage.getId() > lastSeenId) {
            lastSeenId = lastMessage.getId();
            OrderManager.getInstance().setLastSeenId(lastSeenId);
            OrderManager.getInstance().setNeedsRefresh(false);
        }
    }

    private void checkLoadMore(ChatMessage message) {
        if (message == null || message.getId() <= 0 || workMode != WorkMode.HISTORY) {
            return;
        }
        // Tracks how many times a smaller id appeared at the top while scrolling up. Example: with
        // a page size of 3, the first call sets the count to 1 and two more older ids bring it to
        // 3. That resets it to 0 and requests history. Draft and location ids (0 or less) never
        // count.
        if (oldestId == 0) {
            loadedPageCount = 1;
            oldestId = message.getId();
        } else if (message.getId() < oldestId) {
            oldestId = message.getId();
            loadedPageCount++;
            if (loadedPageCount == OrderManager.getInstance()
                                               .getHistoryPageSize()) {
                loadedPageCount = 0;
                if (listener != null) {
                    listener.onHistoryRequested();
                }
                loadHistory();
            }
        }
    }

    private void setupMessagesLayoutListener() {
        // The flag stops a second registration. The listener stays until the adapter has a last
        // message, then removes itself and clears the flag so applyMessages can register it again.
        if (layoutListenerAdded) {
            return;
        }
        layoutListenerAdded = true;
        messagesRecycler.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                ChatMessage message = messagesAdapter.getLastMessage();
                                if (message == null) {
                                    return;
                                }
                                messagesRecycler.getViewTreeObserver()
                                                .removeOnGlobalLayoutListener(this);
                                layoutListenerAdded = false;
                                // lastSeenId only moves forward. Ids at or below it leave the
                                // stored value and the refresh flag alone.
                                if (lastSeenId >= message.getId()) {
                                    return;
                                }
                                lastSeenId = message.getId();
                                OrderManager.getInstance()
                                            .setLastSeenId(lastSeenId);
                                OrderManager.getInstance()
                                            .setNeedsRefresh(false);
                            }
                        });
    }

    private boolean isLastMessageVisible(boolean prev) {
        final List<ChatMessage> messages = messagesAdapter.getMessages(true);
        if (messages == null || messages.isEmpty()) {
            return false;
        }
        if (prev && messages.size() < 2) {
            return false;
        }
        final ChatMessage message = prev ? messages.get(messages.size() - 2) : messages.get(messages.size() - 1);
        final ChatMessage lastMessage = messagesAdapter.getLastMessage();
        return message != null && lastMessage != null && message.getId() == lastMessage.getId();
    }

    private void scrollToMessage(int position) {
        messagesRecycler.smoothScrollToPosition(position);
    }

    private void setupMessagesButton() {
        messagesButton.setVisibility(GONE);
        messagesCount.setText(null);
        final ImageView messagesImg = findViewById(R.id.messages_img);
        messagesImg.setImageDrawable(GraphicsUtils.createAlphaMaskDrawable(R.drawable.ic_chat_bottom, R.color.white));
        findViewById(R.id.messages_clickable).setOnClickListener(this::onMessagesButtonClick);
    }

    private void onMessagesButtonClick(View v) {
        if (workMode == WorkMode.STATE) {
            List<ChatMessage> messages = messagesAdapter.getMessages(true);
            if (messages != null && !messages.isEmpty()) {
                scrollToMessage(messages.size() - 1);
                // Set after jumping to the end, so later scrolls no longer redraw the badge.
                userScrolling = true;
                messagesButton.setVisibility(GONE);
                messagesCount.setText(null);
            }
        }
    }

    private void showUnreadBadge(int unreadCount) {
        messagesButton.setVisibility(VISIBLE);
        messagesCount.setText(String.valueOf(unreadCount));
    }

    private void updateUnreadBadge() {
        if (workMode == WorkMode.STATE) {
            // The badge shows only in STATE mode when there are unread messages and the list can
            // scroll. In every other case it is hidden at once. The count is taken now, not when
            // the delayed post runs.
            final int unread = getUnreadCount();
            if (unread > 0 && canScroll()) {
                messagesButton.postDelayed(() -> showUnreadBadge(unread), 100);
                return;
            }
        }
        messagesButton.setVisibility(GONE);
        messagesCount.setText(null);
    }

    private int getFirstUnreadMessagePos() {
        final List<ChatMessage> messages = messagesAdapter.getMessages(true);
        if (messages == null || messages.isEmpty()) {
            return 0;
        }
        ChatMessage message;
        for (int i = 0, size = messages.size(); i < size; i++) {
            message = messages.get(i);
            if (message != null && message.getId() == lastReadId) {
                // Returns the index of the message with lastReadId, or 0 when it is missing or the
                // list is empty.
                return messages.size() + 1 > i ? i : 0;
            }
        }
        return 0;
    }

    private void applyWorkMode() {
        findViewById(R.id.new_msg_group).setVisibility(workMode == WorkMode.STATE ? VISIBLE : GONE);
        topBar.setVisibility(workMode == WorkMode.STATE ? VISIBLE : GONE);
        if (messagesAdapter != null) {
            messagesAdapter.setWorkMode(workMode);
        }
    }

    /**
     * Prefers the created order. -1 is returned only when there is neither, which callers rule out
     * with hasOrder.
     */
    private long getIdForRequest() {
        if (createdOrder != null) {
            return createdOrder.getOrderId();
        }
        if (historyItem != null) {
            return historyItem.getOrderId();
        }

        return -1;
    }

    private void loadHistory() {
        if (!hasOrder()) {
            return;
        }
        progress.setVisibility(VISIBLE);
        Disposable disposable = OrderManager.getInstance()
                                   .fetchHistory(getIdForRequest())
                                   .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                   .observeOn(AndroidSchedulers.mainThread())
                                   .subscribe(this::onHistoryLoaded, this::handleLoadError);
        disposables.add(disposable);
    }

    private void loadMessages(boolean showProgress) {
        if (!hasOrder()) {
            return;
        }
        if (showProgress) {
            progress.setVisibility(VISIBLE);
        }
        stateDisposable = OrderManager.getInstance()
                                      .fetchStatePage(getIdForRequest())
                                      .onBackpressureDrop()
                                      .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                      .observeOn(AndroidSchedulers.mainThread())
                                      .onTerminateDetach()
                                      .subscribe(this::onStateMessagesLoaded, this::handleLoadError);
        disposables.add(stateDisposable);
    }

    private void onHistoryLoaded(List<ChatMessage> messages) throws Exception {
        if (workMode == WorkMode.STATE) {
            shouldAutoScroll = true;
        }
        applyMessages(messages);
        if (listener != null) {
            listener.onMessagesShown();
        }
    }

    private void onStateMessagesLoaded(List<ChatMessage> messages) throws Exception {
        shouldAutoScroll = true;
        applyMessages(messages);
    }

    /**
     * The order matters: the dialog is shown, the UI is reset, then the state load stopped before
     * sending is restarted without a progress bar.
     */
    private void onLoadError(Throwable error) throws Exception {
        showNonStrictAddressesDialog();
        handleLoadError(error);
        loadMessages(false);
    }

    /**
     * Logs and hides progress. In STATE mode it also re-enables the send button and hides its
     * spinner, so a failed send can be retried.
     */
    private void handleLoadError(Throwable error) {
        Logger.getInstance()
              .logException(error);
        progress.setVisibility(GONE);
        if (workMode == WorkMode.STATE) {
            sendButton.setEnabled(true);
            sendProgress.setAlpha(0f);
            sendButton.setAlpha(1f);
        }
    }

    private void showNonStrictAddressesDialog() {
        final NonStrictAddressesDialog dialog = new NonStrictAddressesDialog();
        dialog.setListener(this);
        dialog.setCancelable(false);
        if (getContext() instanceof AppCompatActivity) {
            dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG");
        }
    }

    @Override
    public void onConfirm() {
        sendPendingMessage();
    }

    private void subscribeHistory() {
        final OrderManager orderManager = OrderManager.getInstance();
        historyDisposable = orderManager.fetchHistoryPage(getIdForRequest())
                                        .onBackpressureDrop()
                                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .onTerminateDetach()
                                        .subscribe(lastSeenId -> onStateSaved(orderManager, lastSeenId), Logger.getInstance()::logException);
        disposables.add(historyDisposable);
    }

    private void onStateSaved(OrderManager orderManager, long lastSeenId) throws Exception {
        // True only when the emitted id equals this view's lastSeenId. The lambda parameter
        // shadows the field of the same name.
        orderManager.setNeedsRefresh(lastSeenId == this.lastSeenId);
    }

    private void updateTitle() {
        if (crewInfo != null) {
            topBar.setTitleAndSubtitle(crewInfo.getName(), crewInfo.getCarInfo());
        } else {
            topBar.setTitle(null);
        }
        topBar.refresh();
    }

    private void setupTopBar() {
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonState(true, false);
        topBar.setBackgroundType(BackgroundType.WHITE);
        topBar.setBackBackgroundType(BackgroundType.WHITE);
        topBar.setCloseByTouching(false);
        topBar.setClickListener(this::onCloseClick);
        topBar.setTitleBold();
        topBar.refresh();
    }

    private void updateDriverPhoto() {
        if (crewInfo != null) {
            final String photo = crewInfo.getPhoto();
            // A photo already on the crew is used directly, and the cache is asked only when it is
            // empty.
            if (photo != null && !photo.isEmpty()) {
                setDriverImage(crewInfo);
            } else {
                fetchDriverPhoto();
            }
        } else {
            // Without crew info the placeholder is shown only when isModeE, otherwise the photo is
            // cleared.
            topBar.setDriverPhoto(CrewCache.getInstance()
                                           .isModeE() ? GraphicsUtils.createAlphaMaskDrawable(R.drawable.ic_driver, R.color.secondary_text_color) : null);
            topBar.refresh();
        }
    }

    private void setDriverImage(Crew crew) {
        if (crew.getPhoto() != null && !crew.getPhoto()
                                            .equals("No photo")) {
            byte[] decodedString = Base64.decode(crew.getPhoto(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if (bitmap != null) {
                topBar.setDriverPhoto(new BitmapDrawable(getResources(), bitmap));
            }
        } else {
            topBar.setDriverPhoto(GraphicsUtils.createAlphaMaskDrawable(R.drawable.ic_driver, R.color.secondary_text_color));
        }
        topBar.refresh();
    }

    private void cancelPendingRefresh() {
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }
    }

    private void setupSendClick() {
        sendButton.setOnClickListener(this::onSendClick);
    }

    private void onSendClick(View v) {
        if (draftMessage != null) {
            sendPendingMessage();
        }
    }

    private void addDraftToList() {
        // With no list yet, a new one is created, and applyMessages hides the empty hint and shows
        // the recycler.
        List<ChatMessage> messages = messagesAdapter.getMessages(false);
        if (messages == null) {
            messages = new ArrayList<>();
            messages.add(draftMessage);
            messagesAdapter.setMessages(messages);
            messagesAdapter.notifyItemInserted(0);
            if (!messages.isEmpty()) {
                applyMessages(messages);
            }
        } else {
            messages.add(draftMessage);
            messagesAdapter.setMessages(messages);
            messagesAdapter.notifyItemInserted(messagesAdapter.getItemCount() - 1);
        }
    }

    private void restoreDraft() {
        if (draftMessage != null) {
            messageInput.setText(draftMessage.getText());
        } else {
            messageInput.setText(null);
        }
    }

    private void onMessageSent(boolean success) {
        // The draft is added locally before reloading, so it shows at once. Progress appears only
        // if the list is still empty.
        addDraftToList();
        loadMessages(isStateEmpty());
        messageInput.setText(null);
        sendButton.setEnabled(true);
        draftMessage = null;
        sendProgress.setAlpha(0f);
        sendButton.setAlpha(1f);
        final List<ChatMessage> messages = messagesAdapter.getMessages(true);
        // isLastMessageVisible(true) compares the second-to-last list entry with the adapter's
        // last message. The view scrolls to the end only when they match.
        if (messages != null && !messages.isEmpty() && isLastMessageVisible(true)) {
            scrollToMessage(messages.size() - 1);
        }
        OrderManager.getInstance()
                    .setDraftMessage(null);
    }

    @Override
    public void onSendFinished() {
        sendButton.setEnabled(true);
        sendProgress.setAlpha(0f);
        sendButton.setAlpha(1f);
    }

    private void onCloseClick(View v) {
        if (listener != null) {
            cancelPendingRefresh();
            listener.onExit();
        }
    }

    private void refreshState() {
        if (listener != null) {
            listener.onExit();
        }
    }

    private void sendPendingMessage() {
        if (draftMessage == null) {
            return;
        }
        // While false, updateLastRead does not advance lastReadId. The next state or history load
        // sets it back to true.
        shouldAutoScroll = false;
        sendButton.setAlpha(0f);
        sendButton.setEnabled(false);
        sendProgress.setAlpha(1f);
        // Stops the running state subscription. onMessageSent and onLoadError both start a new one
        // with loadMessages.
        disposeStateLoad();
        // Offline, the button stays disabled with the spinner shown. The dialog's confirm calls
        // this method again, which repeats the check.
        if (!internetAvailable) {
            showNonStrictAddressesDialog();
            return;
        }
        // the message is sent after a short delay
        Disposable disposable = io.reactivex.Completable.timer(500L, TimeUnit.MILLISECONDS)
                            .andThen(OrderManager.getInstance().sendMessage(draftMessage))
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(success -> onMessageSent((boolean) success), this::onLoadError);
        disposables.add(disposable);
    }

    private void setupStandardMessages() {
        AnswerListAdapter adapter = new AnswerListAdapter();
        adapter.setAnswers(standardMessages);
        adapter.setListener(this::onTemplateClick);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        if (!decorationAdded) {
            decorationAdded = true;
            SpacingDecorations.DividerDecoration decoration =
                    new SpacingDecorations.DividerDecoration(getContext(), R.dimen.normal_margin);
            answersRecycler.addItemDecoration(decoration);
        }
        answersRecycler.setAlpha(0f);
        answersRecycler.setLayoutManager(manager);
        answersRecycler.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setupScrollListener() {
        messagesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getVisibility() != VISIBLE) {
                    return;
                }
                // After the badge is tapped, userScrolling stays true and scroll events stop
                // updating it until the view is reattached.
                if (!userScrolling) {
                    updateUnreadBadge();
                }
                // A negative dy means scrolling toward older messages, which may trigger a history
                // page load.
                if (dy < 0) {
                    checkLoadMore(messagesAdapter.getFirstMessage());
                }
            }
        });
    }

    private void onTemplateClick(int pos) {
        final List<ChatMessage> messages = messagesAdapter.getMessages(true);
        if (messages == null || messages.isEmpty()) {
            // A template fills the input only while the chat is empty, and it is not sent.
            messageInput.setText(standardMessages.get(pos));
        }
    }

    private List<String> getStandardMessagesList() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add(getResources().getString(R.string.chat_answer_hello));
            add(getResources().getString(R.string.chat_answer_where_you));
            add(getResources().getString(R.string.chat_answer_go));
        }});
    }

    private void setupButtonIcons() {
        locationButton.setImageDrawable(GraphicsUtils.createPressedSelectorFromResources(R.drawable.ic_get_current_location, R.color.no_msg_text_color, R
                .color.attrs_divider_color));
        sendButton.setImageDrawable(GraphicsUtils.createPressedSelectorFromResources(R.drawable.ic_send_message, R.color.accent, R.color.accent_darken));
    }

    private void bindViews() {
        topBar = findViewById(R.id.top_bar_view);
        noMessagesText = findViewById(R.id.no_msg_text);
        messagesBackground = findViewById(R.id.msg_background);
        locationButton = findViewById(R.id.get_current_location);
        sendButton = findViewById(R.id.send_message);
        sendButton.setEnabled(false);
        messageInput = findViewById(R.id.message_txt);
        answersRecycler = findViewById(R.id.answers_templates_recycler);
        messagesRecycler = findViewById(R.id.messages_recycler);
        messagesRecycler.setVisibility(INVISIBLE);
        messagesButton = findViewById(R.id.messages_button);
        messagesCount = findViewById(R.id.messages_count);
        progress = findViewById(R.id.progress);
        progress.setVisibility(GONE);
        sendProgress = findViewById(R.id.send_message_progress);
        sendProgress.setAlpha(0f);
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
        applyWorkMode();
    }

    public void setInternetAvailable(boolean available) {
        this.internetAvailable = available;
    }

    private ChatMessage createTextMessage() {
        if (messageInput.getText() == null || messageInput.getText()
                                                          .toString()
                                                          .trim()
                                                          .isEmpty()) {
            return null;
        }
        ChatMessage result = new ChatMessage(messageInput.getText()
                                                         .toString()
                                                         .trim());
        result.setStatus(ChatMessage.Status.SENDING);
        // Text drafts get a random non-negative id. Location drafts use -1, and checkLoadMore
        // ignores both kinds.
        result.setId(NumberUtils.randomInt(0, Integer.MAX_VALUE - 1));
        result.setSenderType(ChatMessage.SenderType.CLIENT);
        result.setRecipientType(ChatMessage.SenderType.DRIVER);
        final Address paymentMethod = OrderManager.getInstance()
                                                  .getPaymentMethod();
        if (paymentMethod != null) {
            // The time is stamped only when a payment method is available, otherwise it is left
            // unset.
            result.setTime(DateUtils.formatForAddress(new Date(), paymentMethod));
        }
        return result;
    }

    public void sendLocation(Location location) {
        // An exact zero in either coordinate is treated as no fix and nothing is sent.
        if (location == null || location.getLongitude() == 0 || location.getLatitude() == 0) {
            return;
        }
        draftMessage = createLocationMessage(location);
        if (draftMessage == null) {
            return;
        }
        sendPendingMessage();
    }

    private ChatMessage createLocationMessage(Location location) {
        if (location == null) {
            return null;
        }
        String coordsStr = formatCoordinates(location);
        if (coordsStr == null) {
            return null;
        }
        final String[] coords = coordsStr.split(",");
        // formatCoordinates joins with ", ", so the second part keeps a leading space. For
        // example, 55.75 and 37.6 become ###{"coords":[55.750000, 37.600000]}###. Any other split
        // result is sent unwrapped.
        if (coords.length == 2) {
            coordsStr = String.format("###{\"coords\":[%1$s,%2$s]}###", coords[0], coords[1]);
        }
        ChatMessage result = new ChatMessage(coordsStr);
        result.setStatus(ChatMessage.Status.SENDING);
        result.setId(-1);
        result.setSenderType(ChatMessage.SenderType.CLIENT);
        result.setRecipientType(ChatMessage.SenderType.DRIVER);
        final Address paymentMethod = OrderManager.getInstance()
                                                  .getPaymentMethod();
        if (paymentMethod != null) {
            result.setTime(DateUtils.formatForAddress(new Date(), paymentMethod));
        }
        return result;
    }

    /**
     * Pads the fraction to six digits after rounding, so a latitude printing as 55.75 becomes
     * 55.750000. Returns null only for a null location.
     */
    private String formatCoordinates(Location location) {
        if (location != null) {
            String lat = String.valueOf(NumberUtils.roundTo(location.getLatitude(), 6));
            String lon = String.valueOf(NumberUtils.roundTo(location.getLongitude(), 6));
            if (lat.contains(".")) {
                String intPart = lat.substring(0, lat.indexOf("."));
                String fractPart = lat.substring(lat.indexOf(".") + 1);
                if (fractPart.length() < 6) {
                    fractPart += StringUtils.repeat("0", 6 - fractPart.length());
                }
                lat = intPart + "." + fractPart;
            }

            if (lon.contains(".")) {
                String intPart = lon.substring(0, lon.indexOf("."));
                String fractPart = lon.substring(lon.indexOf(".") + 1);
                if (fractPart.length() < 6) {
                    fractPart += StringUtils.repeat("0", 6 - fractPart.length());
                }
                lon = intPart + "." + fractPart;
            }
            return lat + ", " + lon;
        }
        return null;
    }

    @Override
    public void onLocationMessageSelected(long messageId) {
        List<ChatMessage> messages = messagesAdapter.getMessages(false);
        if (messages == null || messages.isEmpty()) {
            return;
        }
        ChatMessage message;
        for (int i = 0, size = messages.size(); i < size; i++) {
            message = messages.get(i);
            if (message == null || message.getId() != messageId) {
                continue;
            }
            if (listener == null) {
                return;
            }
            final String messageText = messagesAdapter.getMessageText(message);
            if (messageText == null || messageText.isEmpty()) {
                return;
            }
            // Expects "lat, lon" with an optional space after the comma. A zero in either part is
            // ignored. The location is stored in OrderManager and AppState before the mode switch.
            final String[] coords = messageText.split(",\\s?");
            if (coords.length == 2) {
                final double lat = NumberUtils.parseDouble(coords[0]);
                final double lon = NumberUtils.parseDouble(coords[1]);
                if (lat != 0 && lon != 0) {
                    Location location = new Location("");
                    location.setLatitude(lat);
                    location.setLongitude(lon);
                    OrderManager.getInstance()
                                .setLastLocation(location);
                    AppState.getInstance().setLocation(location);
                    listener.onRequestMode(MarkersDisplayType.DRIVER_LOCATION);
                }
            }
            return;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerLayoutListener();
        if (listener != null) {
            listener.onAttached();
        }
        userScrolling = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The loads are stopped and the last seen id is saved before the listener hears
        // onDetached.
        disposeHistoryLoad();
        saveLastSeen();
        hideSoftKeyboard(messageInput);
        disposeStateLoad();
        userScrolling = false;
        if (listener != null) {
            listener.onDetached();
        }
        super.onDetachedFromWindow();
    }

    private void saveLastSeen() {
        // Saved only in STATE mode and only once a positive id has been seen.
        if (lastSeenId <= 0 || workMode != WorkMode.STATE) {
            return;
        }
        final OrderManager orderManager = OrderManager.getInstance();
        Disposable disposable = orderManager.saveLastSeenId(lastSeenId)
                                   .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                   .observeOn(AndroidSchedulers.mainThread())
                                   .subscribe(savedId -> onLastSeenSaved(orderManager, savedId), Logger.getInstance()::logException);
        disposables.add(disposable);
    }

    private void onLastSeenSaved(OrderManager orderManager, long savedId) throws Exception {
        // The refresh flag is set only when the stored id matches the current lastSeenId.
        orderManager.setNeedsRefresh(savedId == lastSeenId);
    }

    public void clearSubscriptions() {
        if (!disposables.isDisposed()) {
            disposables.clear(); // the history chat loads again when its screen resumes
        }
    }

    public int getUnreadCount() {
        int result = 0;
        final List<ChatMessage> messages = messagesAdapter.getMessages(false);
        if (lastSeenId <= 0 || messages == null) {
            return result;
        }
        // Counts non-client messages after the one whose id equals lastSeenId. Example: ids 10,
        // 11, 12, 13 with lastSeenId 11 give lastSeen 2, and the unread list is 12 and 13, minus
        // any sent by the client. If the id is not in the list, lastSeen stays at size and the
        // count is 0.
        int lastSeen = messages.size();
        ChatMessage message;
        for (int i = 0, size = messages.size(); i < size; i++) {
            message = messages.get(i);
            if (message != null && message.getId() == lastSeenId) {
                lastSeen = i + 1;
                break;
            }
        }
        if (lastSeen >= messages.size()) {
            return result;
        }
        final List<ChatMessage> unreadMessages = messages.subList(lastSeen, messages.size());
        final List<ChatMessage> filteredList = new ArrayList<>();
        if (!unreadMessages.isEmpty()) {
            for (final ChatMessage msg : unreadMessages) {
                if (msg == null || msg.getSenderType() == ChatMessage.SenderType.CLIENT) {
                    continue;
                }
                filteredList.add(msg);
            }
        }
        return filteredList.size();
    }

    // The keyboard counts as open when the view is shorter than the screen by more than the threshold
    private void onGlobalLayoutChanged() {
        // Example: with a 2000 px screen and a 1400 px view the gap is 600 px. That is above the
        // 200 dp threshold (400 px at density 2), so the panel counts as opened. Only a change
        // while VISIBLE reaches the state listener, but lastPanelState is updated either way.
        currentPanelState = SCREEN_HEIGHT - getHeight() > KEYBOARD_MIN_HEIGHT ? PanelState.STATE_OPENED : PanelState.STATE_CLOSED;
        if (lastPanelState != currentPanelState && displayState == ViewDisplay.DisplayState.VISIBLE) {
            stateListener.onStateChanged(currentPanelState);
        }
        lastPanelState = currentPanelState;
    }

    private void mergeHistory(List<ChatMessage> messages) {
        final List<ChatMessage> currentMessages = messagesAdapter.getMessages(true);
        // On the first history load there is nothing to diff against, so the whole list is
        // replaced.
        if (currentMessages == null || currentMessages.isEmpty()) {
            messagesAdapter.setMessages(messages);
            messagesAdapter.notifyDataSetChanged();
            return;
        }
        // Indexes below refer to the new list. Entries not in the old list are reported as
        // inserted, and matching ids with a changed status as changed.
        messagesAdapter.setMessages(messages);
        final List<ChatMessage> newMessages = messagesAdapter.getMessages(true);
        if (newMessages == null || newMessages.isEmpty()) {
            return;
        }
        ChatMessage newMessage, oldMessage;
        for (int i = 0, size = newMessages.size(); i < size; i++) {
            newMessage = newMessages.get(i);
            if (newMessage == null) {
                continue;
            }
            if (!currentMessages.contains(newMessage)) {
                messagesAdapter.notifyItemInserted(i);
            } else {
                oldMessage = findMessageById(newMessage.getId());
                if (oldMessage != null && oldMessage.getStatus() != newMessage.getStatus()) {
                    messagesAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    private ChatMessage findMessageById(long messageId) {
        List<ChatMessage> messages = messagesAdapter.getMessages(false);
        if (messages == null || messages.isEmpty()) {
            return null;
        }
        ChatMessage message;
        for (int i = 0, size = messages.size(); i < size; i++) {
            message = messages.get(i);
            if (message == null || message.getId() != messageId) {
                continue;
            }
            return message;
        }
        return null;
    }

    public ViewDisplay.DisplayState getDisplayState() {
        return displayState;
    }

    public void setDisplayState(ViewDisplay.DisplayState displayState) {
        this.displayState = displayState;
    }

    public void reloadOnResume() {
        if (workMode == WorkMode.STATE) {
            // Both subscriptions are replaced, not added, so resuming does not leave duplicates
            // running.
            disposeHistoryLoad();
            subscribeHistory();
            disposeStateLoad();
            loadMessages(false);
        }
    }

    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    /**
     * An order and a history item never coexist, and setting one clears the other.
     */
    public void setCreatedOrder(Order createdOrder) {
        this.createdOrder = createdOrder;
        this.historyItem = null;
    }

    public void setHistoryItem(OrdersHistoryItem historyItem) {
        this.historyItem = historyItem;
        this.createdOrder = null;
    }

    public void setCrewInfo(Crew crewInfo) {
        this.crewInfo = crewInfo;
    }

    /**
     * True when the content is larger than the recycler in either direction.
     */
    public boolean canScroll() {
        return messagesRecycler.computeHorizontalScrollRange() > messagesRecycler.getWidth()
                || messagesRecycler.computeVerticalScrollRange() > messagesRecycler.getHeight();
    }

    enum PanelState {
        STATE_OPENED,
        STATE_CLOSED
    }

    public interface ChatListener {
        void onRequestMode(MarkersDisplayType displayType);

        void onMessagesShown();

        void onExit();

        void onHistoryRequested();

        void onAttached();

        void onDetached();
    }

    public interface StateListener {
        void onStateChanged(PanelState state);
    }

    public ChatView(Context context) {
        super(context);
        initViews();
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public void refresh() {
        refreshView();
    }

    @Override
    public void refreshView() {
        final OrderManager orderManager = OrderManager.getInstance();
        // && binds tighter than ||. The hint and the delayed exit happen when chat is disabled
        // outside HISTORY mode, or when there is no order in either mode.
        if (!orderManager.isChatEnabled() && workMode != WorkMode.HISTORY || !hasOrder()) {
            showNoMessagesHint();
            schedulePendingRefresh();
            return;
        }
        needScrollToUnread = true;
        orderManager.setChatWorkMode(workMode);
        if (workMode == WorkMode.STATE) {
            loadMessages(isStateEmpty());
            subscribeHistory();
        } else {
            loadHistory();
        }
        updateTitle();
        updateDriverPhoto();
        restoreDraft();
    }

    private void showNoMessagesHint() {
        noMessagesText.setText(R.string.chat_no_msg);
        noMessagesText.setVisibility(VISIBLE);
        messagesBackground.setVisibility(VISIBLE);
    }

    private void schedulePendingRefresh() {
        handler = new Handler();
        // After one second the listener is told to exit. cancelPendingRefresh on the close button
        // removes this, so onExit is not called a second time.
        pendingRunnable = this::refreshState;
        handler.postDelayed(pendingRunnable, 1000L);
    }

}
