package com.bralazo.randomizer

import android.app.Application
import android.content.Context

class application : Application() {
    companion object {
        lateinit var sApplicationContext: Context
    }

    override fun onCreate() {
        // Reading sApplicationContext before this assignment throws, as it is lateinit.
        sApplicationContext = applicationContext
        super.onCreate()
    }
}
