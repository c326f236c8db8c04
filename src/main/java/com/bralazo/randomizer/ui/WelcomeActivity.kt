/*
 * Runs a full-screen randomizer: it loads a list of title/body entries from a per-language
 * preferences cache, a bundled raw resource or a Retrofit request, and on a tap, a key release or
 * a UDP-delivered message it spins three star views for three seconds, picks one entry at random
 * and shows it in NextEventFragment before returning to WelcomeFragment. isRandomazing blocks new
 * draws from the press until the next-event screen finishes, and the container view's tag records
 * which screen is showing. didLoadDriveData must be set before UDP_Server is started. onResume
 * starts the server, the broadcast receiver and a minute-by-minute day/night check. onPause undoes
 * the receiver, the timer and the music, and onDestroy releases the players and stops the server.
 * The stored language sets the layout direction and which data set is loaded, and the language
 * button switches it and recreates the activity.
 */
package com.bralazo.randomizer.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentContainerView

import com.google.gson.Gson
import com.bralazo.randomizer.API.API
import com.bralazo.randomizer.R
import com.bralazo.randomizer.UDP_Server
import com.bralazo.randomizer.models.RandomEvent
import com.bralazo.randomizer.models.SettingsDriveObject.Companion.DEFAULT_DAY_START_TIME_HOUR
import com.bralazo.randomizer.models.SettingsDriveObject.Companion.DEFAULT_NIGHT_START_TIME_HOUR
import com.bralazo.randomizer.models.TitleBodyDriveObject
import com.bralazo.randomizer.utils.LocaleHelper

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.Scanner

