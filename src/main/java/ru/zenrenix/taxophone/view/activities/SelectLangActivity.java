/*
 * Shows the languages that LocaleProvider loads in the background; tapping one stores it as the
 * app language, opens the main screen through MainActivity.startAfterLocaleChange and closes this
 * screen. onCreate builds the top bar, then the adapter, and only then starts the load, because
 * the load callback writes into the adapter. The languages field stays null until that callback
 * runs, and the same callback fills the adapter, so a row's position always indexes the list the
 * adapter shows. The subscription lives in a CompositeDisposable that onDestroy clears.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.core.locale.models.Language;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.view.activities.base.AppRestartActivity;
import ru.zenrenix.taxophone.view.adapters.LanguageAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;

public class SelectLangActivity extends AppRestartActivity {
    private TopBarView topBarView;
    private LanguageAdapter languageAdapter;
    private List<Language> languages;
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private void setupTopBar() {
        topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onTopBarBackClicked);
        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(true);
        // topBarView was assigned just above, so the null guard passes and the title is set here.
        updateTopBarTitle();
        topBarView.setBackgroundType(BackgroundType.WHITE);
        topBarView.setBackBackgroundType(BackgroundType.WHITE);
        topBarView.setTitleBold();
        // Settings made above take effect only through this call.
        topBarView.refreshView();
    }

    private void setupLanguageList() {
        languageAdapter = new LanguageAdapter(this);
        languageAdapter.setOnItemClickListener(this::onLanguageSelected);
        RecyclerView recyclerView = findViewById(R.id.select_lang_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(languageAdapter);
    }

    private void onTopBarBackClicked(View view) {
        onBackPressed();
    }

    /**
     * The position comes from the adapter and indexes the same list that onLanguagesLoaded passed
     * to it.
     */
    private void onLanguageSelected(int position) {
        LocaleProvider.getInstance().setLanguage(languages.get(position));
        MainActivity.startAfterLocaleChange(this);
        finish();
    }

    /**
     * The list arrives raw from the subscription and is cast without a check, so its elements are
     * assumed to be Language.
     */
    private void onLanguagesLoaded(List languages) throws Exception {
        this.languages = (List<Language>) languages;
        languageAdapter.setLanguages(this.languages);
    }

    private void loadLanguages() {
        // The languages are fetched on the io scheduler and delivered on the main thread, so the
        // adapter is only touched from the UI thread. A failure is only logged, and the list stays
        // empty.
        io.reactivex.disposables.Disposable disposable = LocaleProvider.getInstance()
                .getLanguages()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onLanguagesLoaded, e -> Logger.getInstance().logException(e));
        // Kept in disposables so onDestroy can call clear() on it before super.onDestroy runs.
        disposables.add(disposable);
    }

    private void trackScreen() {
        AnalyticsTracker.getInstance().logScreen(this, ActivityNames.selectLangActivity, this.getClass(), new Bundle());
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, SelectLangActivity.class);
        context.startActivity(intent);
    }

    private void updateTopBarTitle() {
        // Guards calls made before setupTopBar has found the view.
        if (topBarView != null) {
            topBarView.setTitle(getString(R.string.activity_select_lang_title));
            topBarView.refreshView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_lang);
        setupTopBar();
        setupLanguageList();
        loadLanguages();
    }

    @Override
    protected void onDestroy() {
        // Disposing the subscription here means onLanguagesLoaded cannot run after the activity is
        // gone.
        disposables.clear();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen logs it again.
        trackScreen();
    }
}
