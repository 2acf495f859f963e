/*
 * Runs once at process start to initialise BaseValue and plant Timber's debug tree.
 */
package com.dorrerix.tuner

import android.app.Application
import com.dorrerix.base.BaseValue
import timber.log.Timber

class TunerApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        BaseValue.init(this)
        Timber.plant(Timber.DebugTree())
    }
}
