/*
 * Holds the fixed list of instruments the tuner offers and remembers which one the user picked.
 * Each InstrumentEntity pairs a display name and icon with its ordered list of StringEntity
 * values. The choice is stored in BaseValue under DataStoreKey.INSTRUMENT as a position in
 * instrumentList, not as a name. The instrument getter reads that stored position back on every
 * access, and saveInstrument writes it.
 */
package com.dorrerix.tuner

import com.dorrerix.base.BaseValue
import com.dorrerix.tuner.entity.InstrumentEntity
import com.dorrerix.tuner.entity.StringEntity
import com.dorrerix.tuner.entity.pitchAverage

/**
 * Stateless apart from what BaseValue stores, so callers always get the same list and read the
 * selection fresh on each access.
 */
object InstrumentUtil {

    /**
     * Position in this list is the saved key, so adding an entry anywhere but the end, or
     * reordering, changes which instrument a stored index picks. It holds eight instruments. Each
     * stringList order is kept as written: most run from low to high, the ukulele starts with G4,
     * and the zheng runs from D6 down to D2. PitchUtil reports the matched string by its position
     * in this order. Four entries (guitar, ukulele, violin, cello) pass a fourth StringEntity that
     * has only a sound and a name; the rest give each string its own soundRes instead. On the
     * zheng, only the F strings set ratio, to pitchAverage, and every other string keeps the
     * default.
     */
    val instrumentList = listOf(
        InstrumentEntity(
            "吉他", R.drawable.instrument_ic_1,
            listOf(
                StringEntity(R.drawable.string_yellow, "E2"),
                StringEntity(R.drawable.string_yellow, "A2"),
                StringEntity(R.drawable.string_yellow, "D3"),
                StringEntity(R.drawable.string_yellow, "G3"),
                StringEntity(R.drawable.string_silver, "B3"),
                StringEntity(R.drawable.string_silver, "E4"),
            ),
            StringEntity(soundRes = R.raw.guitar_c3, name = "C3")
        ),
        InstrumentEntity(
            "尤克里里", R.drawable.instrument_ic_2,
            listOf(
                StringEntity(R.drawable.string_white, "G4"),
                StringEntity(R.drawable.string_white, "C4"),
                StringEntity(R.drawable.string_white, "E4"),
                StringEntity(R.drawable.string_white, "A4"),
            ),
            StringEntity(soundRes = R.raw.ukulele_c5, name = "C5")
        ),
        InstrumentEntity(
            "古筝（D调）", R.drawable.instrument_ic_3,
            listOf(
                StringEntity(R.drawable.string_yellow, "D6", soundRes = R.raw.zheng_d6),
                StringEntity(R.drawable.string_yellow, "B5", soundRes = R.raw.zheng_b5),
                StringEntity(R.drawable.string_green, "A5", soundRes = R.raw.zheng_a5),
                StringEntity(R.drawable.string_yellow, "F5", soundRes = R.raw.zheng_f5, ratio = pitchAverage),
                StringEntity(R.drawable.string_yellow, "E5", soundRes = R.raw.zheng_e5),
                StringEntity(R.drawable.string_yellow, "D5", soundRes = R.raw.zheng_d5),
                StringEntity(R.drawable.string_yellow, "B4", soundRes = R.raw.zheng_b4),
                StringEntity(R.drawable.string_green, "A4", soundRes = R.raw.zheng_a4),
                StringEntity(R.drawable.string_yellow, "F4", soundRes = R.raw.zheng_f4, ratio = pitchAverage),
                StringEntity(R.drawable.string_yellow, "E4", soundRes = R.raw.zheng_e4),
                StringEntity(R.drawable.string_yellow, "D4", soundRes = R.raw.zheng_d4),
                StringEntity(R.drawable.string_yellow, "B3", soundRes = R.raw.zheng_b3),
                StringEntity(R.drawable.string_green, "A3", soundRes = R.raw.zheng_a3),
                StringEntity(R.drawable.string_yellow, "F3", soundRes = R.raw.zheng_f3, ratio = pitchAverage),
                StringEntity(R.drawable.string_yellow, "E3", soundRes = R.raw.zheng_e3),
                StringEntity(R.drawable.string_yellow, "D3", soundRes = R.raw.zheng_d3),
                StringEntity(R.drawable.string_yellow, "B2", soundRes = R.raw.zheng_b2),
                StringEntity(R.drawable.string_green, "A2", soundRes = R.raw.zheng_a2),
                StringEntity(R.drawable.string_yellow, "F2", soundRes = R.raw.zheng_f2, ratio = pitchAverage),
                StringEntity(R.drawable.string_yellow, "E2", soundRes = R.raw.zheng_e2),
                StringEntity(R.drawable.string_yellow, "D2", soundRes = R.raw.zheng_d2),
            ),
        ),
        InstrumentEntity(
            "小提琴", R.drawable.instrument_ic_4,
            listOf(
                StringEntity(R.drawable.string_silver, "G3"),
                StringEntity(R.drawable.string_silver, "D4"),
                StringEntity(R.drawable.string_silver, "A4"),
                StringEntity(R.drawable.string_silver, "E5"),
            ),
            StringEntity(soundRes = R.raw.violin_c5, name = "C5")
        ),
        InstrumentEntity(
            "大提琴", R.drawable.instrument_ic_5,
            listOf(
                StringEntity(R.drawable.string_silver, "C2"),
                StringEntity(R.drawable.string_silver, "G2"),
                StringEntity(R.drawable.string_silver, "D3"),
                StringEntity(R.drawable.string_silver, "A3"),
            ),
            StringEntity(soundRes = R.raw.cello_c4, name = "C4")
        ),
        InstrumentEntity("古琴", R.drawable.instrument_ic_6, stringList = listOf(
            StringEntity(soundRes = R.raw.guqin_g3, name = "G3", res = R.drawable.string_silver),
            StringEntity(soundRes = R.raw.guqin_a3, name = "A3", res = R.drawable.string_silver),
            StringEntity(soundRes = R.raw.guqin_c4, name = "C4", res = R.drawable.string_silver),
            StringEntity(soundRes = R.raw.guqin_d4, name = "D4", res = R.drawable.string_silver),
            StringEntity(soundRes = R.raw.guqin_e4, name = "E4", res = R.drawable.string_silver),
            StringEntity(soundRes = R.raw.guqin_g4, name = "G4", res = R.drawable.string_silver),
            StringEntity(soundRes = R.raw.guqin_a4, name = "A4", res = R.drawable.string_silver),
        )),
        InstrumentEntity("二胡", R.drawable.instrument_ic_7, stringList = listOf(
            StringEntity(soundRes = R.raw.erhu_d4, name = "D4", res = R.drawable.string_silver),
            StringEntity(soundRes = R.raw.erhu_a4, name = "A4", res = R.drawable.string_silver),
        )),
        InstrumentEntity("琵琶", R.drawable.instrument_ic_8, stringList = listOf(
            StringEntity(soundRes = R.raw.pipa_a2, name = "A2", res = R.drawable.string_yellow),
            StringEntity(soundRes = R.raw.pipa_d3, name = "D3", res = R.drawable.string_yellow),
            StringEntity(soundRes = R.raw.pipa_e3, name = "E3", res = R.drawable.string_yellow),
            StringEntity(soundRes = R.raw.pipa_a3, name = "A3", res = R.drawable.string_silver),
        )),
    )

    /**
     * Computed on each read rather than cached, so a call to saveInstrument is seen on the very
     * next access.
     */
    val instrument: InstrumentEntity
        get() {
            // Falls back to 0, the first entry, when nothing has been saved yet.
            val index = BaseValue[DataStoreKey.INSTRUMENT, 0]
            // The stored value is used as a list index without a range check, so it must lie
            // between 0 and instrumentList.size - 1.
            return instrumentList[index]
        }

    /**
     * Callers pass a position in instrumentList; instrument reads this value back.
     */
    fun saveInstrument(index: Int) {
        BaseValue.save(DataStoreKey.INSTRUMENT, index)
    }

}
