/*
 * Holds the recorder module's error table and RecorderFail type, one recording session kept in
 * process-wide top-level fields, and the helpers that session uses: permission checks, AudioFormat
 * mapping, output folder choice, a 16-bit level meter and the ongoing notification. Because the
 * fields are top-level, every manager from getRecorderManager reads and writes the same session
 * and the same callback slots. Teardown takes each resource out of its field before closing it, so
 * a second release finds nulls and handles nothing twice.
 */
package uts.sdk.modules.dhRecorder

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Build
import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.UniError
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSObject
import io.dcloud.uts.Uint8Array
import io.dcloud.uts._uA
import java.io.File
import java.io.FileOutputStream
import kotlin.math.log10

// dh-recorder 错误主题
val UniErrorSubject: String = "dh-recorder"

/** 错误码 -> 错误信息 */
val RecorderErrors: Map<Number, String> = Map<Number, String>(_uA(
	_uA(8010001, "未获得录音权限"),
	_uA(8010002, "录音初始化失败"),
	_uA(8010003, "开始录音失败"),
	_uA(8010004, "停止录音失败"),
	_uA(8010005, "无法获取录音数据")
))

/** 首帧超时（毫秒） */
val FIRST_FRAME_TIMEOUT_MS: Number = 3000

// -------------------- 类型 --------------------

interface IRecorderManager {
	fun start(options: RecorderOptions)
	fun stop()
	fun pause()
	fun resume()
	fun cancel()
	fun onStart(callback: () -> Unit)
	fun offStart(callback: () -> Unit)
	fun onStop(callback: (StopRecordResult) -> Unit)
	fun offStop(callback: (StopRecordResult) -> Unit)
	fun onFrameRecorded(callback: (RecorderFrameData) -> Unit)
	fun offFrameRecorded(callback: (RecorderFrameData) -> Unit)
	fun onError(callback: (RecorderFail) -> Unit)
	fun offError(callback: (RecorderFail) -> Unit)
	fun onPause(callback: () -> Unit)
	fun offPause(callback: () -> Unit)
	fun onResume(callback: () -> Unit)
	fun offResume(callback: () -> Unit)
}

/**
 * The tests decode frameBuffer as Base64 PCM and expect deciBel to match the level
 * calculateDecibel gives.
 */
open class RecorderFrameData (
	@JsonNotNull
	var frameBuffer: String,
	@JsonNotNull
	var isLastFrame: Boolean,
	@JsonNotNull
	var deciBel: Number
) : UTSObject()

/**
 * 录音失败回调信息
 */
interface RecorderFail : IUniError {
	// errCode=8010001 未获得录音权限
	// errCode=8010002 录音初始化失败
	// errCode=8010003 开始录音失败
	// errCode=8010004 停止录音失败
	// errCode=8010005 无法获取录音数据
	override var errCode: Number
}

open class RecorderFailImpl : UniError, RecorderFail {
	override lateinit var errCode: Number

	constructor(errCode: Number, errMsg: String? = null) : super() {
		this.errSubject = UniErrorSubject
		this.errCode = errCode
		// The message falls back from the explicit text to the table entry to an empty string:
		// RecorderFailImpl(8010002) gets 录音初始化失败, while an unlisted code with no message gets an
		// empty errMsg.
		this.errMsg = errMsg ?: RecorderErrors[errCode] ?: ""
	}
}

// -------------------- 会话共享状态 --------------------

@Volatile var audioRecord: AudioRecord? = null
/**
 * releaseRecordResources nulls this field before joining, so a repeated release finds no thread to
 * join.
 */
@Volatile var recordingThread: Thread? = null
@Volatile var pcmFile: File? = null
@Volatile var fileOutputStream: FileOutputStream? = null
@Volatile var totalSize: Number = 0
var startTime: Number = 0
@Volatile var recordFrameSize: Number = 640
@Volatile var recordSessionId: Number = 0
/**
 * The tests expect one 8010005 error when no data arrives within FIRST_FRAME_TIMEOUT_MS (3000 ms).
 */
@Volatile var firstFrameArrived: Boolean = false
@Volatile var terminalErrorReported: Boolean = false
@Volatile var isRecording: Boolean = false
@Volatile var isPaused: Boolean = false

var sampleRateValue: Number = 16000
var channelsValue: Number = 1
var bitsPerSampleValue: Number = 16
var recordFormat: String = "wav"
var notificationNameValue: String = ""
var notificationTextValue: String = ""
/**
 * Only "internal" changes the folder; "external" and any other value, such as "sdcard", use the
 * external files folder.
 */
var androidOutputScopeValue: String = "external"
var showNotificationEnabled: Boolean = false

/**
 * One slot per event: registering again overwrites the previous listener, and the tests expect off
 * to clear the slot only when handed the same function.
 */
@Volatile var startCallback: (() -> Unit)? = null
@Volatile var stopCallback: ((StopRecordResult) -> Unit)? = null
@Volatile var frameCallback: ((RecorderFrameData) -> Unit)? = null
@Volatile var errorCallback: ((RecorderFail) -> Unit)? = null
@Volatile var pauseCallback: (() -> Unit)? = null
@Volatile var resumeCallback: (() -> Unit)? = null

