/*
 * Binds crew rows from layout_selected_crew_info_view through a shared CrewInfoBinder, which fills
 * the CarInfoView and driver names and loads the driver photo either as base64 through CrewCache
 * or from a URL with Glide. The Rx photo loads go into the adapter's CompositeDisposable, and
 * release clears them. Every row writes its height into one shared field on each layout, and a tap
 * on a row's clickable_area reports the position the row was bound at.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.view.view.CarInfoView;

/**
 * The list of available crews: car, driver names and photo per row. A tap reports the row's
 * position.
 */
public class CrewListAdapter2 extends RecyclerView.Adapter<CrewListAdapter2.CrewViewHolder> {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    private final Context context;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CrewInfoBinder binder;
    /**
     * Held as given, not copied; getCrews returns this same list.
     */
    private List<Crew> crews = new ArrayList<>();
    private OnItemSelectedListener listener;
    private int itemViewHeight;

    public CrewListAdapter2(Context context) {
        this.context = context;
        // The binder shares this adapter's disposables, so release also cancels photo loads
        // started by bindCrew.
        this.binder = new CrewInfoBinder(disposables, context);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public List<Crew> getCrews() {
        return crews;
    }

    public void setCrews(List<Crew> crews) {
        // null becomes an empty list; notifyDataSetChanged rebinds every visible row.
        this.crews = crews != null ? crews : new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Height of the last laid out row; 0 before any row is laid out.
     */
    public int getItemViewHeight() {
        return itemViewHeight;
    }

    /**
     * Stops the photo loads still running.
     */
    public void release() {
        disposables.clear();
    }

    @NonNull
    @Override
    public CrewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_selected_crew_info_view, parent, false);
        return new CrewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CrewViewHolder holder, int position) {
        holder.bind(crews.get(position), position);
    }

    @Override
    public int getItemCount() {
        return crews.size();
    }

    class CrewViewHolder extends RecyclerView.ViewHolder {
        CrewViewHolder(View itemView) {
            super(itemView);
            // Each holder writes into the one adapter field, so the value is whichever row laid
            // out last; e.g. a row from top 0 to bottom 180 sets 180.
            itemView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    itemViewHeight = bottom - top);
        }

