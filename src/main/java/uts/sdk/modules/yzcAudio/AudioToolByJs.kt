/*
 * Exposes AudioTool's companion operations to script callers under ByJs names, each forwarding
 * straight to AudioTool. Option objects that arrive as JSON objects are copied field by field into
 * PlayAudioOptions or AlertOptions before the call.
 */
package uts.sdk.modules.yzcAudio

open class AudioToolByJs : AudioTool() {
	companion object {
		fun shareByJs(): AudioTool {
			return AudioTool.share()
		}

		fun playAudioByJs(path: String, delay: Number) {
			AudioTool.playAudio(path, delay)
		}

		fun playAudioInWexinByJs(options: PlayAudioOptionsJSONObject) {
			AudioTool.playAudioInWexin(
				PlayAudioOptions(
					options.path,
					options.delay
				)
			)
		}

		fun playAudioInQQByJs(options: PlayAudioOptionsJSONObject) {
			AudioTool.playAudioInQQ(
				PlayAudioOptions(
					options.path,
					options.delay
				)
			)
		}

		fun playAudioInDouyinByJs(options: PlayAudioOptionsJSONObject) {
			AudioTool.playAudioInDouyin(
				PlayAudioOptions(
					options.path,
					options.delay
				)
			)
		}

		fun stopPlayAudioByJs() {
			AudioTool.stopPlayAudio()
		}

		fun destoryPlayerByJs() {
			AudioTool.destoryPlayer()
		}

		/**
		 * The UTSCallback is wrapped in a Kotlin lambda so the dialog's confirm button can invoke
		 * it.
		 */
		fun showAlertByJs(options: AlertOptionsJSONObject) {
			AudioTool.showAlert(
				AlertOptions(
					options.title,
					options.message,
					options.cancelTitle,
					options.sureTitle,
					sureCallback = {
						options.sureCallback.invoke()
					}
				)
			)
		}
	}
}
