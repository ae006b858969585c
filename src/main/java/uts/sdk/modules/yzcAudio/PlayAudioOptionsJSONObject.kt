/*
 * Script-side play options; reading path or delay unset throws.
 */
package uts.sdk.modules.yzcAudio

import io.dcloud.uts.UTSJSONObject

open class PlayAudioOptionsJSONObject: UTSJSONObject() {
    lateinit var path: String
    lateinit var delay: Number
}