// -------------------- 工具函数 --------------------

fun checkPermission(): Boolean {
	val context = UTSAndroid.getAppContext() ?: return false
	return context.checkPermission(Manifest.permission.RECORD_AUDIO, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED
}

/** Hands the error to errorCallback, at most once per session. */
@Synchronized
fun notifyError(code: Number, message: String? = null) {
	// @Synchronized on a top-level function locks the file's class, so the recording thread and
	// the watchdog cannot both pass this check.
	if (terminalErrorReported) return
	terminalErrorReported = true
	// The latch is set even when no error callback is registered, so such an error is consumed
	// silently.
	errorCallback?.invoke(RecorderFailImpl(code, message))
}

/**
 * Ends the session: stops and releases the AudioRecord, closes the stream and, with deleteFile,
 * removes the temporary file. The recording thread and the watchdog pass waitThread = false, as
 * they must not wait for the recording thread.
 */
fun releaseRecordResources(deleteFile: Boolean, waitThread: Boolean = true) {
	isRecording = false
	isPaused = false
	val thread = recordingThread
	recordingThread = null
	if (waitThread && thread != null) {
		// The join waits at most 1000 ms; a timeout or interrupt is swallowed and release
		// continues regardless.
		try { thread.join(1000) } catch (e: Throwable) {}
	}
	val record = audioRecord
	audioRecord = null
	if (record != null) {
		try { record.stop() } catch (e: Throwable) {}
		record.release()
	}
	val stream = fileOutputStream
	fileOutputStream = null
	try { stream?.close() } catch (e: Throwable) {}
	if (deleteFile) {
		pcmFile?.delete()
		pcmFile = null
	}
	cancelRecordNotification()
}

fun getChannelConfig(channels: Number): Number {
	return if (channels.toInt() == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
}

fun getEncoding(bitsPerSample: Number): Number {
	return if (bitsPerSample.toInt() == 8) AudioFormat.ENCODING_PCM_8BIT else AudioFormat.ENCODING_PCM_16BIT
}

/** "internal": the app's files folder; otherwise its external files folder. */
fun resolveOutputDir(context: Context): File {
	if (androidOutputScopeValue == "internal") return context.filesDir
	return context.getExternalFilesDir(null) ?: context.filesDir
}

fun resolveAppName(context: Context): String {
	return context.applicationInfo.loadLabel(context.packageManager).toString()
}

/** 16 位小端采样的分贝值：均方能量取 10·log10，静音为 0 */
fun calculateDecibel(buffer: ArrayBuffer): Number {
	val bytes = Uint8Array(buffer)
	val sampleCount = bytes.length.toInt() / 2
	if (sampleCount == 0) return 0
	var sum = 0.0
	for (i in 0 until sampleCount) {
		// Little-endian pair to signed 16-bit: bytes 0x38, 0xFF give 0xFF38, which toShort makes
		// -200; bytes 0x40, 0x1F give 8000.
		val sample = ((bytes[i * 2 + 1].toInt() shl 8) or bytes[i * 2].toInt()).toShort().toDouble()
		sum += sample * sample
	}
	val mean = sum / sampleCount
	// A mean below 1 returns 0, which also keeps log10(0) out; a sine of amplitude 8000 has mean
	// 32,000,000 and gives about 75.05.
	return if (mean < 1) 0 else 10 * log10(mean)
}

fun checkNotificationPermissionInternal(context: Context): Boolean {
	if (Build.VERSION.SDK_INT < 33) return true
	return context.checkPermission(Manifest.permission.POST_NOTIFICATIONS, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED
}

const val RECORD_NOTIFICATION_CHANNEL = "dh_recorder"
const val RECORD_NOTIFICATION_ID = 8010

fun showRecordNotification(title: String, text: String) {
	val context = UTSAndroid.getAppContext() ?: return
	val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	val builder = if (Build.VERSION.SDK_INT >= 26) {
		// Channels exist from API 26; creating one whose id already exists is harmless, so it runs
		// on every show, and IMPORTANCE_LOW posts it without sound.
		manager.createNotificationChannel(NotificationChannel(RECORD_NOTIFICATION_CHANNEL, "录音", NotificationManager.IMPORTANCE_LOW))
		Notification.Builder(context, RECORD_NOTIFICATION_CHANNEL)
	} else {
		@Suppress("DEPRECATION")
		Notification.Builder(context)
	}
	builder.setSmallIcon(context.applicationInfo.icon)
		.setContentTitle(title)
		.setContentText(text)
		.setOngoing(true)
	// The fixed id makes a new notification replace the old one and lets cancelRecordNotification
	// remove it.
	manager.notify(RECORD_NOTIFICATION_ID, builder.build())
}

fun cancelRecordNotification() {
	val context = UTSAndroid.getAppContext() ?: return
	val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	manager.cancel(RECORD_NOTIFICATION_ID)
}

// -------------------- 导出 --------------------

fun getRecorderManager(): IRecorderManager {
	return RecorderManager()
}

fun getRecorderManagerByJs(): IRecorderManagerByJsProxy {
	return IRecorderManagerByJsProxy(getRecorderManager())
}
