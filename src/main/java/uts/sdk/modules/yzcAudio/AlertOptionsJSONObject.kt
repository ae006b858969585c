/*
 * Script-side form of the alert options; every field is lateinit, so reading one never set throws.
 */
package uts.sdk.modules.yzcAudio

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class AlertOptionsJSONObject: UTSJSONObject() {
    lateinit var title: String
    lateinit var message: String
    lateinit var cancelTitle: String
    lateinit var sureTitle: String
    lateinit var sureCallback: UTSCallback
}
