/*
 * Builds a scrolling text view in code, fills it with the company's privacy policy rendered from
 * HTML, and tells an optional listener whether a policy was present. The listener hears the
 * outcome only if it is set before onViewCreated runs, because the callback is made there and
 * nowhere else.
 */
package ru.zenrenix.taxophone.orderhistory;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;

/**
 * Shows the company's privacy policy text (HTML, links clickable) and tells its listener whether
 * there was a text to show.
 */
public class PrivacyPolicyFragment extends Fragment {
    private PrivacyPolicyListener listener;

    public void setListener(PrivacyPolicyListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built in code. The ScrollView's single child is the TextView, and
        // onViewCreated depends on that when it casts child 0.
        TextView textView = new TextView(inflater.getContext());
        // Without LinkMovementMethod the links in the HTML would be drawn but would not respond to
        // taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        ScrollView scrollView = new ScrollView(inflater.getContext());
        scrollView.addView(textView);
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String policy = TaxiCompanyProvider.getInstance().getPrivacyPolicy();
        if (!TextUtils.isEmpty(policy)) {
            ((TextView) ((ScrollView) view).getChildAt(0)).setText(Html.fromHtml(policy));
        }
        // A null listener is allowed. A null or empty policy leaves the text blank and calls
        // onDataFailed, which a host may leave as the default no-op.
        if (listener != null) {
            if (TextUtils.isEmpty(policy)) {
                listener.onDataFailed();
            } else {
                listener.onDataLoaded();
            }
        }
    }

    public interface PrivacyPolicyListener {
        void onDataLoaded();

        /**
         * A host that shows nothing special for a missing policy need not override this.
         */
        default void onDataFailed() {
        }
    }
}
