/*
 * Records microphone audio on a background thread, estimates the pitch of each block with native
 * code, and matches each estimate to the nearest string of the instrument given to setInstrument.
 * start opens the recorder and starts the reader thread; stop clears isRecording, joins that
 * thread, then releases the noise suppressor and the recorder. In resultList, each estimate that
 * stays within isSame of the previous one extends the current run. The fifth entry fires find,
 * later entries fire progress, and a break in a run of five or more fires end before a new run
 * begins. All three callbacks run on the reader thread.
 */
package com.dorrerix.tuner

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.NoiseSuppressor
import com.dorrerix.tuner.entity.InstrumentEntity
import com.dorrerix.tuner.entity.pitchAverage
import com.dorrerix.tuner.entity.pitchBase
import timber.log.Timber
import kotlin.math.abs
import kotlin.math.ln

class PitchUtil(
    val find: (List<PitchResult>) -> Unit,
    val progress: (PitchResult, Long) -> Unit,
    val end: (List<PitchResult>, Long) -> Unit
) {

    var pitch = 0L
    var input = 0L
    var ptr = 0L

    private var suppressor: NoiseSuppressor? = null
    private var audioRecord: AudioRecord? = null
    private var audioThread: Thread? = null
    private var entity: InstrumentEntity? = null
    private var isRecording = false
    private var sampleRate = 44100
    private var bufferSize = 1024 * 4
    private var readSize = bufferSize / 4
    private var buffer = FloatArray(readSize)
    private val intermediaryBuffer = ShortArray(readSize)
    /**
     * The number of matching estimates in a row that counts as a found note.
     */
    private val thresholdCount = 5

    /**
     * The current run of estimates, each within isSame of the one before it. Only findNote, on the
     * reader thread, changes it.
     */
    private val resultList = mutableListOf<PitchResult>()

    fun setInstrument(instrumentEntity: InstrumentEntity) {
        entity = instrumentEntity
    }

    @SuppressLint("MissingPermission")
    fun start() {
        if (isRecording) return
        isRecording = true

        // Sets up the native detector with the same sample rate and buffer size before any block
        // is read.
        initPitch(sampleRate, bufferSize)
        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.DEFAULT,
            sampleRate, AudioFormat.CHANNEL_IN_DEFAULT,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize
        )

        if (NoiseSuppressor.isAvailable()) {
            // 消除噪声
            suppressor = NoiseSuppressor.create(audioRecord!!.audioSessionId)
        }

        //开始录制
        audioRecord!!.startRecording()

//        收音执行器
        audioThread = Thread({
            findNote()
        }, "Tuner Thread")

        audioThread!!.start()
    }

    private fun findNote() {
        // stop clears the flag, so the loop ends after the read in progress.
        while (isRecording) {
            // Blocks until readSize (1024) samples fill intermediaryBuffer. The raw short values
            // are then converted to floats without scaling.
            audioRecord?.read(intermediaryBuffer, 0, readSize)

            val floats = shortArrayToFloatArray(intermediaryBuffer)
            findNote(getPitch(floats))
        }
    }

    private fun findNote(pitch: Float) {
        // While no instrument is set, every estimate is dropped.
        val list = entity?.stringList ?: return

        // A zero estimate counts as no pitch and leaves the run as it is.
        if (pitch == 0F) return

        var diff = Double.MAX_VALUE
        var index = -1

        // Finds the nearest string by plain difference in pitch, not on the log scale that isSame
        // uses. On a tie, the earlier string wins.
        list.forEachIndexed { i, stringEntity ->
            val tempDiff = abs(pitch - stringEntity.pitch)
            if (tempDiff < diff) {
                diff = tempDiff
                index = i
            }
        }

        val stringEntity = list[index]
        val result = PitchResult(System.currentTimeMillis(), pitch.toDouble(), index, stringEntity)

        if (resultList.isEmpty()) {
            resultList.add(result)
        } else {
            // Compares with the last entry, not the first, so a slowly drifting pitch still
            // extends the run.
            if (!resultList.last().pitch.isSame(result.pitch)) {
                if (resultList.size >= thresholdCount) {
                    if (resultList.size == thresholdCount)
                        // For a run of exactly five, the time spans the first to the fifth entry;
                        // for a longer run, it spans the first to the sixth. For example, a run of
                        // eight at 0, 40, …, 280 ms reports 200.
                        end.invoke(resultList.toList(), resultList[thresholdCount - 1].time - resultList.first().time)
                    else
                        end.invoke(resultList.toList(), resultList[thresholdCount].time - resultList.first().time)
                }
                resultList.clear()
            }
            resultList.add(result)
        }

        // 连续5次识别到同一个音名
        if (resultList.size >= thresholdCount) {
            // find fires once, when the run reaches five. From the sixth entry on, progress gets
            // the newest result and the time from the first entry to the sixth, so that time stops
            // changing.
            if (resultList.size == thresholdCount)
                find.invoke(resultList.toList())
            else
                progress.invoke(
                    resultList.last(),
                    resultList[thresholdCount].time - resultList.first().time
                )
        }

        Timber.d("resultList: size: ${resultList.size} pitch: $pitch")

    }

    private fun shortArrayToFloatArray(array: ShortArray) =
        FloatArray(array.size) { i -> array[i].toFloat() }


    private external fun getPitch(input: FloatArray): Float

    private external fun initPitch(sampleRate: Int, bufferSize: Int)

    external fun cleanupPitch()

    fun stop() {
        isRecording = false
        // Waits for the reader's last read, so a restart finds no reader left and the recorder is
        // released once nothing reads it.
        audioThread?.join()
        suppressor?.release()
        audioRecord?.run { stop(); release() }
    }

    companion object {
        /**
         * Runs once, when the class is first loaded, so both libraries are loaded before initPitch
         * or getPitch can be called. aubio is loaded before pitch.
         */
        init {
            System.loadLibrary("aubio")
            System.loadLibrary("pitch")
        }
    }



}

/**
 * Gives the number of pitchAverage steps the value lies above pitchBase, as a logarithm in base
 * pitchAverage: 0 at pitchBase, and 1 at pitchBase times pitchAverage.
 */
fun Double.aboveBase() = ln(this / pitchBase) / ln(pitchAverage)

fun Double.diff(other: Double) = aboveBase() - other.aboveBase()

/**
 * Two pitches match when they are less than 0.05 of a pitchAverage step apart, in either
 * direction.
 */
fun Double.isSame(other: Double): Boolean {
    val diff = abs(diff(other))
    return diff < 0.05
}
