/*
 * Lists the nine injection entry points for presenters and adapters that need the app's shared
 * services. DaggerUiComponent implements every method by setting fields on the argument, and
 * AppComponentHolder builds and exposes that implementation.
 */
package ru.zenrenix.taxophone.di.component;

import ru.zenrenix.taxophone.ui.about.AboutPresenterImpl;
import ru.zenrenix.taxophone.ui.auth.AuthPresenter2;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksPresenterImpl;
import ru.zenrenix.taxophone.ui.news.NewsAdapter;
import ru.zenrenix.taxophone.ui.news.NewsPresenter2;
import ru.zenrenix.taxophone.ui.settings.SettingsPresenter2;
import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenterImpl;
import ru.zenrenix.taxophone.view.adapters.AdapterHolder;
import ru.zenrenix.taxophone.view.adapters.ItemAdapter;

public interface UiInjector {

    void injectAbout(AboutPresenterImpl presenter);

    void injectSettings(SettingsPresenter2 presenter);

    void injectNewsActivity(NewsAdapter newsComponent);

    /**
     * The two adapter methods receive only the Context, not any service.
     */
    void injectAdapter(AdapterHolder adapterHolder);

    void injectFeedbacks(FeedbacksPresenterImpl presenter);

    void injectNewsPage(NewsPresenter2 presenter);

    void injectItemAdapter(ItemAdapter itemAdapter);

    void injectTariffs(TariffsPresenterImpl presenter);

    void injectAuth(AuthPresenter2 presenter);
}
