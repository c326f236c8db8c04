/*
 * Shows the welcome layout and paints its text and wrapper background for day or night.
 * onViewCreated applies WelcomeActivity.isDay once the view exists, and switchDayNightMode can be
 * called again later to repaint.
 */
package com.bralazo.randomizer.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bralazo.randomizer.R

/**
 * The welcome screen shown in the fragment container while no event is drawn.
 */
class WelcomeFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_welcome, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Applied here, not in onCreateView, because switchDayNightMode returns without change
        // while the fragment has no view.
        switchDayNightMode(WelcomeActivity.isDay)
    }

    /**
     * @return A new instance of fragment WelcomeFragment.
     */
    fun newInstance(): WelcomeFragment {
        return WelcomeFragment()
    }

    fun switchDayNightMode(isDay: Boolean) {
        // requireActivity and requireView would throw on a detached fragment or a missing view, so
        // the method stops here; a finishing activity is left unpainted as well.
        if (activity == null || requireActivity().isFinishing || view == null) return
        requireView().findViewById<TextView>(R.id.welcome_text_view).setTextColor(
            resources.getColor(
                if (isDay) R.color.text_default_color else R.color.dark_text_default_color, null
            )
        )
        // Both colours follow the same flag: day takes the default pair, and night the dark pair.
        requireView().findViewById<ViewGroup>(R.id.welcome_wrapper).setBackgroundColor(
            resources.getColor(
                if (isDay) R.color.background_default_color else R.color.dark_background_default_color, null
            )
        )
    }
}
