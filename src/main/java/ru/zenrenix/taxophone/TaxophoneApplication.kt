/*
 * Sets up the app process: the base context is wrapped with a locale before creation, then
 * onCreate publishes this object through the companion, starts Firebase crash reporting and
 * tracking, builds the dependency holder, resets the font scale and initializes preferences and
 * the Rx error handler, in that order.
 */
package ru.zenrenix.taxophone

import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.multidex.MultiDexApplication
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import ru.zenrenix.taxophone.core.analytics.events.FirebaseTracker
import ru.zenrenix.taxophone.core.locale.LocaleProvider
import ru.zenrenix.taxophone.logging.Logger
import ru.zenrenix.taxophone.core.preferences.PreferenceStore
import ru.zenrenix.taxophone.di.AppComponentHolder

/**
 * Класс Application
 */
class TaxophoneApplication : MultiDexApplication() {

    lateinit var injector: AppComponentHolder

    /**
     * The system calls this before onCreate, so every later resource lookup goes through the
     * locale-wrapped context.
     */
    override fun attachBaseContext(base: Context) {
        val localizationSetting = LocaleProvider.getInstance()
        super.attachBaseContext(localizationSetting.wrapContext(base))
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so that instance() already works for code run by the steps below.
        application = this
        initCrashlytics()
        injector = AppComponentHolder(this)
        val config = this.resources.configuration
        fixFontScale(config)
        startServices()
    }

    /**
     * Makes text size ignore the user's font setting: a scale such as 1.3 becomes 1, and
     * scaledDensity is set equal to density, so sp and dp match. At a scale of 1 nothing changes.
     */
    private fun fixFontScale(config: Configuration) {
        //Ignore user font scale
        if(config.fontScale != 1f)
        {
            config.fontScale = 1f
            val metrics: DisplayMetrics = resources.displayMetrics
            val wm = getSystemService(WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getMetrics(metrics)
            metrics.scaledDensity = config.fontScale * metrics.density
            baseContext.resources.updateConfiguration(config, metrics)
        }
    }

    private fun initCrashlytics() {
        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        FirebaseTracker.init()
    }

    private fun startServices() {
        PreferenceStore.init()
        Logger.getInstance().installRxErrorHandler()
    }

    companion object {

        @JvmStatic
        lateinit var application: TaxophoneApplication
            private set

        /**
         * Reading application before onCreate throws UninitializedPropertyAccessException.
         */
        @JvmStatic
        fun instance(): Context = application
    }
}
