/*
 * Keeps the activity in the app's chosen locale. LocaleProvider wraps the base context before
 * creation, onCreate records the locale in use, and onResume recreates the activity when the
 * current locale no longer matches that record.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.os.Bundle;

import ru.zenrenix.taxophone.core.locale.LocaleProvider;

class LocaleAwareActivity extends ReferralLinkActivity {
    private String appliedLocale;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleProvider.getInstance().wrapContext(context));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.appliedLocale = LocaleProvider.getInstance().getCurrentLocale(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String str = this.appliedLocale;
        // the locale was changed while the activity was in the background
        if (str != null && !str.equals(LocaleProvider.getInstance().getCurrentLocale(this))) {
            recreate();
        }
    }
}
