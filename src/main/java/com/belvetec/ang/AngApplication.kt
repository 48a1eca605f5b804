package com.belvetec.ang

import android.app.Application
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.MmkvManager

/** Sets up the storage and the service side's message receiver at start. */
open class AngApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MmkvManager.init(this)
        CoreServiceManager.register(this)
    }
}
