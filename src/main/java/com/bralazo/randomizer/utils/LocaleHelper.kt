package com.bralazo.randomizer.utils

import android.content.Context
import android.content.res.Configuration
import com.bralazo.randomizer.ui.WelcomeActivity
import java.util.Locale

/**
 * Gives an activity's base context the language stored in the locale settings.
 */
object LocaleHelper {

    /**
     * Returns a context whose configuration carries the stored language
     * (WelcomeActivity.GetLocaleLanguage), so resources come in that language.
     */
    fun onAttach(context: Context?): Context? {
        if (context == null) return null
        val locale = Locale(WelcomeActivity.GetLocaleLanguage(context))
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
