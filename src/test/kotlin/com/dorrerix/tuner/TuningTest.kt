/*
 * Plays sines into the home screen and checks the tuning display. Auto mode finds the string and
 * judges the note, manual mode judges against the tapped string, and the play button loops the
 * reference tone. A review prompt opens after enough correct tunings. Private state of StringView
 * and SoundUtil is read by reflection. Calling feedSine again mid-test changes what the running
 * detector hears.
 */
package com.dorrerix.tuner

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.dorrerix.base.BaseValue
import com.dorrerix.tuner.entity.pitchAverage
import com.dorrerix.tuner.utils.SoundUtil
import com.dorrerix.tuner.view.StringView
import java.time.Duration
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class TuningTest {
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun HomeActivity.string(index: Int) = findViewById<LinearLayout>(R.id.stringsLayout).getChildAt(index) as StringView

    private fun StringView.isCorrect() =
        StringView::class.java.getDeclaredField("correct").apply { isAccessible = true }.getBoolean(this)

    private fun playerOf() =
        SoundUtil::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(SoundUtil) as MediaPlayer?

    @Test
    fun autoTuningFindsTheStringAndJudgesIt() {
        TestHost.feedSine(110.0)
        val home = TestHost.home()
        // In auto mode a steady 110 Hz is matched to string 1, named A2, and judged on target.
        TestHost.waitUntil { home.text(R.id.tvPitchResult) == "准确 ！" }
        assertEquals("A2", home.text(R.id.tvCenter))
        assertTrue(home.string(1).isSelect)
        // The next note ends the run on A2.
        TestHost.feedSine(147.0)
        TestHost.waitUntil { home.string(1).isCorrect() }
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("event Accurate") })

        // A tone pitchAverage^1.5 times 110 Hz is judged too high, with the pointer turned to -90.
        TestHost.feedSine(110.0 * pitchAverage.pow(1.5))
        val sharp = TestHost.home()
        TestHost.waitUntil { sharp.text(R.id.tvPitchResult) == "太高了" }
        assertEquals(-90f, sharp.findViewById<View>(R.id.ivPointer).rotation)
    }

    @Test
    fun manualTuningJudgesAgainstTheTappedString() {
        // Silence, so nothing is detected until the test feeds a tone.
        TestHost.feedSine(0.0)
        val home = TestHost.home()
        // Tapping string 5 selects it and plays its reference tone.
        home.string(5).performClick()
        assertEquals("E4", home.text(R.id.tvCenter))
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(playerOf()).state)
        // Advances the main-looper clock by 2.1 s before the test tone arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        TestHost.feedSine(110.0)
        TestHost.waitUntil { home.text(R.id.tvPitchResult) == "太低了" }
        // 110 Hz is judged against the tapped E4, not the nearest string.
        assertEquals("E4", home.text(R.id.tvCenter))
    }

    @Test
    fun aModeSwitchDuringAnAttemptLeavesTheNextOneOpen() {
        TestHost.feedSine(0.0)
        val home = TestHost.home()
        // A ready run of five results on string 1, 20 ms apart, passed straight to the activity's
        // callbacks.
        val run = List(5) { PitchResult(it * 20L, 110.0, 1, InstrumentUtil.instrument.stringList[1]) }
        home.find(run)
        val switch = home.findViewById<SwitchCompat>(R.id.switchBtn)
        switch.isChecked = false
        // The mode is toggled off and back on in the middle of the attempt. After it ends and 2.1
        // s pass, a new find still updates the display.
        switch.isChecked = true
        home.end(run, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        home.find(run)
        assertEquals("A2", home.text(R.id.tvCenter))
    }

    @Test
    fun playButtonLoopsTheToneUntilTappedAgain() {
        TestHost.feedSine(0.0)
        val home = TestHost.home()
        home.string(0).performClick()
        val tapped = playerOf()
        val playBtn = home.string(0).findViewById<ImageView>(R.id.playBtn)
        var plays = 0
        // Counts every clip prepared from here on. Each clip lasts 500 ms.
        ShadowMediaPlayer.setMediaInfoProvider { plays++; ShadowMediaPlayer.MediaInfo(500, 0) }
        playBtn.performClick()
        assertEquals(R.drawable.pause_ic, shadowOf(playBtn.drawable).createdFromResId)
        Thread.sleep(2500)
        // Two plays in 2.5 s, and the player from the tap has been released.
        assertEquals(2, plays)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tapped).state)
        playBtn.performClick()
        assertEquals(R.drawable.play_ic, shadowOf(playBtn.drawable).createdFromResId)
        Thread.sleep(2500)
        // After the second tap no further plays start.
        assertEquals(2, plays)
    }

    @Test
    fun reviewPromptOpensOnTheThirdCorrectTuning() {
        val home = TestHost.home()
        home.string(0).correct()
        home.string(0).correct()
        home.string(1).correct()
        // Three correct tunings, two of them on the same string, open nothing yet.
        assertNull(app.nextStartedActivity)
        home.string(2).correct()
        // The next correct tuning opens a VIEW intent for the app's store page.
        val review = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, review.action)
        assertEquals("market://details?id=com.dorrerix.tuner", review.dataString)
        home.string(3).correct()
        // A later correct tuning opens nothing again.
        assertNull(app.nextStartedActivity)
        // Every call is counted, repeats on one string included: five calls give five.
        assertEquals(5, BaseValue.get<Int>("correct_count", 1))
        assertFalse(home.isFinishing)
    }
}
