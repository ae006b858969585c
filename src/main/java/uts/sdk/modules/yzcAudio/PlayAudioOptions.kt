/*
 * Local audio file path and delay in seconds before playback starts.
 */
package uts.sdk.modules.yzcAudio

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PlayAudioOptions(
    @JsonNotNull var path: String,
    @JsonNotNull var delay: Number
) : UTSObject()
