/*
 * Carries an alert's title, message and two button labels, plus the callback run on confirm.
 */
package uts.sdk.modules.yzcAudio

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AlertOptions(
    @JsonNotNull var title: String,
    @JsonNotNull var message: String,
    @JsonNotNull var cancelTitle: String,
    @JsonNotNull var sureTitle: String,
    var sureCallback: () -> Unit
) : UTSObject()
