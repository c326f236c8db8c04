/*
 * Shows how many timestamps are stored and lists them in a full-screen activity. onCreate reads a
 * JSON array of Long values with Gson from the "timestamps_list" key of the "analytics"
 * preferences. It reverses the array so the last stored value comes first, and initUI hands the
 * list to TimestampsAdapter.
 */
package com.bralazo.randomizer.ui

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.bralazo.randomizer.R
import com.bralazo.randomizer.utils.LocaleHelper

class StatisticsActivity : AppCompatActivity() {

    private var timestampList: ArrayList<Long> = ArrayList()
    private val clicksCounterTextView by lazy { findViewById<AppCompatTextView>(R.id.clicks_counter_text_view) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recycler_view) }

    override fun onCreate(savedInstanceState: Bundle?) {
        supportActionBar?.hide()
        super.onCreate(savedInstanceState)

        fullScreenCall()
        setContentView(R.layout.activity_statistics)

        val sharedPref = this.getSharedPreferences("analytics", Context.MODE_PRIVATE)
        val gson = Gson()
        val savedText = sharedPref.getString("timestamps_list", "") ?: ""
        // An absent or empty entry leaves the list empty, so the counter shows 0 and there are no
        // rows.
        if (savedText.isNotEmpty()) {
            val array = gson.fromJson(savedText, Array<Long>::class.java)
            timestampList = ArrayList(array.toList().reversed())
        }
        // Runs after setContentView because the lazy views are looked up on their first read.
        initUI()
    }

    private fun initUI() {
        clicksCounterTextView.text = timestampList.size.toString()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = TimestampsAdapter(this, timestampList)
    }

    fun fullScreenCall() {
        with(window) {
            // Above API 11 and below 19 the flags are set to View.GONE; from API 19 on, immersive
            // sticky with hidden navigation hides the navigation bar and shows it only briefly
            // after a swipe. API 11 and lower are left unchanged.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                val decorView: View = this.decorView
                val likeIceCreamSandwich = View.GONE
                decorView.systemUiVisibility = likeIceCreamSandwich
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val decorView = window.decorView
                val likeKitKat =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                decorView.systemUiVisibility = likeKitKat
            }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            // Volume-up and Enter act like Back, and returning true marks the key as handled.
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_ENTER -> {
                onBackPressed()
                true
            }
            else -> {
                super.onKeyUp(keyCode, event)
            }
        }
    }

    override fun attachBaseContext(base: Context?) {
        // Wraps the base context before super, so this activity resolves its resources through the
        // context LocaleHelper returns.
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    companion object
}
