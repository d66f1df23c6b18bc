/*
 * Shows a list of TmKeyInfo entries as tiles with the company name, a background that depends on
 * whether the entry is active, and a logo loaded through Glide. On each bind a progress bar is
 * shown and the logo is hidden. A Glide listener reverses this when the image is ready or fails to
 * load. setVtms replaces the list and refreshes the whole adapter.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.TmKeyInfo;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;

public class VtmListAdapter extends BaseRecyclerAdapter<VtmListAdapter.VtmViewHolder> {
    /**
     * Passed to Glide.with and used to look up the fallback drawable, so logo loads are tied to
     * this context.
     */
    private final Context context;
    private List<TmKeyInfo> vtms;
    /**
     * Used as both the width and the height of each loaded logo. getDimension returns a float in
     * pixels, and the cast drops the fraction, so 47.6 becomes 47.
     */
    private final int iconSize;

    public VtmListAdapter(Context context) {
        // Starts empty, so the adapter shows no rows until setVtms is called.
        this.vtms = new ArrayList<>();
        this.iconSize = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.company_icon_sie);
        this.context = context;
    }

    @Override
    public void onBindViewHolder(VtmViewHolder holder, int position) {
        holder.bind(vtms.get(position), position); // pass position
    }

    @Override
    public VtmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_vtm, parent, false);
        return new VtmViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        setItemClickListener(listener);
    }

    public void setVtms(List<TmKeyInfo> vtms) {
        this.vtms = vtms;
        // Refreshes every row, because the new list can differ from the old one in any way.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return vtms != null ? vtms.size() : 0;
    }

    class VtmViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup itemContainer;
        private final EllipsizedTextView nameView;
        private final ImageView logoView;
        private final ProgressBar progressBar;

        VtmViewHolder(View itemView) {
            super(itemView);
            itemContainer = itemView.findViewById(R.id.item_vtm_view);
            nameView = itemView.findViewById(R.id.item_vtm_name);
            // Company names wrap to at most three lines.
            nameView.setMaxLines(3);
            logoView = itemView.findViewById(R.id.item_vtm_logo);
            progressBar = itemView.findViewById(R.id.vtm_icon_load_wait_bar);
        }

        /**
         * Each callback returns false, so Glide still applies its own result to the view: the
         * loaded image with its transition, or the error drawable.
         */
        private RequestListener<Drawable> createGlideListener() {
            return new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // On failure the progress bar is hidden, and the launcher icon is shown so the
                    // tile is never left blank.
                    progressBar.setVisibility(View.GONE);
                    logoView.setVisibility(View.VISIBLE);
                    logoView.setImageResource(R.drawable.ic_launcher);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    logoView.setVisibility(View.VISIBLE);
                    return false;
                }
            };
        }

        private void loadLogo(TmKeyInfo tmKeyInfo) {
            RequestBuilder<Drawable> requestBuilder;

            // A non-empty URL is loaded remotely, with the launcher icon as the error fallback. A
            // null or empty URL also goes through Glide with the launcher drawable. That way the
            // same listener hides the progress bar, and the new request takes the place of any
            // earlier one on this reused ImageView.
            if (tmKeyInfo.getIconUrl() != null && !tmKeyInfo.getIconUrl().isEmpty()) {
                requestBuilder = Glide.with(context)
                        .load(tmKeyInfo.getIconUrl())
                        .override(iconSize, iconSize)
                        .listener(createGlideListener())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .error(R.drawable.ic_launcher);
            } else {
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_launcher);
                requestBuilder = Glide.with(context)
                        .load(drawable)
                        .override(iconSize, iconSize)
                        .listener(createGlideListener())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter();
            }

            requestBuilder
                    .transition(DrawableTransitionOptions.withCrossFade(250))
                    .into(logoView);
        }

        private void updateBackground(TmKeyInfo tmKeyInfo) {
            // Active entries get the selected border, and all other entries get the unselected
            // one.
            if (tmKeyInfo.isActive()) {
                itemContainer.setBackgroundResource(R.drawable.large_rounded_border_background_selected);
            } else {
                itemContainer.setBackgroundResource(R.drawable.large_rounded_border_background_unselected);
            }
        }

        void bind(TmKeyInfo tmKeyInfo, int position) {
            nameView.setText(tmKeyInfo.getCompanyName());
            updateBackground(tmKeyInfo);
            // The progress bar is shown before the load starts so that the listener can hide it.
            // INVISIBLE keeps the logo's space in the layout while it loads.
            progressBar.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.INVISIBLE);
            loadLogo(tmKeyInfo);
            attachClickListener(itemContainer, position); // Attach click listener
        }
    }
}