import kotlin.jvm.JvmStatic
import kotlin.math.min
import kotlin.random.Random

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WelcomeActivity : AppCompatActivity() {

    /**
     * Becomes true once events have been built from cached data (offline path) or from a
     * successful network response; until then startPhysicalButtonServerIfNeeded does nothing.
     */
    private var didLoadDriveData = false
    /**
     * Holds the most recent language request, so a newer request, onPause or the server start can
     * cancel it.
     */
    private var dataLangCall: Call<TitleBodyDriveObject>? = null


    companion object {
        const val TAG = "WelcomeActivity"

        const val DRIVE_DATA = "drive_data"
        const val SETTINGS_FROM_DRIVE = "settings_from_drive"
        const val LOCALE_SETTINGS = "locale_settings"
        const val LOCALE_LANG = "locale_lang"
        const val ANALYTICS = "analytics"
        const val TIMESTAMPS_LIST = "timestamps_list"
        const val LANG = "lang"
        const val ENABLE_BLUETOOTH_REQUEST_CODE: Int = 121
        const val LOCATION_PERMISSION_REQUEST_CODE: Int = 122

        const val MESSAGE_RECEIVED = "message_received"
        const val MESSAGE_STRING = "message_string"

        /**
         * Reads the stored language code and falls back to "iw" when none is saved, so the result
         * is never null.
         */
        @JvmStatic
        fun GetLocaleLanguage(context: Context): String {
            return context.getSharedPreferences(LOCALE_SETTINGS, Context.MODE_PRIVATE)
                .getString(LOCALE_LANG, "iw")!!
        }

        /**
         * Gives the code shown on the language button, which is the language a click would switch
         * to: "iw" or "he" give "en", and any other value gives "he".
         */
        fun GetNextLocaleLanguage(context: Context): String {
            return when (GetLocaleLanguage(context)) {
                "iw", "he" -> {
                    "en"
                }

                "en" -> {
                    "he"
                }

                else -> {
                    "he"
                }
            }
        }

        /**
         * Lives in the companion, so it is shared by all instances and keeps its value across
         * recreate(). The day/night runnable is what updates it.
         */
        var isDay: Boolean = false
    }

    /**
     * Each player is created on first use from a raw resource. applySound sets their volume and
     * onDestroy releases them.
     */
    private val enabledSoundPlayer: MediaPlayer by lazy {
        MediaPlayer.create(this, R.raw.smw_coin)
    }

    private val disabledSoundPlayer: MediaPlayer by lazy {
        MediaPlayer.create(this, R.raw.smw_lava_bubble)
    }

    private val randomizerSoundPlayer: MediaPlayer by lazy {
        MediaPlayer.create(this, R.raw.background_music)
    }

    private val spinningSoundPlayer: MediaPlayer by lazy {
        MediaPlayer.create(this, R.raw.spinnig_sound)
    }

    private val logoTextView: TextView by lazy {
        findViewById(R.id.logo_text_view)
    }

    internal val starBig: AppCompatImageView by lazy { findViewById(R.id.star_big) }
    internal val starSmallTop: AppCompatImageView by lazy { findViewById(R.id.star_small_top) }
    internal val starSmallBottom: AppCompatImageView by lazy { findViewById(R.id.star_small_bottom) }

    /**
     * Replaced by cached or fetched data in loadDataFromSheet and tryLoadDataFromNet.
     * buildDataBase turns it into events.
     */
    private var currentLangData: TitleBodyDriveObject = TitleBodyDriveObject()

    /**
     * Filled only by buildDataBase. Its emptiness decides whether a press starts a draw or only
     * shows a toast and reloads.
     */
    private val events: MutableList<RandomEvent> = ArrayList()

    private lateinit var nextEvent: RandomEvent

    /**
     * True from the moment a draw starts until the next-event screen reports it is done. While it
     * is true, presses only play the disabled sound and the language button stays hidden.
     */
    private var isRandomazing: Boolean = false

    private val gson = Gson()

    private var primaryBGColor: Int = 0

    private var physicalButtonServer: UDP_Server? = null

    /**
     * Last accepted number from a UDP message. 0 means none has been seen yet.
     */
    private var currentMessageInt: Int = 0

    val fragmentContainerView: FragmentContainerView by lazy {
        findViewById(R.id.fragment_container_view)
    }

    /**
     * The layout direction is picked from the stored language (right-to-left for "he" or "iw")
     * before the layout is set. Data loading starts only after initUI has wired the views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val currentLang = GetLocaleLanguage(this)
        if (currentLang == "he" || currentLang == "iw") {
            window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
        } else {
            window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }

        supportActionBar?.hide()

        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        fullScreenCall()

        setContentView(YpUi.layoutFor(this))
        initUI()

        loadDataFromSheet(false)
        primaryBGColor = if (isDay) {
            R.color.white
        } else {
            R.color.black
        }

        // Welcome Fragment
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
            .add(R.id.fragment_container_view, WelcomeFragment().newInstance(), "WelcomeFragment")
            .commit()

        // The tag is set right after the commit, because the commit runs later and
        // refreshLangButton reads the tag to decide visibility.
        findViewById<View>(R.id.fragment_container_view).tag = "WelcomeFragment"
    }

    private fun refreshLangButton() {
        val langButton = findViewById<AppCompatButton>(R.id.lang_button)
        // The container's tag tracks which screen is shown: "WelcomeFragment",
        // "NextEventFragment", or null while the stars spin. The button is only usable on the
        // welcome screen, and not once a draw has begun.
        val isShown = !isRandomazing && findViewById<View>(R.id.fragment_container_view) != null &&
                (findViewById<View>(R.id.fragment_container_view).tag == null ||
                        findViewById<View>(R.id.fragment_container_view).tag == "WelcomeFragment")

        // Hidden views keep an empty click listener (set below), so an invisible button cannot
        // change the language.
        langButton.visibility = if (isShown) View.VISIBLE else View.INVISIBLE
        langButton.text = GetNextLocaleLanguage(this)

        if (isShown) {
            langButton.setOnClickListener {
                // Any stored value other than these three leaves the setting unchanged, and the
                // activity is still recreated.
                when (GetLocaleLanguage(this)) {
                    "iw", "he" -> {
                        setLocaleLang(Locale("en"))
                    }

                    "en" -> {
                        setLocaleLang(Locale("iw"))
                    }
                }

                recreate()
            }
        } else {
            langButton.setOnClickListener { }
        }
    }

    private fun restartWithFade() {
        startActivity(intent)
        overridePendingTransition(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        ) // Fade in the new activity, fade out the old one
    }

    /** call this method to check if drive settings exist **/
    private fun isDriveSettingsExist(): Boolean {
        val pref = getSharedPreferences(DRIVE_DATA, MODE_PRIVATE)
        return !pref.getString(SETTINGS_FROM_DRIVE, "").isNullOrEmpty()
    }

    private fun initUI() {

        // Counts quick taps on the logo. Each tap re-arms a 500 ms reset, so only an unbroken run
        // of taps reaches the limit.
        var eventCounter = 0
        val longClickHandler = Handler(Looper.getMainLooper())
        val reset = Runnable {
            eventCounter = 0
        }

        logoTextView.setOnClickListener {
            // Example: ten taps each within 500 ms raise the counter from 0 to 10. The eleventh
            // tap then finds 10, opens StatisticsActivity and resets the counter to 0.
            if (eventCounter == 10) {
                eventCounter = 0
                val myIntent = Intent(this, StatisticsActivity::class.java)
                startActivity(myIntent)
            } else {
                eventCounter++
                longClickHandler.removeCallbacks(reset)
                longClickHandler.postDelayed(reset, 500)
            }
        }

        // One listener instance serves both the fragment container and the big star, so tapping
        // either one counts as a play attempt.
        val tapToPlayListener = TapToPlayListener(this)
        findViewById<View>(R.id.fragment_container_view)?.setOnClickListener(tapToPlayListener)
        findViewById<View>(R.id.star_big)?.setOnClickListener(tapToPlayListener)

        setupSoundButton()
        refreshLangButton()
    }

    /**
     * Saves only the language code. The change takes effect when the caller recreates the activity
     * and onCreate reads the code back through GetLocaleLanguage.
     */
    private fun setLocaleLang(lang: Locale) {
        resources.configuration.setLocale(lang)

        getSharedPreferences(LOCALE_SETTINGS, MODE_PRIVATE).edit()
            .putString(LOCALE_LANG, lang.language).commit()
    }

    fun fullScreenCall() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            val v: View = window.decorView
            v.systemUiVisibility = View.GONE
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            val mDecorView: View = window.decorView
            // Immersive sticky mode hides the navigation bar. A swipe shows it for a moment and it
            // hides again by itself.
            mDecorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    /**
     * Starts a draw only when none is running and events is non-empty. An empty list shows a toast
     * and starts another load instead, and a press during a draw only plays the disabled sound.
     */
    private fun handleBigRedButtonPress() {
        if (!isRandomazing) {
            if (events.isEmpty()) {
                Toast.makeText(
                    applicationContext,
                    "רשימת המשימות נטענת, נסו שוב עוד רגע",
                    Toast.LENGTH_SHORT
                ).show()
                loadDataFromSheet(false)

                return
            }

            // This must be set before animateStars, because animateStars calls refreshLangButton,
            // which hides the button only while this flag is true.
            isRandomazing = true

            // Animate the stars
            animateStars {
                // When finished, show the selected event.
                selectEvent()
            }

            // Play enabled sound
            playButtonEnabledSound()

            //add timestamp to shared preferences
            addTimestampToSP()

        } else {
            // Play disabled sound
            playButtonDisabledSound()
        }
    }

    private fun playButtonEnabledSound() {
        enabledSoundPlayer.start()
    }

    private fun playButtonDisabledSound() {
        disabledSoundPlayer.start()
    }

    private fun selectEvent() {
        // events cannot be empty here. The press handler checks for that, and buildDataBase never
        // leaves the list empty after clearing it, because it clears only when both arrays have at
        // least one item, which adds at least one event.
        val eventsSize = events.size

        // Select event
        nextEvent = events[Random.nextInt(0, eventsSize)]

        // Next event have been selected
        val nextEventFragment = NextEventFragment().newInstance(nextEvent) {

            // Finished the next event screen
            stopBackgroundMusic()
            // The flag is cleared only in this completion callback, so presses made while the
            // chosen event is on screen still count as "during a draw" and play the disabled
            // sound.
            isRandomazing = false

            // Add the welcome fragment
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
                )
                .replace(R.id.fragment_container_view, WelcomeFragment().newInstance(), "WelcomeFragment")
                .commitAllowingStateLoss()
            findViewById<View>(R.id.fragment_container_view).tag = "WelcomeFragment"

            refreshLangButton()
        }

        // Add the next event fragment
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
            .replace(R.id.fragment_container_view, nextEventFragment, "NextEventFragment")
            .commitAllowingStateLoss()
        // commitAllowingStateLoss is used because this runs from a delayed callback that may
        // arrive after the state has been saved, where commit() would throw. The tag is updated at
        // once, while the transaction runs later.
        findViewById<View>(R.id.fragment_container_view).tag = "NextEventFragment"
        startBackgroundMusic()

        refreshLangButton()
    }

    /**
     * Appends the current time in milliseconds to a JSON array of longs kept in the ANALYTICS
     * preferences. Example: "[100,200]" becomes "[100,200,now]", and a missing value starts a new
     * one-item list.
     */
    private fun addTimestampToSP() {
        // get timestamps_list
        val pref = getSharedPreferences(ANALYTICS, MODE_PRIVATE)
        val timeStampsListJsonString = pref.getString(TIMESTAMPS_LIST, "") ?: ""

        var timeStampsList: MutableList<Long> = ArrayList()

        if (timeStampsListJsonString.isNotEmpty()) {
            val timeStampsArray = gson.fromJson(timeStampsListJsonString, Array<Long>::class.java)
            timeStampsList = ArrayList(timeStampsArray.toList())
        }

        // add timestamp
        timeStampsList.add(System.currentTimeMillis())

        // save timestamps_list
        val timeStampsListJsonStringAfter: String = gson.toJson(timeStampsList.toTypedArray())
        // commit() writes synchronously, so the new list is on disk before the method returns.
        pref.edit().putString(TIMESTAMPS_LIST, timeStampsListJsonStringAfter).commit()
    }

    private fun startBackgroundMusic() {
        randomizerSoundPlayer.start()
    }

    private fun stopBackgroundMusic() {
        randomizerSoundPlayer.stop()
        // A stopped MediaPlayer has to be prepared again before start() can play it, so this
        // readies the music for the next draw.
        randomizerSoundPlayer.prepareAsync()
    }

    /**
     * The server start here does nothing until data has loaded, and loading then starts the server
     * from loadDataFromSheet or the network callback instead.
     */
    override fun onResume() {
        super.onResume()

        // Start the server
        startPhysicalButtonServerIfNeeded()

        // Register the broadcast receiver
        registerReceiver(broadCastReceiver, IntentFilter(MESSAGE_RECEIVED))

        initDayNightHandler()
    }

    /**
     * Handles only the MESSAGE_RECEIVED action. A missing MESSAGE_STRING extra becomes an empty
     * string, which fails the prefix check and is ignored.
     */
    val broadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                MESSAGE_RECEIVED -> {
                    handleIncomingStringFromUDP(intent.getStringExtra(MESSAGE_STRING) ?: "")
                }
            }
        }
    }

    /**
     * Stops any running server before creating a new one, so at most one instance is held in
     * physicalButtonServer.
     */
    private fun startPhysicalButtonServerIfNeeded() {
        if (!didLoadDriveData) {
            return
        }
        dataLangCall?.let {
            // Retrofit counts a call as executed once it has been enqueued, so this only cancels a
            // request that was created but not yet sent.
            if (!it.isExecuted) {
                it.cancel()
                dataLangCall = null
            }
        }
        stopPhysicalButtonServerIfNeeded()
        val currentServer = UDP_Server()
        physicalButtonServer = currentServer
        currentServer.runUdpServer()
    }

    private fun stopPhysicalButtonServerIfNeeded() {
        physicalButtonServer?.apply {
            this.stop_UDP_Server()
        }
        physicalButtonServer = null
    }

    /**
     * Unregistering here pairs with the registration in onResume. The UDP server is not stopped
     * here, only in onDestroy or when it is restarted.
     */
    override fun onPause() {
        super.onPause()
        stopBackgroundMusic()

        // Unregister the broadcast receiver
        unregisterReceiver(broadCastReceiver)

        stopDayNightHandler()
        dataLangCall?.let {
            if (!it.isExecuted) {
                it.cancel()
                dataLangCall = null
            }
        }
    }

    /**
     * Accepts only text with the fixed prefix followed by an integer. Anything else, a 0 or a
     * repeat of the last number is ignored.
     */
    @Synchronized
    private fun handleIncomingStringFromUDP(incomingString: String) {
        Log.d("incoming_udp", incomingString)

        if (incomingString.startsWith("DANA123===")) {
            // A non-numeric suffix makes toIntOrNull return null, and the method returns without
            // changing any state.
            val messageInt: Int =
                incomingString.replace("DANA123===", "").toIntOrNull() ?: return

            // obvious errors should return
            if (messageInt == 0) {
                return
            }

            // if thats the same message, just return
            if (currentMessageInt == messageInt) {
                return
            }

            // if got here, thats a valid new message!
            if (currentMessageInt != 0) {
                // We have a valid message
                if (!isRandomazing && supportFragmentManager.findFragmentByTag("WelcomeFragment") != null) {
                    // we are on welcome fragment, random!
                    handleBigRedButtonPress()
                }
            }
            // The first valid number only gets recorded and starts nothing. Example: suffixes 5,
            // 5, 6 give store 5, ignore, then draw and store 6. A draw happens only when no draw
            // is running and WelcomeFragment is present.
            currentMessageInt = messageInt
        }
    }

    /**
     * Releases all four players and stops the server before the activity goes away.
     */
    override fun onDestroy() {
        enabledSoundPlayer.release()
        disabledSoundPlayer.release()
        randomizerSoundPlayer.release()
        spinningSoundPlayer.release()
        stopPhysicalButtonServerIfNeeded()
        super.onDestroy()
    }

    lateinit var dayNightHandler: Handler

    lateinit var dayNightRunnable: Runnable

    /**
     * A new handler and runnable are created on each resume and posted at once, so the mode is
     * applied right away and then rechecked every minute until stopDayNightHandler removes it.
     */
    private fun initDayNightHandler() {
        dayNightHandler = Handler(Looper.getMainLooper())
        dayNightRunnable = object : Runnable {
            override fun run() {
                val cal = GregorianCalendar()
                val hours = cal[Calendar.HOUR_OF_DAY]
                Log.d("sampledev", hours.toString())

                // Hours from the day start up to, but not including, the night start count as day,
                // and every other hour counts as night. The flag only changes when it disagrees
                // with the current hour.
                if ((hours >= DEFAULT_NIGHT_START_TIME_HOUR || hours < DEFAULT_DAY_START_TIME_HOUR) && isDay) {
                    isDay = false
                } else {
                    if ((hours < DEFAULT_NIGHT_START_TIME_HOUR && hours >= DEFAULT_DAY_START_TIME_HOUR) && !isDay) {
                        isDay = true
                    }
                }

                // The mode is applied on every tick, even when isDay did not change.
                switchDayNightMode(isDay)

                dayNightHandler.postDelayed(this, 60 * 1000)
            }
        }

        dayNightHandler.post(dayNightRunnable)
    }

    private fun stopDayNightHandler() {
        dayNightHandler.removeCallbacks(dayNightRunnable)
    }

    /**
     * Precondition: WelcomeFragment must be attached, because it is removed with !!. Every caller
     * reaches this only when no draw is running, and both press paths require WelcomeFragment in
     * that case.
     */
    private fun animateStars(onFinished: () -> Unit) {
        refreshLangButton()

        spinningSoundPlayer.start()

        // remove the welcome fragment
        supportFragmentManager.beginTransaction().setCustomAnimations(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )
            .remove(supportFragmentManager.findFragmentByTag("WelcomeFragment")!!)
            .commit()

        // A null tag marks the spinning state for refreshLangButton. isRandomazing is what
        // actually keeps the button hidden.
        findViewById<View>(R.id.fragment_container_view).tag = null

        val ctx = this
        val scaleUp1 = AnimationUtils.loadAnimation(this, R.anim.scale_up)
        val scaleUp2 = AnimationUtils.loadAnimation(this, R.anim.scale_up)
        val scaleUp3 = AnimationUtils.loadAnimation(this, R.anim.scale_up)

        // The big star starts at once, and the two small stars start 250 ms later, but only on
        // their first run. The restarts in the listeners use no offset.
        scaleUp1.startOffset = 0
        scaleUp2.startOffset = 250
        scaleUp3.startOffset = 250

        // Each star plays scale_up four times: the first run plus three restarts, since each end
        // lowers its counter (4→3→2→1) and restarts only while it stays above 0.
        var counter1 = 4
        var counter2 = 4
        var counter3 = 4

        scaleUp1.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                counter1--
                if (counter1 > 0) {
                    starBig.clearAnimation()
                    val scaleUp = AnimationUtils.loadAnimation(ctx, R.anim.scale_up)
                    scaleUp.setAnimationListener(this)
                    scaleUp.startOffset = 0
                    starBig.startAnimation(scaleUp)
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        scaleUp2.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                counter2--
                if (counter2 > 0) {
                    starSmallBottom.clearAnimation()
                    val scaleUp = AnimationUtils.loadAnimation(ctx, R.anim.scale_up)
                    scaleUp.setAnimationListener(this)
                    scaleUp.startOffset = 0
                    starSmallBottom.startAnimation(scaleUp)
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        scaleUp3.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                counter3--
                if (counter3 > 0) {
                    starSmallTop.clearAnimation()
                    val scaleUp = AnimationUtils.loadAnimation(ctx, R.anim.scale_up)
                    scaleUp.setAnimationListener(this)
                    scaleUp.startOffset = 0
                    starSmallTop.startAnimation(scaleUp)
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        // Each star has its own listener, which reloads the animation and restarts that same star.
        starBig.startAnimation(scaleUp1)
        starSmallBottom.startAnimation(scaleUp2)
        starSmallTop.startAnimation(scaleUp3)

        // Finished with the animation. Make sure to call the onFinished() parameter, unless the
        // screen is gone by then.
        starBig.postDelayed({
            // onFinished runs after a fixed 3 seconds, whatever the length of the star animations.
            // The isDestroyed check skips the fragment transaction once the activity is gone.
            if (!isDestroyed) onFinished()
        }, 3 * 1000L)
    }

    /**
     * Besides the shared YpUi call, it colours the language button, the logo, the footer and the
     * root background for day or night, and passes the mode to whichever fragment is attached
     * under its tag.
     */
    fun switchDayNightMode(isDay: Boolean) {
        YpUi.applyNight(window.decorView, isDay)

        // The direct view colouring is skipped once the activity is finishing. The fragments are
        // still updated.
        if (!isFinishing) {
            // reference intial views
            val langButton = findViewById<AppCompatButton>(R.id.lang_button)
            langButton.setTextColor(
                resources.getColor(
                    if (isDay) {
                        R.color.text_default_color
                    } else {
                        R.color.dark_text_default_color
                    }, null
                )
            )

            findViewById<TextView>(R.id.logo_text_view).setTextColor(
                resources.getColor(
                    if (isDay) {
                        R.color.text_default_color
                    } else {
                        R.color.dark_text_default_color
                    }, null
                )
            )

            findViewById<TextView>(R.id.footer_text_view).setTextColor(
                resources.getColor(
                    if (isDay) {
                        R.color.text_default_color
                    } else {
                        R.color.dark_text_default_color
                    }, null
                )
            )

            findViewById<ViewGroup>(R.id.root).setBackgroundColor(
                resources.getColor(
                    if (isDay) {
                        R.color.background_default_color
                    } else {
                        R.color.dark_background_default_color
                    }, null
                )
            )
        }

        if (supportFragmentManager.findFragmentByTag("WelcomeFragment") != null) {
            val welcomeFragment =
                supportFragmentManager.findFragmentByTag("WelcomeFragment") as WelcomeFragment
            welcomeFragment.switchDayNightMode(isDay)
        }

        if (supportFragmentManager.findFragmentByTag("NextEventFragment") != null) {
            val nextEventFragment =
                supportFragmentManager.findFragmentByTag("NextEventFragment") as NextEventFragment
            nextEventFragment.switchDayNightMode(isDay)

        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    /**
     * check if there is an internet connection
     */
    fun isInternetConnected(context: Context = this): Boolean {
        // Counts as connected when there is an active network whose capabilities can be read.
        // Which capabilities it has is not checked. Older APIs use the deprecated NetworkInfo
        // state.
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork
            if (network != null && connectivityManager.getNetworkCapabilities(network) != null) {
                return true
            }
        } else {
            if (connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo!!.isConnectedOrConnecting) {
                return true
            }
        }
        return false
    }

    /**
     * Cached or bundled data is shown first, so draws can work offline. The network request only
     * refreshes it.
     */
    private fun loadDataFromSheet(forceLoadingFromSP: Boolean) {

        // first just load the saved data
        val langData = getLang(this, GetLocaleLanguage(this))
        // Keeps the blank default when nothing usable comes back, so buildDataBase then leaves
        // events unchanged.
        if (langData != null && !langData.isEmpty()) {
            currentLangData = langData
        }

        // build data-base in order to prepare for the first use
        buildDataBase()

        // When offline, or when told to skip the network, the loaded state is marked at once so
        // the UDP server can start from the local data.
        if (forceLoadingFromSP || !isInternetConnected()) {
            // do not load data from drive! do not start the internet activity
            didLoadDriveData = true
            startPhysicalButtonServerIfNeeded()
            return
        }

        // if got here that means we will need to load data from drive!
        tryLoadDataFromNet()
    }

    /**
     * builds the data-base and prepare the items for the use of them :)
     */
    private fun buildDataBase() {

        // Empty data leaves the previous events in place instead of clearing them.
        if (currentLangData.titleArray.isEmpty() || currentLangData.bodyArray.isEmpty()) {
            return
        }

        // clear previous data
        events.clear()

        // Titles and bodies are paired by index up to the shorter array. Example: 5 titles and 4
        // bodies give 4 events with ids 0 to 3.
        for (index in 0 until min(currentLangData.titleArray.size, currentLangData.bodyArray.size)) {
            val title: String = currentLangData.titleArray[index]
            val description: String = currentLangData.bodyArray[index]
            events.add(RandomEvent(index, title, description))
        }
    }


    private fun tryLoadDataFromNet(ctx: Context = this) {
        val apiService = API.APIClient.client.create(API.ApiInterface::class.java)
        // Cancels a previous request, so only the latest request delivers a response.
        dataLangCall?.cancel()
        // The language code is sent upper-cased, for example "iw" becomes "IW". The API key comes
        // from a string resource.
        dataLangCall = apiService.getLang(
            GetLocaleLanguage(ctx).uppercase(Locale.ROOT),
            resources.getString(R.string.sheets_api_key)
        )
        dataLangCall?.enqueue(object : Callback<TitleBodyDriveObject> {

            override fun onResponse(
                call: Call<TitleBodyDriveObject>,
                response: Response<TitleBodyDriveObject>
            ) {
                Log.d(TAG, "engLangCall - onResponse")
                // Only a successful response with a body changes anything. It replaces the data,
                // caches it, rebuilds events and starts the server. Any other response leaves the
                // earlier data in place and does not start the server.
                if (response.isSuccessful && response.body() != null) {
                    currentLangData = response.body()!!

                    saveLang(ctx, GetLocaleLanguage(ctx), currentLangData)
                    buildDataBase()
                    didLoadDriveData = true
                    startPhysicalButtonServerIfNeeded()
                }
            }

            override fun onFailure(call: Call<TitleBodyDriveObject>, t: Throwable) {
                Log.d(TAG, "engLangCall - onFailure")
                // Cancellations come from a newer request, onPause or starting the server, so they
                // are not logged as errors.
                if (!call.isCanceled) {
                    Log.e("Failed Query :(", t.toString())
                }
            }
        })

    }

    /**
     * Nothing is cached when either array is empty, so an empty response cannot overwrite good
     * cached data.
     */
    private fun saveLang(context: Context, lang: String, langData: TitleBodyDriveObject) {
        if (langData.titleArray.isEmpty() || langData.bodyArray.isEmpty()) {
            return
        }

        val langJsonString = gson.toJson(langData)

        if (langJsonString.isEmpty()) {
            return
        }

        // The key is LANG plus the lower-cased code, for example "lang" + "iw" gives "langiw",
        // which is the key getLang reads.
        context.getSharedPreferences(DRIVE_DATA, MODE_PRIVATE).edit()
            .putString(LANG + "${lang.lowercase()}", langJsonString)
            .commit()
    }

    /**
     * Checks three sources in order: the cached JSON for this language, the raw resource
     * "yp_fallback" if it exists, then a blank object.
     */
    private fun getLang(context: Context, lang: String): TitleBodyDriveObject? {
        // look for cached data of this language
        val langJsonString = context.getSharedPreferences(DRIVE_DATA, MODE_PRIVATE).getString(
            LANG + "${lang.lowercase()}",
            ""
        )

        if (!langJsonString.isNullOrEmpty()) {
            return gson.fromJson(langJsonString, TitleBodyDriveObject::class.java)
        }

        // No cached data found, try to load local yp language data
        val fallbackResId = resources.getIdentifier("yp_fallback", "raw", packageName)
        // getIdentifier returns 0 when no such resource exists, so the fallback step is skipped in
        // that case.
        if (fallbackResId != 0) {
            val fallbackStream = resources.openRawResource(fallbackResId)
            // The "\\A" delimiter makes the whole stream one token, so next() returns the full
            // file. use closes the Scanner afterwards.
            val fallbackJson = Scanner(fallbackStream, "UTF-8").useDelimiter("\\A").use { it.next() }
            return gson.fromJson(fallbackJson, TitleBodyDriveObject::class.java)
        }

        // Return a default empty object if no fallback data is found
        return TitleBodyDriveObject("")
    }

    /**
     * Down events for the play keys are consumed so the system does not act on them, for example
     * volume-up does not change the volume. The action happens on key up.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_SPACE -> return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Acting on key up gives one play attempt per press, even when holding the key sends repeated
     * down events.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_SPACE -> {
                tapToPlay()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * The mute flag sets all four players to volume 0 or 1. The sound button is looked up by name,
     * so layouts without it still work.
     */
    fun applySound() {
        val pref = getSharedPreferences("yp_settings", MODE_PRIVATE)
        val muted = pref.getBoolean("muted", false)
        val vol = if (muted) 0f else 1f
        val icon = if (muted) "🔇" else "🔊"
        enabledSoundPlayer.setVolume(vol, vol)
        disabledSoundPlayer.setVolume(vol, vol)
        randomizerSoundPlayer.setVolume(vol, vol)
        spinningSoundPlayer.setVolume(vol, vol)
        val resId = resources.getIdentifier("sound_button", "id", packageName)
        if (resId != 0) {
            val v = findViewById<View>(resId)
            (v as? TextView)?.text = icon
        }
    }

    /**
     * The optional views are looked up by resource name. Ids missing from the current layout give
     * 0 and are skipped.
     */
    fun setupSoundButton() {
        val sbId = resources.getIdentifier("sound_button", "id", packageName)
        if (sbId != 0) {
            findViewById<View>(sbId)?.setOnClickListener(SoundToggleListener(this))
        }

        val lockupId = resources.getIdentifier("yp_lockup", "id", packageName)
        if (lockupId != 0) {
            findViewById<View>(lockupId)?.setOnClickListener(TapToPlayListener(this))
        }
        YpUi.setupToggle(this)
        YpUi.applyBtn(window.decorView, this)
        applySound()
    }

    /**
     * Forwards to the press handler only during a draw, where it plays the disabled sound, or on
     * the welcome screen. On the next-event screen after the draw, taps here do nothing.
     */
    fun tapToPlay() {
        if (isRandomazing || supportFragmentManager.findFragmentByTag("WelcomeFragment") != null) {
            handleBigRedButtonPress()
        }
    }

    fun toggleSound() {
        val pref = getSharedPreferences("yp_settings", MODE_PRIVATE)
        val nextMuted = !pref.getBoolean("muted", false)
        // apply() writes in the background but updates the in-memory value at once, so applySound
        // reads the new setting.
        pref.edit().putBoolean("muted", nextMuted).apply()
        applySound()
    }

}
