/*
 * Hosts one swappable additional view in its root, either a comment view or a phone view, and
 * remembers which kind it holds. handleBack uses that kind to tell the listener which view was
 * closed. refreshView does nothing here.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class RequirementAdditionalView
        extends BaseViewSwapLayout {

    private AdditionalViewListener listener;
    private AdditionalViewType viewType;

    public RequirementAdditionalView(Context context) {
        super(context);

        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_requirement_additional_view, this, true);
    }

    @Override
    protected void refreshView() {

    }

    /**
     * A null view is ignored. A view of any other class is still swapped in, but the stored kind
     * keeps its previous value.
     */
    public void setAdditionalView(View additionalView) {
        if (additionalView != null) {
            if (additionalView instanceof MenuCommentView) {
                viewType = AdditionalViewType.COMMENT;
            } else if (additionalView instanceof PhoneToDialView) {
                viewType = AdditionalViewType.PHONE;
            }
            replaceGroupView(R.id.root, additionalView);
        }
    }

    /**
     * Returns false when no listener is set or the view is not laid out, so the caller can handle
     * back itself. Otherwise it returns true, even when no kind has been recorded and no callback
     * fires.
     */
    public boolean handleBack() {
        if (listener == null || !isViewLaidOut()) {
            return false;
        }

        if (viewType == AdditionalViewType.COMMENT) {
            listener.onCommentClosed();
        } else if (viewType == AdditionalViewType.PHONE) {
            listener.onPhoneClosed();
        }
        return true;
    }

    public void setListener(AdditionalViewListener listener) {
        this.listener = listener;
    }

    public enum AdditionalViewType {
        COMMENT, PHONE
    }

    public interface AdditionalViewListener {
        void onCommentClosed();

        void onPhoneClosed();
    }
}
