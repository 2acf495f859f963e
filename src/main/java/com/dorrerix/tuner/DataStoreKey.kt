/*
 * Key names for values kept in the app's stored settings, such as the chosen instrument index.
 */
package com.dorrerix.tuner

object DataStoreKey {

    //是否显示过隐私协议
    const val SHOW_PRIVACY = "show_privacy"

    //选择的乐器的保存值
    const val INSTRUMENT = "instrument"

    //纠正校准时的纠正次数
    const val CORRECT_COUNT = "correct_count"
}
