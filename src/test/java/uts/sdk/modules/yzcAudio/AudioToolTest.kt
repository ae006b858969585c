/*
 * Robolectric tests that drive AudioTool and AudioToolByJs, whose calls take JSON option objects,
 * and check only what can be seen from outside: which MediaPlayer the shadow created and whether
 * it plays, which activity was started, and what the latest AlertDialog shows. setUp gives the
 * UTSAndroid stub a live activity, registers one audio file with ShadowMediaPlayer and records
 * every player that gets created. Delayed starts run only when idle() moves the paused main
 * looper's clock, so each check sits between such steps. tearDown destroys the player so that none
 * carries into the next test.
 */
package uts.sdk.modules.yzcAudio

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioToolTest {
    private val app = RuntimeEnvironment.getApplication()
    private val players = ArrayList<MediaPlayer>()
    private lateinit var path: String

    @Before
    fun setUp() {
        // The UTSAndroid stub takes the app context from this activity too, so both are set before
        // any AudioTool call.
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        // Only the path matters to the shadow player, which plays from the media info registered
        // for this path on the next line.
        path = File(app.filesDir, "voice.wav").apply { writeBytes(ByteArray(44)) }.absolutePath
        // The media is 5000 ms long and has no prepare delay, so prepare finishes at once and only
        // the delay handed to AudioTool decides when play starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(5000, 0))
        // Every player the shadow creates lands here, so players.last() is the newest one and
        // players.size counts creations.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    @After
    fun tearDown() {
        AudioTool.destoryPlayer()
    }

    /**
     * Under Robolectric the main looper is paused: posted tasks run only when this moves its
     * clock, and idle(0) runs just those already due.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * This is false while no player exists yet.
     */
    private fun playing() = players.lastOrNull()?.isPlaying == true

    private fun installLauncher(packageName: String) {
        val component = ComponentName(packageName, "$packageName.Launcher")
        val packages = shadowOf(app.packageManager)
        packages.addActivityIfNotPresent(component)
        // The package manager's launch-intent lookup finds a MAIN/LAUNCHER activity, so only
        // packages set up this way can be opened.
        packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun playsAfterDelayStopsAndReleases() {
        AudioTool.playAudio("file://$path", 2)
        // With a 2 s delay nothing plays after 1 s, and play starts once the clock reaches 2 s.
        idle(1)
        assertFalse(playing())
        idle(1)
        assertTrue(playing())
        AudioTool.stopPlayAudio()
        assertFalse(playing())
        AudioTool.destoryPlayer()
        // END is the shadow's state for a released player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
        AudioTool.playAudio(path, 0)
        idle(0)
        assertTrue(playing())
        assertEquals(2, players.size)
    }

    // A stop before the delay ends means nothing plays
    @Test
    fun stopCancelsPendingStart() {
        AudioTool.playAudio(path, 1)
        AudioTool.stopPlayAudio()
        idle(2)
        assertFalse(playing())
    }

    @Test
    fun inAppPlaysOpenTheAppAndPlay() {
        installLauncher("com.tencent.mm")
        installLauncher("com.ss.android.ugc.aweme")
        AudioTool.playAudioInWexin(PlayAudioOptions(path, 1))
        // The app opens at once, before the 1 s delay runs out.
        assertEquals("com.tencent.mm", shadowOf(app).nextStartedActivity.component!!.packageName)
        idle(1)
        assertTrue(playing())
        AudioTool.playAudioInDouyin(PlayAudioOptions(path, 0))
        assertEquals("com.ss.android.ugc.aweme", shadowOf(app).nextStartedActivity.component!!.packageName)
        // QQ is not installed: nothing opens, the sound still plays
        AudioTool.playAudioInQQ(PlayAudioOptions(path, 0))
        // nextStartedActivity takes intents off the queue, so null means this call started nothing
        // new.
        assertNull(shadowOf(app).nextStartedActivity)
        idle(0)
        assertTrue(playing())
    }

    @Test
    fun alertSureCallsBackCancelDoesNot() {
        var sure = 0
        // sure counts the calls of the confirm callback.
        AudioTool.showAlert(AlertOptions("提示", "确定要退出吗", "取消", "确定") { sure++ })
        idle(0)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("提示", shadowOf(dialog).title)
        assertEquals("确定要退出吗", shadowOf(dialog).message)
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertEquals(1, sure)
        assertFalse(dialog.isShowing)

        AudioTool.showAlert(AlertOptions("提示", "再来一次", "取消", "确定") { sure++ })
        idle(0)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The negative button closes the dialog without calling the callback, so the count stays
        // at 1.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle(0)
        assertEquals(1, sure)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun jsonFormsReachTheSharedTool() {
        // Both entry points return one shared instance.
        assertSame(AudioTool.share(), AudioToolByJs.shareByJs())
        assertSame(AudioToolByJs.shareByJs(), AudioToolByJs.shareByJs())
        installLauncher("com.tencent.mm")
        // Inside apply, the JSON object's own path field hides the test's path, so
        // this@AudioToolTest is needed.
        AudioToolByJs.playAudioInWexinByJs(PlayAudioOptionsJSONObject().apply { this.path = this@AudioToolTest.path; delay = 0 })
        assertEquals("com.tencent.mm", shadowOf(app).nextStartedActivity.component!!.packageName)
        idle(0)
        assertTrue(playing())
        AudioToolByJs.stopPlayAudioByJs()
        assertFalse(playing())
        AudioToolByJs.destoryPlayerByJs()
        AudioToolByJs.playAudioByJs(path, 0)
        idle(0)
        assertTrue(playing())

        var sure = 0
        AudioToolByJs.showAlertByJs(AlertOptionsJSONObject().apply {
            title = "t"; message = "m"; cancelTitle = "c"; sureTitle = "s"
            sureCallback = object : UTSCallback() {
                // sure++ returns the old value as the callback's result, and only the increment is
                // checked.
                override fun invoke(vararg args: Any?): Any? = sure++
            }
        })
        idle(0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertEquals(1, sure)
    }
}