        void bind(Crew crew, int position) {
            binder.bindCrew(itemView, crew);
            // The click listener is replaced on each bind, so a recycled row reports its newest
            // position.
            itemView.findViewById(R.id.clickable_area).setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemSelected(position);
                }
            });
        }
    }

    /**
     * Fills a crew row (the layout of the selected crew info) and loads the driver photo. Loads
     * are added to the disposables given, so their owner can stop them.
     */
    public static class CrewInfoBinder {
        /**
         * Photo text equal to this marker is treated like no photo and shows the default picture.
         */
        private static final String NO_PHOTO = "No photo";

        private final CompositeDisposable disposables;
        private final Context context;
        /**
         * Weak keys drop an entry once its ImageView is garbage collected, so the map does not
         * keep discarded views alive.
         */
        private final Map<ImageView, Disposable> photoLoads = new WeakHashMap<>();

        public CrewInfoBinder(CompositeDisposable disposables, Context context) {
            this.disposables = disposables;
            this.context = context;
        }

        /**
         * Car, names and photo of the crew into a view holding the selected crew info layout.
         */
        public void bindCrew(View itemView, Crew crew) {
            CarInfoView carInfoView = itemView.findViewById(R.id.car_info_view);
            carInfoView.setSelectedCrew(crew);
            carInfoView.setDisplayType(CarInfoView.DisplayType.STATE);
            carInfoView.updateView();
            bindNames(crew, itemView.findViewById(R.id.driver_name_0), itemView.findViewById(R.id.driver_name_1),
                    itemView.findViewById(R.id.driver_name_2));
            ImageView photoView = itemView.findViewById(R.id.driver_photo);
            ProgressBar progressBar = itemView.findViewById(R.id.driver_photo_load_wait_bar);
            // An empty photo URL selects the CrewCache base64 path; otherwise Glide loads the URL.
            if (TextUtils.isEmpty(crew.getPhotoUrl())) {
                loadCrewPhoto(photoView, crew, progressBar);
            } else {
                loadPhotoFromUrl(photoView, crew.getPhotoUrl(), progressBar, crew);
            }
        }

        /**
         * The driver's name (or first name), last name and description, one per line; empty
         * lines are hidden.
         */
        public void bindNames(Crew crew, TextView first, TextView second, TextView third) {
            boolean hasName = !TextUtils.isEmpty(crew.getName());
            // A full name fills the first line and leaves the second empty and hidden; without it,
            // first and last name take the first two lines. E.g. name empty, first name "Ann",
            // last name empty: only the first line shows, plus the description if there is one.
            setName(first, hasName ? crew.getName() : crew.getFirstName());
            setName(second, hasName ? null : crew.getLastName());
            setName(third, crew.getDescription());
        }

        private void setName(TextView view, String text) {
            view.setText(text);
            // GONE rather than INVISIBLE, so empty lines take no space.
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }

        public void hideDriverNames(TextView first, TextView second, TextView third) {
            first.setVisibility(View.GONE);
            second.setVisibility(View.GONE);
            third.setVisibility(View.GONE);
        }

        /**
         * Shows the photo the crew already has, or loads it from the backend first. A crew the
         * backend has no photo for gets the default photo.
         */
        public void loadCrewPhoto(ImageView photoView, Crew crew, ProgressBar progressBar) {
            // Cancelling first stops an earlier load for this view from arriving later and
            // overwriting the photo of the crew now bound.
            cancelPhotoLoad(photoView, progressBar);
            photoView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(crew.getPhoto())) {
                showPhoto(photoView, crew.getPhoto());
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            // The cache load runs on the io scheduler and delivers on the main thread, where the
            // views may be touched.
            Disposable load = CrewCache.getInstance().loadDriverPhoto(crew)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(loaded -> {
                        progressBar.setVisibility(View.GONE);
                        showPhoto(photoView, loaded.getPhoto());
                    }, error -> {
                        progressBar.setVisibility(View.GONE);
                        // A failed load shows the default photo and logs the error instead of
                        // leaving the view empty.
                        photoView.setImageDrawable(Crew.getDefaultPhoto());
                        Logger.getInstance().logException(error);
                    });
            // Recorded per view so the next bind of this view can cancel it, and in disposables so
            // release can.
            photoLoads.put(photoView, load);
            disposables.add(load);
        }

        private void cancelPhotoLoad(ImageView photoView, ProgressBar progressBar) {
            Disposable previous = photoLoads.remove(photoView);
            if (previous != null) {
                // CompositeDisposable.remove also disposes the load, so its callbacks do not run;
                // the spinner it showed is hidden here.
                disposables.remove(previous);
                progressBar.setVisibility(View.GONE);
            }
        }

        private void showPhoto(ImageView photoView, String photo) {
            Bitmap bitmap = null;
            // Base64 that fails to decode throws IllegalArgumentException, and bytes that are no
            // image make decodeByteArray return null; both end in the default photo.
            if (!TextUtils.isEmpty(photo) && !NO_PHOTO.equals(photo)) {
                try {
                    byte[] bytes = Base64.decode(photo, Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (IllegalArgumentException e) {
                    bitmap = null;
                }
            }
            if (bitmap != null) {
                photoView.setImageBitmap(bitmap);
            } else {
                photoView.setImageDrawable(Crew.getDefaultPhoto());
            }
        }

        public void loadPhotoFromUrl(ImageView photoView, String url, ProgressBar progressBar, Crew crew) {
            // Also cancels a pending CrewCache load for this view, so it cannot replace the Glide
            // result.
            cancelPhotoLoad(photoView, progressBar);
            photoView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(url)
                    .error(Crew.getDefaultPhoto())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                                    boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            // Returning false leaves Glide to set the error drawable or the loaded
                            // image; the listener only hides the spinner.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                       DataSource dataSource, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(photoView);
        }
    }
}
