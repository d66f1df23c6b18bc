package ru.zenrenix.taxophone.utils.animation;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipeStackView;

/**
 * Drives a swipe stack of three containers: the selected item in the middle, its neighbours
 * beside it. A horizontal drag moves the selected container; letting go past a quarter of its
 * width moves to the neighbour on that side, otherwise it slides back.
 */
public class SwipeStackHelper {
    private static final long ANIMATION_DURATION_MS = 200L;

    private final SelectCrewSwipeStackView<?> stackView;
    private final ViewGroup previousContainer;
    private final ViewGroup selectedContainer;
    private final ViewGroup nextContainer;

    private int currentIndex;
    private float downX;
    private boolean dragging;

    public SwipeStackHelper(SelectCrewSwipeStackView<?> stackView, ViewGroup previousContainer,
                            ViewGroup selectedContainer, ViewGroup nextContainer) {
        this.stackView = stackView;
        this.previousContainer = previousContainer;
        this.selectedContainer = selectedContainer;
        this.nextContainer = nextContainer;
    }

    private int getItemCount() {
        List<?> items = stackView.getItems();
        return items != null ? items.size() : 0;
    }

    /**
     * Fills the three containers around the index. A null index counts as 0; a container with no
     * item on its side is hidden.
     */
    public void setCurrentIndex(Integer index) {
        currentIndex = index != null ? index : 0;
        fill(previousContainer, currentIndex - 1);
        fill(selectedContainer, currentIndex);
        fill(nextContainer, currentIndex + 1);
    }

    private void fill(ViewGroup container, int index) {
        boolean exists = index >= 0 && index < getItemCount();
        container.setVisibility(exists ? View.VISIBLE : View.INVISIBLE);
        if (exists) {
            stackView.notifyItemClicked(index, container);
        }
    }

    public void handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    selectedContainer.setTranslationX(event.getRawX() - downX);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    break;
                }
                dragging = false;
                float offset = event.getRawX() - downX;
                float threshold = selectedContainer.getWidth() / 4f;
                if (offset < -threshold && currentIndex + 1 < getItemCount()) {
                    animateToIndex(currentIndex + 1);
                } else if (offset > threshold && currentIndex > 0) {
                    animateToIndex(currentIndex - 1);
                } else {
                    selectedContainer.animate().translationX(0f).setDuration(ANIMATION_DURATION_MS).start();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Slides the selected container out towards the side of the new item, then shows and selects
     * it. An index outside the items is ignored.
     */
    public void animateToIndex(int index) {
        if (index < 0 || index >= getItemCount() || index == currentIndex) {
            return;
        }
        float width = selectedContainer.getWidth();
        float target = index > currentIndex ? -width : width;
        selectedContainer.animate()
                .translationX(target)
                .setDuration(ANIMATION_DURATION_MS)
                .withEndAction(() -> {
                    selectedContainer.setTranslationX(0f);
                    setCurrentIndex(index);
                    stackView.selectItem(index);
                })
                .start();
    }
}
