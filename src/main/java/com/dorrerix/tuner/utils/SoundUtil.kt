/*
 * Plays reference tones for tuning strings and a short success sound. init loads the success clip
 * into a one-stream SoundPool inside a GlobalScope coroutine. setInstrument must run before play
 * or loop, or play returns silently. Each play releases the previous MediaPlayer, starts a new one
 * and schedules its release one second later. loop repeats play on a Timer until stop cancels the
 * timer and releases the player.
 */
package com.dorrerix.tuner.utils

import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.media.SoundPool
import android.os.Build
import com.dorrerix.base.utils.launchSafe
import com.dorrerix.tuner.R
import com.dorrerix.tuner.entity.InstrumentEntity
import com.dorrerix.tuner.entity.StringEntity
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import timber.log.Timber

object SoundUtil {
    private var soundPool: SoundPool? = null
    private var successSoundId = 0
    private var mediaPlayer: MediaPlayer? = null
    //乐器
    private var instrumentEntity: InstrumentEntity? = null
    private var timer: Timer? = null
    private var job: Job? = null

    fun init(context: Context) {
        GlobalScope.launchSafe {
            soundPool = SoundPool.Builder().setMaxStreams(1).build()
            // Until this coroutine has run, soundPool is null and success() plays nothing.
            successSoundId = soundPool!!.load(context, R.raw.success, 1)
        }
    }

    fun setInstrument(instrument: InstrumentEntity) {
        instrumentEntity = instrument
    }

    fun loop(context: Context, stringEntity: StringEntity) {
        // The first tick runs at once and then every 2000 ms, so the one-second stop in play
        // leaves about a second of silence between tones.
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                play(context, stringEntity)
            }
        }, 0L, 2000L)
    }

    fun success() {
        soundPool?.play(successSoundId, 1F, 1F, 1, 0, 1F)
    }

    fun   play(context: Context, stringEntity: StringEntity) {
        if (instrumentEntity == null) {
            return
        }
        // The earlier player's pending stop is cancelled below, so it is released here.
        stopMediaPlayer()

        // Without a base string, each string plays its own recording. With one, the base recording
        // is pitch-shifted by the ratio of the pitches; for example, a target of 220 over a base
        // of 110 gives 2.0, one octave up.
        if (instrumentEntity!!.baseString == null) {
            mediaPlayer = MediaPlayer.create(context, stringEntity.soundRes)
            mediaPlayer!!.start()
        } else {
            mediaPlayer = MediaPlayer.create(context, instrumentEntity!!.baseString!!.soundRes)
            // PlaybackParams needs API 23; below that, the base recording plays without the shift.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    mediaPlayer!!.playbackParams =
                        PlaybackParams()
                            .setPitch((stringEntity.pitch / instrumentEntity!!.baseString!!.pitch).toFloat())
                } catch (ignored: Exception) {
                }
            }
            mediaPlayer!!.start()
        }
        // Cancelling the previous delayed stop keeps it from releasing the player just started.
        job?.cancel()
        job = GlobalScope.launchSafe {
            delay(1000)
            stopMediaPlayer()
        }
    }

    private fun stopMediaPlayer() {
        Timber.d("stopMediaPlayer")
        mediaPlayer?.run {
            Timber.d("stopMediaPlayer 1")
            try {
                if (isPlaying) {
                    Timber.d("stopMediaPlayer 2")
                    stop()
                }
            } catch (ignored: Exception) {
            } finally {
                // release runs even if stop throws, and the field is then cleared so later calls
                // see no player.
                release()
            }
        }
        mediaPlayer = null
    }


    fun stop() {
        stopMediaPlayer()
        // A delayed stop still pending from play finds a null player afterwards and does nothing.
        timer?.cancel()
        timer = null
    }
}
