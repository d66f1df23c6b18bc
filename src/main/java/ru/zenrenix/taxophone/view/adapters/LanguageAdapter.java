/*
 * Lists languages, labelling each with its name in its own language, adjusted by its locale mode.
 * The color of each row depends either on its mode or on whether it is the current language, and
 * each holder picks the rule once, from LocaleProvider.hasLocaleModes. Clicks and item animation
 * are delegated to BaseRecyclerAdapter's attachClickListener and animateItem, with the bind-time
 * position passed along.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.core.locale.models.Language;
import ru.zenrenix.taxophone.core.locale.models.Language.LocaleMode;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

public class LanguageAdapter extends BaseRecyclerAdapter<LanguageAdapter.LanguageViewHolder> {
    private List<Language> languages = new ArrayList<>();
    /**
     * Used for string and color lookups for as long as the adapter lives.
     */
    private Context context;

    public LanguageAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_lang, parent, false);
        return new LanguageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LanguageViewHolder holder, int position) {
        holder.bind(languages.get(position), position);
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        setItemClickListener(listener);
    }

    /**
     * Stores the caller's list by reference and rebinds every row.
     */
    public void setLanguages(List<Language> languages) {
        this.languages = languages;
        notifyDataSetChanged();
    }

    /**
     * Starts from the locale's display name in its own language, and replaces it with fixed names
     * for the codes tg and tt. SYSTEM mode then replaces it with a fixed string, and DEFAULT mode
     * passes it as the argument of a format string. Finally the first character is upper-cased.
     */
    private String formatLanguageName(Language language) {
        Locale loc = new Locale(language.getCode());
        String result = loc.getDisplayName(loc);

        if (language.getCode().equals("tg")) {
            result = "тоҷикӣ";
        } else if (language.getCode().equals("tt")) {
            result = "Татарча";
        }

        switch (language.getMode()) {
            case SYSTEM: {
                result = context.getString(R.string.provider_locale_system_lang);
                break;
            }
            case DEFAULT: {
                result = context.getString(R.string.provider_locale_default_lang, result);
                break;
            }
        }

        // Needs a non-empty result, since substring(0, 1) throws on an empty string. toUpperCase
        // uses the default locale.
        return result.substring(0, 1).toUpperCase() + result.substring(1);
    }
    
    class LanguageViewHolder extends RecyclerView.ViewHolder {
        
        private ViewGroup container;
        private TextView titleView;
        private boolean useLegacyMode;

        LanguageViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_lang_view);
            titleView = itemView.findViewById(R.id.item_lang_title);
            // Read once per holder. True selects applyLocaleModeColors in bind, and false selects
            // applyLegacyColors.
            useLegacyMode = LocaleProvider.getInstance().hasLocaleModes();
        }

        /**
         * DEFAULT gets the accent color and SYSTEM the secondary color. Any other mode gets the
         * primary color and is the only case animated.
         */
        private void applyLocaleModeColors(Language language, int position) {
            LocaleMode mode = language.getMode();

            if(mode.equals(LocaleMode.DEFAULT)){
                titleView.setTextColor(ContextCompat.getColor(context, R.color.accent));
            }

            if(mode.equals(LocaleMode.SYSTEM)){
                titleView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
            }

            if(!mode.equals(LocaleMode.DEFAULT) && !mode.equals(LocaleMode.SYSTEM)){
                titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                LanguageAdapter.this.animateItem(container, position);
            }
        }

        /**
         * The current language gets the accent color and is not animated. Every other language
         * gets the primary color and is animated.
         */
        private void applyLegacyColors(Language language, int position) {
            if(LocaleProvider.getInstance().isCurrentLanguage(language)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.accent));
            } else {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                animateItem(container, position);
            }

        }

        void bind(Language language, int position) {
            String languageName = formatLanguageName(language);
            titleView.setText(languageName);
            // Passes the position as of this bind, not as read at click time.
            attachClickListener(container, position);

            if (useLegacyMode) {
                applyLocaleModeColors(language, position);
            } else {
                applyLegacyColors(language, position);
            }
        }
    }
}
