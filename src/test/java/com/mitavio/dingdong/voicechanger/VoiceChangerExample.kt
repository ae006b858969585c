/*
 * Each step goes through a ByJs entry point with UTSJSONObject options and UTSCallback listeners,
 * and its effect is read back from Robolectric: the chooser from the shadow activity, the player
 * captured by ShadowMediaPlayer's create listener, the dialog from ShadowAlertDialog. The stop
 * result's tempFilePath links the steps, feeding both share and playback. Results are printed, not
 * asserted.
 */
package com.mitavio.dingdong.voicechanger

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import uts.sdk.modules.dhRecorder.Microphone
import uts.sdk.modules.dhRecorder.RecorderFail
import uts.sdk.modules.dhRecorder.RecorderOptionsJSONObject
import uts.sdk.modules.dhRecorder.StopRecordResult
import uts.sdk.modules.dhRecorder.getRecorderManagerByJs
import uts.sdk.modules.dhShare.ShareFileOptionsJSONObject
import uts.sdk.modules.dhShare.shareFileByJs
import uts.sdk.modules.yzcAudio.AlertOptionsJSONObject
import uts.sdk.modules.yzcAudio.AudioToolByJs
import java.time.Duration

/**
 * The host's part, as a uni-app x page would play it, under Robolectric: records about a second,
 * shares the recording, plays it and answers an alert. Not part of the test suite; the README
 * says how to run it.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceChangerExample {
    /**
     * Wraps a lambda as the UTSCallback the ByJs functions take; it passes the arguments through
     * and returns null.
     */
    private fun callback(onCall: (Array<out Any?>) -> Unit) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            onCall(args)
            return null
        }
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // Must run before startByJs, so the recorder's AudioRecord reads the synthetic tone.
        Microphone.install()

        var result: StopRecordResult? = null
        val recorder = getRecorderManagerByJs()
        recorder.onStopByJs(callback { result = it[0] as StopRecordResult })
        recorder.onErrorByJs(callback { println("recorder error: ${(it[0] as RecorderFail).errMsg}") })
        recorder.startByJs(RecorderOptionsJSONObject())
        Thread.sleep(1000)
        recorder.stopByJs()
        // The !! assumes the stop callback has already run when stopByJs returns.
        val recording = result!!
        println("stop result: success=${recording.success} tempFilePath=${recording.tempFilePath} duration=${recording.duration} ms fileSize=${recording.fileSize} bytes")

        shareFileByJs(ShareFileOptionsJSONObject().apply {
            file = recording.tempFilePath
            success = callback { println("share: success") }
        })
        // Sharing starts an ACTION_CHOOSER activity whose EXTRA_INTENT holds the actual send
        // intent with the file's content URI.
        val chooser = shadowOf(activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        println("chooser: ${chooser.action} -> ${shared.action} ${shared.type} ${shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)}")

        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        val path = recording.tempFilePath.removePrefix("file://")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(recording.duration.toInt(), 0))
        AudioToolByJs.playAudioByJs(recording.tempFilePath, 0)
        // Idling the main looper 100 ms lets the posted prepare and start steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        println("player: state=${shadowOf(player).state} playing=${player!!.isPlaying}")
        AudioToolByJs.destoryPlayerByJs()

        AudioToolByJs.showAlertByJs(AlertOptionsJSONObject().apply {
            title = "提示"
            message = "录音已保存"
            cancelTitle = "取消"
            sureTitle = "确定"
            sureCallback = callback { println("alert: sure pressed") }
        })
        // The first idle lets the dialog appear; the click then posts to the looper, and the
        // second idle runs sureCallback.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
