/*
 * Lets JavaScript-side calls drive an IRecorderManager by forwarding each call to the instance
 * given to the constructor. startByJs turns a RecorderOptionsJSONObject into RecorderOptions. Each
 * on/off pair wraps a UTSCallback in a Kotlin function of the event's type, which calls
 * callback.invoke with the event's argument, if any. Because the wrapper is stored in
 * callback.fnJS, passing the same UTSCallback to the on and off methods hands the manager the same
 * function object both times.
 */
package uts.sdk.modules.dhRecorder

import io.dcloud.uts.UTSCallback

class IRecorderManagerByJsProxy(ins: IRecorderManager) {
	/**
	 * Assigned once in init from the constructor argument, and every method delegates to it.
	 */
	lateinit var __instance: IRecorderManager

	init {
		this.__instance = ins
	}
	fun startByJs(options: RecorderOptionsJSONObject) {
		// Copies all nine fields positionally in RecorderOptions constructor order, and nulls pass
		// through, so any field unset in the JSON stays null.
		this.__instance.start(RecorderOptions(options.sampleRate, options.numberOfChannels, options.bitsPerSample, options.frameSize, options.format, options.showNotification, options.notificationName, options.notificationText, options.androidOutputScope))
	}
	fun stopByJs() {
		this.__instance.stop()
	}
	fun pauseByJs() {
		this.__instance.pause()
	}
	fun resumeByJs() {
		this.__instance.resume()
	}
	fun cancelByJs() {
		this.__instance.cancel()
	}
	// The wrapper is created once and cached in fnJS, so every later call passes the same function object
	fun onStartByJs(callback: UTSCallback) {
		this.__instance.onStart((if (callback.fnJS != null) callback.fnJS else run { callback.fnJS = fun() { callback.invoke() }; callback.fnJS }) as () -> Unit)
	}
	fun offStartByJs(callback: UTSCallback) {
		// If this callback never went through onStartByJs, a new wrapper is made and cached here,
		// and a later onStartByJs call will reuse it.
		this.__instance.offStart((if (callback.fnJS != null) callback.fnJS else run { callback.fnJS = fun() { callback.invoke() }; callback.fnJS }) as () -> Unit)
	}
	fun onStopByJs(callback: UTSCallback) {
		// The wrapper passes the StopRecordResult through as the single argument of
		// callback.invoke.
		this.__instance.onStop((if (callback.fnJS != null) callback.fnJS else run { callback.fnJS = fun(result: StopRecordResult) { callback.invoke(result) }; callback.fnJS }) as (res: StopRecordResult) -> Unit)
	}
	fun offStopByJs(callback: UTSCallback) {
		this.__instance.offStop((if (callback.fnJS != null) callback.fnJS else run { callback.fnJS = fun(result: StopRecordResult) { callback.invoke(result) }; callback.fnJS }) as (res: StopRecordResult) -> Unit)
	}
	fun onFrameRecordedByJs(callback: UTSCallback) {
		// Runs once per recorded frame, passing the frame data straight through to
		// callback.invoke.
		this.__instance.onFrameRecorded((if (callback.fnJS != null) callback.fnJS else run { callback.fnJS = fun(data: RecorderFrameData) { callback.invoke(data) }; callback.fnJS }) as (res: RecorderFrameData) -> Unit)
	}
	fun offFrameRecordedByJs(callback: UTSCallback) {
		this.__instance.offFrameRecorded((if (callback.fnJS != null) callback.fnJS else run { callback.fnJS = fun(data: RecorderFrameData) { callback.invoke(data) }; callback.fnJS }) as (res: RecorderFrameData) -> Unit)
	}
	fun onErrorByJs(callback: UTSCallback) {
		// The RecorderFail reaches the JavaScript callback as its only argument.
		this.__instance.onError((if (callback.fnJS != null) callback.fnJS else run { callback.fnJS = fun(fail: RecorderFail) { callback.invoke(fail) }; callback.fnJS }) as (res: RecorderFail) -> Unit)
	}
	fun offErrorByJs(callback: UTSCallback) {
		this.__instance.offError((if (callback.fnJS != null) callback.fnJS else run { callback.fnJS = fun(fail: RecorderFail) { callback.invoke(fail) }; callback.fnJS }) as (res: RecorderFail) -> Unit)
	}
	fun onPauseByJs(callback: UTSCallback) {
		this.__instance.onPause((if (callback.fnJS != null) callback.fnJS else run { callback.fnJS = fun() { callback.invoke() }; callback.fnJS }) as () -> Unit)
	}
	fun offPauseByJs(callback: UTSCallback) {
		this.__instance.offPause((if (callback.fnJS != null) callback.fnJS else run { callback.fnJS = fun() { callback.invoke() }; callback.fnJS }) as () -> Unit)
	}
	fun onResumeByJs(callback: UTSCallback) {
		this.__instance.onResume((if (callback.fnJS != null) callback.fnJS else run { callback.fnJS = fun() { callback.invoke() }; callback.fnJS }) as () -> Unit)
	}
	fun offResumeByJs(callback: UTSCallback) {
		this.__instance.offResume((if (callback.fnJS != null) callback.fnJS else run { callback.fnJS = fun() { callback.invoke() }; callback.fnJS }) as () -> Unit)
	}
}
