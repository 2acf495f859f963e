package com.dorrerix.tuner.utils

import android.content.Context
import android.os.Vibrator

// 点击弦时短振动
@Suppress("DEPRECATION")
fun Context.shake() {
    (getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.vibrate(30)
}
