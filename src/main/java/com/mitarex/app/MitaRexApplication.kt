package com.mitarex.app

import android.app.Application
import androidx.work.Configuration

/**
 * Gives WorkManager its configuration on demand (DutyTimerWorker, ShiftEndWorker, TimerWorker).
 * The default process name is set so that WorkManager runs work in this process even where
 * ApplicationInfo.processName is not filled in.
 */
class MitaRexApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setDefaultProcessName(packageName)
            .build()
}
