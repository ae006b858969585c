package uts.sdk.modules.yzcAudio

import android.app.AlertDialog
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

open class AudioTool {
	companion object {
		private var shareTool: AudioTool? = null
		private var player: MediaPlayer? = null
		private val handler = Handler(Looper.getMainLooper())
		private var pendingPlay: Runnable? = null

		/**
		 * Creates the shared instance on the first call; later calls return that same object.
		 */
		fun share(): AudioTool {
			if (shareTool == null) {
				shareTool = AudioTool()
			}
			return shareTool!!
		}

		/**
		 * Media playback on the application context, so it goes on while another app is in front.
		 */
		private fun setInnerAudioOption() {
			val mediaPlayer = player ?: MediaPlayer()
			mediaPlayer.reset()
			mediaPlayer.setAudioAttributes(AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build())
			player = mediaPlayer
		}

		/** Plays the local file at path after delay seconds; a new play replaces the one before. */
		fun playAudio(path: String, delay: Number) {
			stopPlayAudio()
			val start = Runnable {
				pendingPlay = null
				try {
					setInnerAudioOption()
					player!!.setDataSource(if (path.startsWith("file://")) path.substring(7) else path)
					player!!.prepare()
					player!!.start()
				} catch (e: Throwable) {
					console.error("播放失败:", e)
				}
			}
			pendingPlay = start
			handler.postDelayed(start, (delay.toDouble() * 1000).toLong())
		}

		/** Opens the app by its launch intent; nothing opens where it is not installed. */
		private fun openApp(packageName: String) {
			val context = UTSAndroid.getAppContext() ?: return
			val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			context.startActivity(intent)
		}

		fun playAudioInWexin(options: PlayAudioOptions) {
			openApp("com.tencent.mm")
			playAudio(options.path, options.delay)
		}

		fun playAudioInQQ(options: PlayAudioOptions) {
			openApp("com.tencent.mobileqq")
			playAudio(options.path, options.delay)
		}

		fun playAudioInDouyin(options: PlayAudioOptions) {
			openApp("com.ss.android.ugc.aweme")
			playAudio(options.path, options.delay)
		}

		/** Stops playback and a start still waiting for its delay. */
		fun stopPlayAudio() {
			pendingPlay?.let { handler.removeCallbacks(it) }
			pendingPlay = null
			if (player?.isPlaying == true) {
				player!!.stop()
			}
		}

		fun destoryPlayer() {
			stopPlayAudio()
			player?.release()
			player = null
		}

		fun showAlert(options: AlertOptions) {
			val activity = UTSAndroid.getUniActivity() ?: return
			activity.runOnUiThread {
				AlertDialog.Builder(activity)
					.setTitle(options.title)
					.setMessage(options.message)
					.setNegativeButton(options.cancelTitle, null)
					.setPositiveButton(options.sureTitle) { _, _ -> options.sureCallback() }
					.show()
			}
		}
	}
}
