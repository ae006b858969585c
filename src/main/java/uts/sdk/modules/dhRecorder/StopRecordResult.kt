/*
 * Carries a finished recording's outcome to onStop listeners, with success defaulting to false.
 */
package uts.sdk.modules.dhRecorder

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StopRecordResult (
	@JsonNotNull
	var success: Boolean = false,
	@JsonNotNull
	var tempFilePath: String,
	@JsonNotNull
	var duration: Number,
	@JsonNotNull
	var fileSize: Number
) : UTSObject()
