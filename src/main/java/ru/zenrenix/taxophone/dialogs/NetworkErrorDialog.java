/*
 * Shows a network error as a full-width dialog built from a custom layout of clickable text items
 * instead of standard buttons. The try-again and exit items are always wired. The call and
 * choose-another-Vtm items are made visible and wired only when their flags were set before the
 * view is created. Each item reports to the listener, and only try again also dismisses the
 * dialog.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;

public class NetworkErrorDialog extends DialogBases.BaseAlertDialog {
    private NetworkErrorListener listener;
    /**
     * Read only by setClickListeners during onCreateView, so changing it afterwards does not
     * affect an existing view.
     */
    private boolean showCall;
    private boolean showChooseVtm;

    //views
    private TextView tryAgainView;
    private TextView callView;
    private TextView chooseVtmView;
    private TextView exitView;

    private void bindViews(View view) {
        tryAgainView = view.findViewById(R.id.dialog_network_error_try_again);
        callView = view.findViewById(R.id.dialog_network_error_call);
        chooseVtmView = view.findViewById(R.id.dialog_network_error_choose_another_vtm);
        exitView = view.findViewById(R.id.dialog_network_error_exit);
    }

    /**
     * The only handler that closes the dialog; the others leave it open for the listener to
     * decide.
     */
    private void onTryAgainClicked(View view) {
        if (listener != null) {
            listener.onTryAgain();
        }
        dismiss();
    }

    private void onCallClicked(View view) {
        if (listener != null) {
            listener.onCall();
        }
    }

    private void onExitClicked(View view) {
        if (listener != null) {
            listener.onExit();
        }
    }

    private void onChooseVtmClicked(View view) {
        if (listener != null) {
            listener.onChooseVtm();
        }
    }

    /**
     * Must run after bindViews, since it uses the bound views. When a flag is false, its item
     * keeps whatever visibility the layout gives it and gets no click listener.
     */
    private void setClickListeners() {
        tryAgainView.setOnClickListener(this::onTryAgainClicked);

        if (showCall) {
            callView.setVisibility(View.VISIBLE);
            callView.setOnClickListener(this::onCallClicked);
        }

        exitView.setOnClickListener(this::onExitClicked);

        if (showChooseVtm) {
            chooseVtmView.setVisibility(View.VISIBLE);
            chooseVtmView.setOnClickListener(this::onChooseVtmClicked);
        }
    }

    public void setListener(NetworkErrorListener listener) {
        this.listener = listener;
    }

    public void setShowCall(boolean showCall) {
        this.showCall = showCall;
    }

    public void setShowChooseVtm(boolean showChooseVtm) {
        this.showChooseVtm = showChooseVtm;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // A window feature must be requested before content is set, which is why this happens
            // here, before onCreateView supplies the layout.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }


        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_network_error_custom, container, false);
        bindViews(view);
        setClickListeners();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if(dialog == null) return;
        Window window = dialog.getWindow();
        if (window == null) return;

        // Done in onStart, after super.onStart, so the window spans the screen width while its
        // height follows the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public interface NetworkErrorListener {
        void onCall();
        void onExit();
        void onTryAgain();
        void onChooseVtm();
    }
}
