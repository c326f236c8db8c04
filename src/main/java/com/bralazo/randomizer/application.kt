package com.bralazo.randomizer

import android.app.Application
import android.content.Context

class application : Application() {
    companion object {
        lateinit var sApplicationContent: Context
    }

    override fun onCreate() {
        // Reading sApplicationContent before this assignment throws, as it is lateinit.
        sApplicationContent = applicationContext
        super.onCreate()
    }
}
