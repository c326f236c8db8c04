/*
 * Shows a chosen RandomEvent in a dialog fragment: its body and sub texts fill two text views, and
 * a 12-second countdown runs in the close text view, after which the stored callback is called. A
 * caller builds the fragment through newInstance, which stores the model and callback before any
 * lifecycle method runs. onViewCreated then fills the views, starts the countdown and applies the
 * day or night colours. The model and callback live only in fields, so they must be set before the
 * view is created.
 */
package com.bralazo.randomizer.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.bralazo.randomizer.R
import com.bralazo.randomizer.models.RandomEvent

class NextEventFragment : DialogFragment() {

    private lateinit var nextEvent: RandomEvent
    /**
     * Called only from the countdown's onFinish.
     */
    private lateinit var finishFunction: () -> Unit
    private var timer: CountDownTimer? = null
    /**
     * Each lazy view is looked up on its first read and then cached; if the fragment has no view
     * at that moment, it falls back to a new detached view whose text is never shown.
     */
    private val nextEventTextView1 by lazy {
        view?.findViewById<AppCompatTextView>(R.id.next_event_text_view1) ?: AppCompatTextView(
            requireContext()
        )
    }
    private val nextEventTextView2 by lazy {
        view?.findViewById<AppCompatTextView>(R.id.next_event_text_view2) ?: AppCompatTextView(
            requireContext()
        )
    }
    private val closeTextView by lazy {
        view?.findViewById<TextView>(R.id.close_text_view) ?: TextView(requireContext()
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_selected_random_event, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun initUI() {
        // An instance that the system recreated has neither model nor callback: it gives the
        // container back to the welcome screen that the new activity adds.
        if (!::nextEvent.isInitialized) {
            parentFragmentManager.beginTransaction().remove(this).commit()
            return
        }
        view.run {
            YpUi.randomDoodle(this)
            YpUi.setSign(this, nextEvent.body)
        }
        nextEventTextView1.text = nextEvent.body
        nextEventTextView2.text = nextEvent.sub
        startButtonTimer()
        switchDayNightMode(WelcomeActivity.isDay)
    }

    private fun startButtonTimer() {
        // Runs for 12,000 ms with a 1 ms interval, so onTick fires as often as the main-thread
        // handler allows and the shown seconds change promptly; the reference is kept so
        // onDestroyView can cancel it.
        timer = object : CountDownTimer(12_000, 1) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                // Shows the label, a blank line and the remaining seconds rounded to a whole
                // number: 11,500 ms gives 11.5, which %.0f rounds to 12, and 4,300 ms gives 4.
                closeTextView.text = getString(R.string.timer_test_label).plus("\n\n").plus(
                    String.format(
                        "%.0f",
                        millisUntilFinished.toFloat() / 1000
                    )
                )
            }

            @SuppressLint("SetTextI18n")
            override fun onFinish() {
                // Writes 0 before the callback, so the label ends on 0 whatever the last tick
                // showed.
                closeTextView.text = getString(R.string.timer_test_label).plus("\n\n").plus(
                    String.format(
                        "%.0f",
                        0.0f
                    )
                )
                // Runs the caller's callback; the fragment does not dismiss itself here.
                finishFunction()
            }
        }.start()
    }

    override fun onDestroyView() {
        // The countdown ends with the screen, so it neither ticks nor finishes once it is gone.
        timer?.cancel()
        super.onDestroyView()
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param nextEvent selected event model
     * @param function called when the timer finishes
     * @return A new instance of fragment NextEventFragment.
     */
    fun newInstance(nextEvent: RandomEvent, function: () -> Unit): NextEventFragment {
        // As a member function it is called on an existing instance, yet it fills and returns a
        // separate new fragment and leaves the receiver unchanged.
        val fragment = NextEventFragment()
        fragment.setModel(nextEvent, function)
        return fragment
    }

    private fun setModel(nextEvent: RandomEvent, finishFunction: () -> Unit) {
        this.nextEvent = nextEvent
        this.finishFunction = finishFunction
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun switchDayNightMode(isDay: Boolean) {
        YpUi.applyNight(view, isDay)
        // Returns early when the host activity is finishing, after applyNight above has already
        // run.
        if (requireActivity() == null || requireActivity().isFinishing || this.requireView() == null
        ) return
        // Each of the three text views and the main_wrapper background gets the default colour
        // when isDay is true and the dark variant otherwise; being public, this can be called
        // again to switch the theme while the dialog is shown.
        val mainNextEventView1 = this.requireView().findViewById<TextView>(R.id.next_event_text_view1)
        mainNextEventView1.setTextColor(
            resources.getColor(
                if (isDay) R.color.text_default_color else R.color.dark_text_default_color, null
            )
        )
        val mainNextEventView2 = this.requireView().findViewById<TextView>(R.id.next_event_text_view2)
        mainNextEventView2.setTextColor(
            resources.getColor(
                if (isDay) R.color.text_default_color else R.color.dark_text_default_color, null
            )
        )
        val mainCloseView = this.requireView().findViewById<TextView>(R.id.close_text_view)
        mainCloseView.setTextColor(
            resources.getColor(
                if (isDay) R.color.text_default_color else R.color.dark_text_default_color, null
            )
        )
        val mainBackground = this.requireView().findViewById<ViewGroup>(R.id.main_wrapper)
        mainBackground.setBackgroundColor(
            resources.getColor(
                if (isDay) R.color.background_default_color else R.color.dark_background_default_color, null
            )
        )
    }

    companion object {
        /**
         * Tag of this fragment
         */
        const val TAG = "NextEventFragment"
    }
}
