/*
 * Exercises the recorder through its ByJs proxy under Robolectric, with Microphone supplying a
 * paced tone. setUp grants permissions, reinstalls Microphone and registers listeners that append
 * to thread-safe lists; tearDown cancels any session and clears the top-level callback slots,
 * which would otherwise carry into the next test. record() wraps the start-sleep-stop cycle and
 * reads the last result, relying on the stop callback running before stopByJs returns.
 */
package uts.sdk.modules.dhRecorder

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.util.Base64
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RecorderManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * CopyOnWriteArrayList because frame and error callbacks may arrive off the test thread while
     * the test reads the lists.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val results = CopyOnWriteArrayList<StopRecordResult>()
    private val frames = CopyOnWriteArrayList<RecorderFrameData>()
    private val errors = CopyOnWriteArrayList<RecorderFail>()
    private lateinit var recorder: IRecorderManagerByJsProxy

    private fun callback(onCall: (Array<out Any?>) -> Unit) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            onCall(args)
            return null
        }
    }

    private fun options(block: RecorderOptionsJSONObject.() -> Unit = {}) = RecorderOptionsJSONObject().apply(block)

    private fun record(millis: Long, options: RecorderOptionsJSONObject = options()): StopRecordResult {
        recorder.startByJs(options)
        Thread.sleep(millis)
        recorder.stopByJs()
        return results.last()
    }

    private fun fileOf(result: StopRecordResult) = File(result.tempFilePath.removePrefix("file://"))

    /**
     * Counts dh_record_ files in both candidate folders, so either output scope is caught.
     */
    private fun recordings(): List<String> =
        listOf(app.filesDir, app.getExternalFilesDir(null)!!).flatMap { dir -> dir.list()!!.filter { it.startsWith("dh_record_") } }

    /**
     * Polls every 10 ms until the condition holds or time runs out; it never fails itself, the
     * assertions after it do.
     */
    private fun waitFor(millis: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    @Before
    fun setUp() {
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        Microphone.install()
        recorder = getRecorderManagerByJs()
        recorder.onStartByJs(callback { events.add("start") })
        recorder.onStopByJs(callback { events.add("stop"); results.add(it[0] as StopRecordResult) })
        recorder.onErrorByJs(callback { errors.add(it[0] as RecorderFail) })
    }

    @After
    fun tearDown() {
        recorder.cancelByJs()
        startCallback = null
        stopCallback = null
        frameCallback = null
        errorCallback = null
        pauseCallback = null
        resumeCallback = null
    }

    @Test
    fun recordsWavWithDefaults() {
        recorder.onFrameRecordedByJs(callback { frames.add(it[0] as RecorderFrameData) })
        val result = record(400)
        assertEquals(listOf("start", "stop"), events)
        assertTrue(result.success)
        assertTrue(result.tempFilePath.startsWith("file://") && result.tempFilePath.endsWith(".wav"))
        val bytes = fileOf(result).readBytes()
        assertEquals(bytes.size, result.fileSize.toInt())
        assertTrue(result.duration.toInt() >= 400)
        val pcm = frames.map { Base64.decode(it.frameBuffer, Base64.NO_WRAP) }.reduce { a, b -> a + b }
        // 16 kHz mono 16-bit is 32,000 bytes a second; 3/10 of that, 9,600 bytes, leaves 100 ms of
        // the 400 for startup.
        assertTrue(pcm.size >= 32000 * 3 / 10)
        // The frames joined in order must equal everything after the 44-byte header, so no frame
        // is lost, doubled or reordered.
        assertArrayEquals(pcm, bytes.copyOfRange(44, bytes.size))
        assertWavHeader(bytes, 16000, 1, 16)
        // a second stop does nothing
        recorder.stopByJs()
        assertEquals(1, results.size)
    }

    // The WAV header's fields and sizes, with values other than the defaults.
    @Test
    fun wavHeaderFollowsOptions() {
        // Bits stay at the default 16, so the expected header uses 16.
        val result = record(200, options { sampleRate = 48000; numberOfChannels = 2; frameSize = 1024 })
        val bytes = fileOf(result).readBytes()
        assertTrue(bytes.size > 44)
        assertWavHeader(bytes, 48000, 2, 16)
    }

    private fun assertWavHeader(bytes: ByteArray, sampleRate: Int, channels: Int, bits: Int) {
        val header = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        // The RIFF size counts every byte after the first 8.
        assertEquals(bytes.size - 8, header.getInt(4))
        assertEquals("WAVEfmt ", String(bytes, 8, 8))
        assertEquals(16, header.getInt(16))
        assertEquals(1, header.getShort(20).toInt())
        assertEquals(channels, header.getShort(22).toInt())
        assertEquals(sampleRate, header.getInt(24))
        // Byte rate for the stereo case is 48000 × 2 × 16 / 8 = 192,000; block align is 2 × 16 / 8
        // = 4.
        assertEquals(sampleRate * channels * bits / 8, header.getInt(28))
        assertEquals(channels * bits / 8, header.getShort(32).toInt())
        assertEquals(bits, header.getShort(34).toInt())
        assertEquals("data", String(bytes, 36, 4))
        assertEquals(bytes.size - 44, header.getInt(40))
    }

    @Test
    fun recordsRawPcm() {
        val result = record(200, options { format = "pcm" })
        val file = fileOf(result)
        assertTrue(result.tempFilePath.endsWith(".pcm"))
        assertEquals(file.length(), result.fileSize.toLong())
        assertTrue(file.length() > 0)
        assertFalse(String(file.readBytes(), 0, 4) == "RIFF")
    }

    @Test
    fun framesCarryBase64DataAndLevel() {
        recorder.onFrameRecordedByJs(callback { frames.add(it[0] as RecorderFrameData) })
        record(200)
        assertTrue(frames.isNotEmpty())
        for (frame in frames) {
            // 1280 bytes is 640 16-bit samples, 40 ms at 16 kHz mono.
            assertEquals(1280, Base64.decode(frame.frameBuffer, Base64.NO_WRAP).size)
            assertFalse(frame.isLastFrame)
            // a sine of amplitude 8000: 10 * log10(8000^2 / 2)
            assertEquals(75.05, frame.deciBel.toDouble(), 0.5)
        }
    }

    @Test
    fun pauseStopsReadingUntilResume() {
        recorder.onPauseByJs(callback { events.add("pause") })
        recorder.onResumeByJs(callback { events.add("resume") })
        recorder.startByJs(options())
        Thread.sleep(150)
        recorder.pauseByJs()
        // The 100 ms wait lets a read already in progress finish before the counters are sampled.
        Thread.sleep(100)
        val reads = Microphone.reads
        val size = totalSize
        Thread.sleep(300)
        // Over the next 300 ms neither a read nor a written byte may happen.
        assertEquals(reads, Microphone.reads)
        assertEquals(size, totalSize)
        recorder.resumeByJs()
        Thread.sleep(150)
        assertTrue(Microphone.reads > reads)
        recorder.stopByJs()
        assertEquals(listOf("start", "pause", "resume", "stop"), events)
    }

    @Test
    fun cancelGivesNoResultAndRemovesTheFile() {
        recorder.startByJs(options())
        Thread.sleep(150)
        assertEquals(1, recordings().size)
        recorder.cancelByJs()
        assertTrue(results.isEmpty())
        assertTrue(recordings().isEmpty())
        assertTrue(record(150).success)
    }

    // No microphone permission
    @Test
    fun noPermissionGivesErrorAndNoFile() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        recorder.startByJs(options())
        // The error arrives inside startByJs, before it returns, with no start event and no file.
        assertEquals(1, errors.size)
        assertEquals("dh-recorder", errors[0].errSubject)
        assertEquals(8010001, errors[0].errCode)
        assertEquals("未获得录音权限", errors[0].errMsg)
        assertTrue(events.isEmpty())
        assertTrue(recordings().isEmpty())
    }

    // No data within the first-frame timeout, one error for the session
    @Test
    fun noFirstFrameGivesOneError() {
        Microphone.readResult = 0
        recorder.startByJs(options())
        // Waits up to the 3000 ms timeout plus a second; the extra 200 ms would catch a duplicate
        // error.
        waitFor(FIRST_FRAME_TIMEOUT_MS.toLong() + 1000) { errors.isNotEmpty() }
        Thread.sleep(200)
        assertEquals(1, errors.size)
        assertEquals(8010005, errors[0].errCode)
        // The text differs from the table entry, so this message is passed explicitly rather than
        // taken from RecorderErrors.
        assertEquals("无法获取录音数据，麦克风可能被占用", errors[0].errMsg)
        assertTrue(recordings().isEmpty())
        // stop after a reported error gives no result.
        recorder.stopByJs()
        assertTrue(results.isEmpty())
    }

    // A failing read
    @Test
    fun failingReadGivesErrorAndRemovesTheFile() {
        // Every read returns a negative count, which the recorder treats as a read failure.
        Microphone.readResult = -3
        recorder.startByJs(options())
        waitFor(1000) { errors.isNotEmpty() }
        assertEquals(8010005, errors.single().errCode)
        // Removal is polled because the file is deleted off the test thread.
        waitFor(1000) { recordings().isEmpty() }
        assertTrue(recordings().isEmpty())
    }

    @Test
    fun notificationShownWhileRecording() {
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        recorder.startByJs(options { showNotification = true })
        var shown = notifications.allNotifications.single()
        assertEquals("Voice Changer", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("正在录音中,不要关闭应用", shown.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)
        recorder.stopByJs()
        // stop, and cancel below, both remove the notification.
        assertTrue(notifications.allNotifications.isEmpty())

        recorder.startByJs(options { showNotification = true; notificationName = "变声"; notificationText = "录音中" })
        shown = notifications.allNotifications.single()
        assertEquals("变声", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("录音中", shown.extras.getString(Notification.EXTRA_TEXT))
        recorder.cancelByJs()
        assertTrue(notifications.allNotifications.isEmpty())

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        recorder.startByJs(options { showNotification = true })
        // With POST_NOTIFICATIONS denied nothing is posted, even though showNotification is true.
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun outputScopeChoosesTheFolder() {
        val internal = fileOf(record(100, options { androidOutputScope = "internal" }))
        assertEquals(app.filesDir, internal.parentFile)
        val external = fileOf(record(100, options { androidOutputScope = "external" }))
        assertEquals(app.getExternalFilesDir(null), external.parentFile)
        // An unknown scope falls back to the external folder, as resolveOutputDir reads only
        // "internal".
        val other = fileOf(record(100, options { androidOutputScope = "sdcard" }))
        assertEquals(app.getExternalFilesDir(null), other.parentFile)
    }

    @Test
    fun offRemovesOnlyTheSameFunction() {
        val listener = callback { events.add("listener") }
        recorder.onStartByJs(listener)
        recorder.offStartByJs(callback { })
        record(50)
        // The second onStart replaced the setUp listener, so "start" is gone; off with a different
        // lambda changed nothing.
        assertEquals(listOf("listener", "stop"), events)
        recorder.offStartByJs(listener)
        record(50)
        // off with the registered listener empties the slot, so only stop is reported.
        assertEquals(listOf("listener", "stop", "stop"), events)
    }
}
