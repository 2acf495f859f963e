package com.dorrerix.tuner

import com.dorrerix.base.BaseValue
import com.dorrerix.tuner.entity.InstrumentEntity
import com.dorrerix.tuner.entity.StringEntity
import com.dorrerix.tuner.entity.pitchAverage

object InstrumentUtil {

    /**
     * List positions are the persisted selection: the saved index picks an entry here, so
     * reordering or removing entries changes which instrument a stored choice opens.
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
            StringEntity(tonePitch = R.raw.guitar_c3, pitchText = "C3")
        ),
        InstrumentEntity(
            "尤克里里", R.drawable.instrument_ic_2,
            listOf(
                StringEntity(R.drawable.string_white, "G4"),
                StringEntity(R.drawable.string_white, "C4"),
                StringEntity(R.drawable.string_white, "E4"),
                StringEntity(R.drawable.string_white, "A4"),
            ),
            StringEntity(tonePitch = R.raw.ukulele_c5, pitchText = "C5")
        ),
        InstrumentEntity(
            "古筝（D调）", R.drawable.instrument_ic_3,
            listOf(
                StringEntity(R.drawable.string_yellow, "D6", tonePitch = R.raw.zheng_d6),
                StringEntity(R.drawable.string_yellow, "B5", tonePitch = R.raw.zheng_b5),
                StringEntity(R.drawable.string_green, "A5", tonePitch = R.raw.zheng_a5),
                StringEntity(R.drawable.string_yellow, "F5", tonePitch = R.raw.zheng_f5, offset = pitchAverage),
                StringEntity(R.drawable.string_yellow, "E5", tonePitch = R.raw.zheng_e5),
                StringEntity(R.drawable.string_yellow, "D5", tonePitch = R.raw.zheng_d5),
                StringEntity(R.drawable.string_yellow, "B4", tonePitch = R.raw.zheng_b4),
                StringEntity(R.drawable.string_green, "A4", tonePitch = R.raw.zheng_a4),
                StringEntity(R.drawable.string_yellow, "F4", tonePitch = R.raw.zheng_f4, offset = pitchAverage),
                StringEntity(R.drawable.string_yellow, "E4", tonePitch = R.raw.zheng_e4),
                StringEntity(R.drawable.string_yellow, "D4", tonePitch = R.raw.zheng_d4),
                StringEntity(R.drawable.string_yellow, "B3", tonePitch = R.raw.zheng_b3),
                StringEntity(R.drawable.string_green, "A3", tonePitch = R.raw.zheng_a3),
                StringEntity(R.drawable.string_yellow, "F3", tonePitch = R.raw.zheng_f3, offset = pitchAverage),
                StringEntity(R.drawable.string_yellow, "E3", tonePitch = R.raw.zheng_e3),
                StringEntity(R.drawable.string_yellow, "D3", tonePitch = R.raw.zheng_d3),
                StringEntity(R.drawable.string_yellow, "B2", tonePitch = R.raw.zheng_b2),
                StringEntity(R.drawable.string_green, "A2", tonePitch = R.raw.zheng_a2),
                StringEntity(R.drawable.string_yellow, "F2", tonePitch = R.raw.zheng_f2, offset = pitchAverage),
                StringEntity(R.drawable.string_yellow, "E2", tonePitch = R.raw.zheng_e2),
                StringEntity(R.drawable.string_yellow, "D2", tonePitch = R.raw.zheng_d2),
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
            StringEntity(tonePitch = R.raw.violin_c5, pitchText = "C5")
        ),
        InstrumentEntity(
            "大提琴", R.drawable.instrument_ic_5,
            listOf(
                StringEntity(R.drawable.string_silver, "C2"),
                StringEntity(R.drawable.string_silver, "G2"),
                StringEntity(R.drawable.string_silver, "D3"),
                StringEntity(R.drawable.string_silver, "A3"),
            ),
            StringEntity(tonePitch = R.raw.cello_c4, pitchText = "C4")
        ),
        InstrumentEntity("古琴", R.drawable.instrument_ic_6, stringList = listOf(
            StringEntity(tonePitch = R.raw.guqin_g3, pitchText = "G3", lineImageId = R.drawable.string_silver),
            StringEntity(tonePitch = R.raw.guqin_a3, pitchText = "A2", lineImageId = R.drawable.string_silver),
            StringEntity(tonePitch = R.raw.guqin_c4, pitchText = "C4", lineImageId = R.drawable.string_silver),
            StringEntity(tonePitch = R.raw.guqin_d4, pitchText = "D4", lineImageId = R.drawable.string_silver),
            StringEntity(tonePitch = R.raw.guqin_e4, pitchText = "E4", lineImageId = R.drawable.string_silver),
            StringEntity(tonePitch = R.raw.guqin_g4, pitchText = "G4", lineImageId = R.drawable.string_silver),
            StringEntity(tonePitch = R.raw.guqin_a4, pitchText = "A4", lineImageId = R.drawable.string_silver),
        )),
        InstrumentEntity("二胡", R.drawable.instrument_ic_7, stringList = listOf(
            StringEntity(tonePitch = R.raw.erhu_d4, pitchText = "D4", lineImageId = R.drawable.string_silver),
            StringEntity(tonePitch = R.raw.erhu_a4, pitchText = "A4", lineImageId = R.drawable.string_silver),
        )),
        InstrumentEntity("琵琶", R.drawable.instrument_ic_8, stringList = listOf(
            StringEntity(tonePitch = R.raw.pipa_a2, pitchText = "A2", lineImageId = R.drawable.string_yellow),
            StringEntity(tonePitch = R.raw.pipa_d3, pitchText = "D3", lineImageId = R.drawable.string_yellow),
            StringEntity(tonePitch = R.raw.pipa_e3, pitchText = "E3", lineImageId = R.drawable.string_yellow),
            StringEntity(tonePitch = R.raw.pipa_a3, pitchText = "A3", lineImageId = R.drawable.string_silver),
        )),
    )

    /**
     * Built fresh on each read from the stored index, defaulting to 0 (the guitar) when nothing
     * was saved.
     */
    val instrument: InstrumentEntity
        get() {
            val index = BaseValue["instrument", 0] as Int
            // An index outside instrumentList throws here, so callers of saveInstrument must pass
            // a valid position.
            return instrumentList[index]
        }

    fun saveInstrument(index: Int) {
        BaseValue.save("instrument", index)
    }

}
