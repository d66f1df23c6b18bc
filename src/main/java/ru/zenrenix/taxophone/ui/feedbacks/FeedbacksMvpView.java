/*
 * What the feedback presenter needs from its screen: showing the call and mail options with their
 * actions and enabled flags, and configuring the top bar with a back callback.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.zenrenix.taxophone.mvp.base.BackCallback;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface FeedbacksMvpView {

    void setFeedbackOptions(Function0<Unit> onCall, Function0<Unit> onMail, boolean callEnabled, boolean mailEnabled);

    void setupTopBar(TopBarView topBarView, BackCallback backCallback);
}
