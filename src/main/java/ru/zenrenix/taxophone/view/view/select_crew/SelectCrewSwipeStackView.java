/*
 * Shows a list of items as a horizontal stack of three slots (previous, selected and next) that
 * the user swipes through to choose one. Each touch goes first to a SwipeStackHelper, which moves
 * between the slots. A TouchClickDetector then checks the same touch stream for a short tap and
 * hands the selected item to the click listener. The slots are filled from itemLayoutResource when
 * setItemLayoutResource runs, and the StackAdapter binds an item into a slot's view. selectItem
 * notifies the selection listener, while setSelectedItem only animates to the item.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation.SwipeStackHelper;
import ru.zenrenix.taxophone.utils.animation.ViewUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.order_edit_state.StackAdapter;

public class SelectCrewSwipeStackView<Item extends SelectCrewSwipeStackView.Identifiable> extends BaseViewSwapLayout {

    /**
     * Set as the view's tag while it is collapsed to zero height for an empty list, and cleared
     * when items are present.
     */
    private static final String ZERO_HEIGHT_TAG = "ZERO_HEIGHT_TAG";

    private StackAdapter<Item> adapter;
    private SwipeStackHelper swipeHelper;
    private ViewGroup previousItemContainer;
    private ViewGroup selectedItemContainer;
    private ViewGroup nextItemContainer;

    private List<Item> items;

    private Item selectedItem;

    private int itemLayoutResource;

    private ItemSelectionListener<Item> selectionListener;
    private ItemClickListener<Item> clickListener;
    private TouchClickDetector touchDetector;

    public SelectCrewSwipeStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Empties each of the three containers and gives each its own new inflation of the item
     * layout. The next container gets a left margin from ViewUtils.getStackMargin, so it sits
     * offset from the selected slot, and requestLayout applies that margin.
     */
    private void rebuildItemViews() {
        previousItemContainer.removeAllViews();
        selectedItemContainer.removeAllViews();
        nextItemContainer.removeAllViews();
        LayoutInflater.from(getContext()).inflate(itemLayoutResource, previousItemContainer, true);
        LayoutInflater.from(getContext()).inflate(itemLayoutResource, selectedItemContainer, true);
        LayoutInflater.from(getContext()).inflate(itemLayoutResource, nextItemContainer, true);
        MarginLayoutParams params = (MarginLayoutParams)nextItemContainer.getLayoutParams();
        params.leftMargin = ViewUtils.getStackMargin(getContext());
        nextItemContainer.requestLayout();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_horizontal_swipe_stack_view, this, true);
        previousItemContainer = findViewById(R.id.previous_item_container);
        nextItemContainer = findViewById(R.id.next_item_container);
        selectedItemContainer = findViewById(R.id.selected_item_container);

        // The helper is given this view and all three containers before any items exist; setItems
        // later only passes it an index.
        this.swipeHelper = ViewUtils.createSwipeStackHelper(this, previousItemContainer, selectedItemContainer, nextItemContainer);

        touchDetector = new TouchClickDetector();
    }

    @Override
    protected void refreshView() {

    }

    public List<Item> getItems() {
        return items;
    }

    public Item getSelectedItem() {
        return selectedItem;
    }

    /**
     * The index must lie within items. The listener is called on every call, even when the same
     * item is selected again.
     */
    public void selectItem(int index) {
        selectedItem = items.get(index);
        if (selectionListener != null) {
            selectionListener.onItemSelected(selectedItem);
        }
    }

    /**
     * Out-of-range indices such as -1 or items.size() are ignored; otherwise the adapter fills the
     * given view with that item's data.
     */
    public void notifyItemClicked(int index, View view) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        adapter.fillItemView(view, items.get(index));
    }

    /**
     * A null index means starting at 0 and selecting the first item when the list is non-empty; a
     * given index only moves the swipe helper and leaves selectedItem as it was. A null or empty
     * list collapses the view to zero height. getLayoutParams must already be non-null here.
     */
    public void setItems(List<Item> items, Integer index) {
        this.items = items;
        if (index == null) {
            index = 0;
            if (items != null && !items.isEmpty()) {
                selectedItem = items.get(index);
            }
        }
        swipeHelper.setCurrentIndex(index);
        if (items == null || items.isEmpty()) {
            getLayoutParams().height = 0;
            setTag(ZERO_HEIGHT_TAG);
        }
        else {
            getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            setTag(null);
        }
    }

    /**
     * Returning true keeps this view receiving the rest of each gesture. The click listener
     * receives selectedItem, which may still be null.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        swipeHelper.handleTouch(event);

        if (touchDetector.isClick(event) && clickListener != null) {
            clickListener.onItemClick(selectedItem);
        }

        return true;
    }

    public void setAdapter(StackAdapter<Item> adapter) {
        this.adapter = adapter;
    }

    public void setClickListener(ItemClickListener<Item> clickListener) {
        this.clickListener = clickListener;
    }

    public void setItemLayoutResource(int resource) {
        itemLayoutResource = resource;
        rebuildItemViews();
    }

    /**
     * Items are compared by getId, so a different object with the same id is ignored. Before
     * layout, only the field changes and no animation runs; the selection listener is never called
     * from here.
     */
    public void setSelectedItem(Item item) {
        if (item == null || (selectedItem != null && selectedItem.getId() == item.getId())) {
            return;
        }

        selectedItem = item;
        if (isViewLaidOut()) {
            int index = items.indexOf(item);
            swipeHelper.animateToIndex(index);
        }
    }

    public void setSelectionListener(ItemSelectionListener<Item> selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Records the raw screen position and wall-clock time of the last down and up events.
     */
    private static class TouchClickDetector {
        private int downX;
        private int downY;
        private int upX;
        private int upY;

        private long downTime;
        private long upTime;

        /**
         * A down event sets the up coordinates to -1 and the up time to 0, so the gesture counts
         * as complete only after the matching up.
         */
        private boolean isGestureComplete() {
            return  upX > -1 &&
                    upY > -1 &&
                    downX > -1 &&
                    downY > -1 &&
                    downTime > 0 &&
                    upTime > 0;
        }

        /**
         * A click is an up event within 45 pixels of the down on each axis and under 200 ms later.
         * For example, down at (100,300) and up at (130,310) after 150 ms is a click; up at
         * (150,310) is not, since 50 is not under 45.
         */
        boolean isClick(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downTime = System.currentTimeMillis();
                downX = (int)event.getRawX();
                downY = (int)event.getRawY();

                upX = upY = -1;
                upTime = 0;
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                upTime = System.currentTimeMillis();
                upX = (int)event.getRawX();
                upY = (int)event.getRawY();
            }

            if (isGestureComplete()) {
                return  Math.abs(upX - downX) < 45 &&
                        Math.abs(upY - downY) < 45 &&
                        upTime - downTime < 200;
            }

            return false;
        }
    }

    /**
     * Ids are what setSelectedItem compares to decide whether the selection changed.
     */
    public interface Identifiable {
        int getId();
    }

    public interface ItemClickListener<Item> {
        void onItemClick(Item item);
    }

    public interface ItemSelectionListener<Item> {
        void onItemSelected(Item item);
    }
}
