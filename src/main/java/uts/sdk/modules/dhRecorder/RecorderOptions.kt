/*
 * Holds the settings passed to IRecorderManager.start, with every field nullable and defaulting to
 * null.
 */
package uts.sdk.modules.dhRecorder

import io.dcloud.uts.UTSObject

open class RecorderOptions (
	var sampleRate: Number? = null,
	var numberOfChannels: Number? = null,
	var bitsPerSample: Number? = null,
	var frameSize: Number? = null,
	var format: String? = null,
	var showNotification: Boolean? = null,
	var notificationName: String? = null,
	var notificationText: String? = null,
	var androidOutputScope: String? = null
) : UTSObject()
