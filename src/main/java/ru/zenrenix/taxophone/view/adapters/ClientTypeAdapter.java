/*
 * Renders ClientInfo accounts as text rows built in code and reports taps through
 * OnItemClickListener. Which row is bold is not stored here: each bind compares the client with
 * the one held by ClientInfoProvider, so after the selection changes the rows must be bound again
 * to show it. setItems only stores the list, turning null into an empty one, and does not redraw.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

/**
 * The payer accounts of the client in a horizontal list: the name and whether it is a company
 * or a private account. The selected account is shown bold.
 */
public class ClientTypeAdapter extends BaseRecyclerAdapter<ClientTypeAdapter.ClientViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private List<ClientInfo> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public void setItems(List<ClientInfo> items) {
        this.items = items != null ? items : new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @NonNull
    @Override
    public ClientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // The padding is 12 dp in pixels, while the text size is given in sp, so the text also
        // follows the user's font scale.
        int padding = ScreenUtils.dpToPx(12);
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return new ClientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ClientViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ClientViewHolder extends RecyclerView.ViewHolder {

        private final TextView text;

        ClientViewHolder(TextView text) {
            super(text);
            this.text = text;
            // The listener is attached once per holder and reads the position at tap time, so
            // recycling never leaves a stale index. Taps that arrive with NO_POSITION are ignored.
            text.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(position);
                }
            });
        }

        void bind(ClientInfo client) {
            if (client == null) {
                text.setText(null);
                return;
            }
            String type = text.getContext().getString(client.isEntity()
                    ? R.string.activity_balance_item_client_type_entity
                    : R.string.activity_balance_item_client_type_individual);
            // The name and the account type go on two lines: a client named Alpha gives "Alpha", a
            // line break, then the entity or individual string. With no name, only the type is
            // shown.
            text.setText(client.getName() != null ? client.getName() + "\n" + type : type);
            // Selection is decided by ClientInfo.equals against the provider's single selected
            // client.
            boolean selected = client.equals(ClientInfoProvider.getInstance().getSelectedClient());
            text.setTypeface(null, selected ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
    }
}
