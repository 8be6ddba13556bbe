package com.lornera.starcarehelper

import android.app.Application
import com.lornera.starcarehelper.util.MMKVStore

class StarCareApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Every *Store reads and writes through MMKVStore, so it is ready before any screen.
        MMKVStore.init(this)
    }
}
