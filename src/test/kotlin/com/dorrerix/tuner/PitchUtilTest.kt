/*
 * Tests pitch detection in two ways. A sine fed through Robolectric's AudioRecord shadow must be
 * matched to the right string. The private note-tracking step must turn runs of equal pitch into
 * find, progress and end callbacks. The three lists record each callback's argument. The last test
 * checks string pitches computed in equal temperament from A4 at 440 Hz.
 */
package com.dorrerix.tuner

import android.media.AudioRecord
import com.dorrerix.tuner.entity.StringEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PitchUtilTest {
    private val found = mutableListOf<List<PitchResult>>()
    private val progressed = mutableListOf<PitchResult>()
    private val ended = mutableListOf<List<PitchResult>>()
    /**
     * Callbacks, in order: a find with its list, each later result, and the whole run when it
     * ends. The first instrument is used, as in the other tests.
     */
    private val pitchUtil = PitchUtil({ found.add(it) }, { result, _ -> progressed.add(result) }, { list, _ -> ended.add(list) })
        .apply { setInstrument(InstrumentUtil.instrumentList[0]) }

    @Test
    fun sineThroughTheMicrophoneIsFoundOnItsString() {
        TestHost.feedSine(110.0)
        pitchUtil.start()
        // Detection runs off the test thread, so reads of found are synchronized.
        TestHost.waitUntil { synchronized(found) { found.isNotEmpty() } }
        pitchUtil.stop()
        val recorder = PitchUtil::class.java.getDeclaredField("audioRecord").apply { isAccessible = true }.get(pitchUtil)
        // Stopping releases the recorder.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, (recorder as AudioRecord).state)
        val results = synchronized(found) { found.first() }
        // A find reports five results, all on string index 1 and near 110 Hz.
        assertEquals(5, results.size)
        results.forEach {
            assertEquals(1, it.index)
            assertEquals(110.0, it.pitch, 1.0)
        }
    }

    @Test
    fun runsOfTheSamePitchFindProgressAndEnd() {
        val findNote = PitchUtil::class.java.getDeclaredMethod("findNote", Float::class.javaPrimitiveType)
            .apply { isAccessible = true }
        repeat(4) { findNote(pitchUtil, 110f) }
        // A zero reading neither counts nor breaks the run: the 110.2 after it is the fifth
        // reading and triggers the find.
        findNote(pitchUtil, 0f)
        assertTrue(found.isEmpty())
        findNote(pitchUtil, 110.2f)
        assertEquals(1, found.size)
        repeat(2) { findNote(pitchUtil, 110f) }
        assertEquals(1, found.size)
        // Each reading after the find is reported as progress.
        assertEquals(2, progressed.size)
        assertTrue(ended.isEmpty())
        findNote(pitchUtil, 147f)
        // The new pitch ends the run with all seven readings: five from the find plus two progress
        // readings.
        assertEquals(7, ended.single().size)
        repeat(3) { findNote(pitchUtil, 147f) }
        // Only four readings of 147 come before the change, fewer than a find needs, so the run is
        // dropped with no callback.
        findNote(pitchUtil, 196f)
        assertEquals(1, ended.size)
        assertEquals(1, found.size)
    }

    @Test
    fun stringsStandAtTheirNotesEqualTemperedFromA4() {
        val guitar = InstrumentUtil.instrumentList[0].stringList
        // 440·2^(-29/12) = 82.41 for the lowest string, and 440·2^(-10/12) = 246.94 for index 4.
        assertEquals(82.41, guitar[0].pitch, 0.01)
        assertEquals(246.94, guitar[4].pitch, 0.01)
        val a4 = StringEntity(name = "A4")
        assertEquals(440.0, a4.pitch, 1e-9)
        // The range spans one semitone each side: 440/2^(1/12) = 415.30 and 440·2^(1/12) = 466.16.
        assertEquals(415.30, a4.min, 0.01)
        assertEquals(466.16, a4.max, 0.01)
        // The zheng in D tunes its F string a semitone up, to F#5.
        assertEquals(739.99, InstrumentUtil.instrumentList[2].stringList[3].pitch, 0.01)
        // The guqin rises from G3 through A3 to C4.
        assertEquals(220.0, InstrumentUtil.instrumentList[5].stringList[1].pitch, 0.01)
    }
}
