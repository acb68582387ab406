/*
 * Sets up the process: keeps the instance for code with no context, opens MMKV and starts the
 * periodic log upload; WorkManager takes its default configuration from this class.
 */
package com.belvetec.ang

import android.app.Application
import androidx.work.Configuration
import com.belvetec.ang.handler.FreepnetLogUploader
import com.tencent.mmkv.MMKV

/**
 * Application: opens the MMKV store and starts the periodic log upload. WorkManager takes its
 * configuration from here when first used (the library's startup provider is not merged).
 */
class AngApplication : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Set first, so anything started below can already reach the application.
        application = this
        MMKV.initialize(this)
        FreepnetLogUploader.start(this)
    }

    companion object {
        /** The running application, for handlers that have no context of their own. */
        lateinit var application: AngApplication
    }
}
