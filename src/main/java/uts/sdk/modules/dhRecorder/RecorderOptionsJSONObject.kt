/*
 * Mirrors RecorderOptions field for field as a JSON object, and startByJs copies all nine fields
 * across.
 */
package uts.sdk.modules.dhRecorder

import io.dcloud.uts.UTSJSONObject

open class RecorderOptionsJSONObject : UTSJSONObject() {
	var sampleRate: Number? = null
	var numberOfChannels: Number? = null
	var bitsPerSample: Number? = null
	var frameSize: Number? = null
	var format: String? = null
	var showNotification: Boolean? = null
	var notificationName: String? = null
	var notificationText: String? = null
	var androidOutputScope: String? = null
}
