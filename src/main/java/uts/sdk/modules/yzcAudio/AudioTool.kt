package uts.sdk.modules.yzcAudio

open class AudioTool {
	companion object {
		private var shareTool: AudioTool? = null

		/**
		 * Creates the shared instance on the first call; later calls return that same object.
		 */
		fun share(): AudioTool {
			if (shareTool == null) {
				shareTool = AudioTool()
			}
			return shareTool!!
		}

		private fun setInnerAudioOption() {

		}

		fun playAudio(path: String, delay: Number) {

		}

		fun playAudioInWexin(options: PlayAudioOptions) {

		}

		fun playAudioInQQ(options: PlayAudioOptions) {

		}

		fun playAudioInDouyin(options: PlayAudioOptions) {

		}

		fun stopPlayAudio() {

		}

		fun destoryPlayer() {

		}

		fun showAlert(options: AlertOptions) {

		}
	}
}
