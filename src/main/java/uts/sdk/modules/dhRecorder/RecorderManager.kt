/*
 * Runs one microphone recording at a time. start checks permission and audio parameters, opens an
 * AudioRecord and a timestamped .pcm file, then launches two threads: a RecordRunnable that reads
 * and forwards frames, and a FirstFrameWatchdogRunnable bound to the new session id. Those threads
 * share module-level state with this class, such as isRecording, isPaused, firstFrameArrived,
 * totalSize and recordSessionId. stop clears isRecording so the reader loop ends and joins that
 * thread. It then releases the recorder and file and, for wav, rewrites the data behind a 44-byte
 * header before passing a StopRecordResult to the stop listener.
 */
package uts.sdk.modules.dhRecorder

import android.media.AudioRecord
import android.media.MediaRecorder
import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.and
import io.dcloud.uts.console
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.replace
import io.dcloud.uts.shr
import io.dcloud.uts.times
import io.dcloud.uts.toString
import java.io.File
import java.io.FileOutputStream

class RecorderManager : IRecorderManager {
    override fun start(options: RecorderOptions){
        try {
            terminalErrorReported = false
            // Reset on each start so this session's watchdog sees false until the reader loop gets
            // its first positive read.
            firstFrameArrived = false
            // 每次录音会话自增，子线程/看门狗只能操作自己会话的资源
            recordSessionId += 1

            // 检查权限
            if (!checkPermission()) {
                notifyError(8010001)
                return
            }

            // 检查是否已经在录音
            if (isRecording && audioRecord != null) {
                // A session that is already running is finished through stop, so its listener gets
                // that session's result before the new recorder is created; the session id was
                // already bumped above.
                stop()
            }

            // 保存参数
            sampleRateValue = options.sampleRate ?: 16000
            channelsValue = options.numberOfChannels ?: 1
            bitsPerSampleValue = options.bitsPerSample ?: 16
            recordFormat = options.format ?: "wav"
            notificationNameValue = options.notificationName ?: ""
            notificationTextValue = options.notificationText ?: ""
            androidOutputScopeValue = options.androidOutputScope ?: "external"
            // Any other scope value falls back to external; for example, "sdcard" becomes
            // "external".
            if (androidOutputScopeValue != "internal" && androidOutputScopeValue != "external") {
                androidOutputScopeValue = "external"
            }
            // The notification turns on only when it is requested and
            // checkNotificationPermissionInternal passes; otherwise cancelRecordNotification is
            // called.
            showNotificationEnabled = false
            if (options.showNotification == true) {
                val appCtx = UTSAndroid.getAppContext()
                if (appCtx != null && checkNotificationPermissionInternal(appCtx)) {
                    showNotificationEnabled = true
                }
            }
            if (!showNotificationEnabled) {
                cancelRecordNotification()
            }
            // frameSize becomes recordFrameSize, and the reader thread reads frameSize*2 bytes at
            // a time; the default of 640 gives 1280-byte reads.
            val bufferSize = options.frameSize ?: 640
            // 计算缓冲区大小
            val channelConfig = getChannelConfig(channelsValue)
            val audioFormat = getEncoding(bitsPerSampleValue)
            var minBufferSize = AudioRecord.getMinBufferSize(sampleRateValue.toInt(), channelConfig.toInt(), audioFormat.toInt())

            // getMinBufferSize returns ERROR_BAD_VALUE or ERROR when the rate, channel and
            // encoding combination is unsupported, and that is reported as 8010002.
            if (minBufferSize == AudioRecord.ERROR_BAD_VALUE || minBufferSize == AudioRecord.ERROR) {
                notifyError(8010002)
                return
            }

            // 设置合适的缓冲区大小
            val actualBufferSize = (io.dcloud.uts.Math.max(minBufferSize, bufferSize * 2)).toInt()

            // 创建AudioRecord
            val audioSource = MediaRecorder.AudioSource.MIC
            // The buffer size passed here is the larger of the platform minimum and frameSize*2;
            // for example, a minimum of 1280 with frameSize 2048 gives 4096.
            val record = AudioRecord(audioSource, sampleRateValue.toInt(), channelConfig.toInt(), audioFormat.toInt(), actualBufferSize)

            // A recorder that failed to initialize is released here directly, because it has not
            // yet been stored in audioRecord.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                notifyError(8010002)
                return
            }
            audioRecord = record

            val appContext = UTSAndroid.getAppContext()
            // From here on audioRecord holds the recorder, so every failure path calls
            // releaseRecordResources before reporting.
            if (appContext == null) {
                releaseRecordResources(true)
                notifyError(8010002)
                return
            }
            val outputDir = resolveOutputDir(appContext)
            pcmFile = File(outputDir, "dh_record_${Date.now().toString(10)}.pcm")
            // The reader thread writes raw frames to this stream and adds each written length to
            // totalSize. totalSize is zeroed here so the WAV header counts only this session's
            // bytes.
            fileOutputStream = FileOutputStream(pcmFile!!)
            totalSize = 0
            // The flags are set before the reader thread starts, because its loop exits as soon as
            // isRecording is false.
            isRecording = true
            isPaused = false
            startTime = Date.now()
            recordFrameSize = bufferSize.toInt()

            // 开始录音
            record.startRecording()
            // startRecording can return without throwing while the recorder is not actually
            // recording, so the state is checked and the session is torn down with 8010003.
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                releaseRecordResources(true)
                // 状态异常多为麦克风被系统或其它应用占用，返回可展示文案
                notifyError(8010003, "麦克风可能被其他应用占用")
                return
            }
            if (showNotificationEnabled) {
                val appCtx = UTSAndroid.getAppContext()
                if (appCtx != null) {
                    val notificationName = if (notificationNameValue.length > 0) {
                        notificationNameValue
                    } else {
                        resolveAppName(appCtx)
                    }
                    val notificationText = if (notificationTextValue.length > 0) {
                        notificationTextValue
                    } else {
                        "正在录音中,不要关闭应用"
                    }
                    showRecordNotification(notificationName, notificationText)
                }
            }

            // 触发startCallback
            startCallback?.invoke()

            // 开始录音线程
            recordingThread = Thread(RecordRunnable((recordFrameSize * 2).toInt(), frameCallback, fileOutputStream))
            // The runnable captures frameCallback and fileOutputStream at this point, so a frame
            // listener registered or removed after start has no effect on this session.
            recordingThread!!.start()

            // 首字节超时：若长时间无帧数据，按「未获取到有效录音数据」收口（避免开了等于没开却无感知）
            // The watchdog gets this session's id, so a watchdog left over from an earlier start
            // cannot release a newer session.
            Thread(FirstFrameWatchdogRunnable(recordSessionId)).start()

        } catch (error: Throwable) {
            releaseRecordResources(true)
            notifyError(8010003)
        }
    }


    /**
     * Order matters here. Clearing isRecording ends the reader loop, and the join waits up to one
     * second for it. Only then are the recorder stopped and the file closed, so the thread's last
     * write normally lands first.
     */
    override fun stop() {
        if (!isRecording) return

        isRecording = false
        isPaused = false

        try {
            // 等待录音线程结束
            if (recordingThread != null) {
                recordingThread!!.join(1000)
                recordingThread = null
            }

            if (audioRecord != null) {
                audioRecord!!.stop()
                audioRecord!!.release()
                audioRecord = null
            }

            if (fileOutputStream != null) {
                fileOutputStream!!.close()
                fileOutputStream = null
            }

            // Duration is wall-clock milliseconds since start, so paused time is included.
            val duration = (Date.now() - startTime).toInt()
            var resultTempFilePath = ""
            // For pcm the size is totalSize. For wav it becomes the file length, which is
            // totalSize plus the 44-byte header; for example, 64000 PCM bytes give 64044.
            var resultFileSize: Number = totalSize

            // 若需要WAV格式，在此进行转换
            if (recordFormat == "wav" && pcmFile != null) {
                val wavFile = convertToWav(pcmFile!!, totalSize)
                // If conversion returns null, tempFilePath stays empty and fileSize stays
                // totalSize, while success is still true.
                if (wavFile != null) {
                    resultTempFilePath = "file://" + wavFile.absolutePath
                    resultFileSize = wavFile.length().toInt()
                }
            } else if (pcmFile != null) {
                // PCM格式
                resultTempFilePath = "file://" + pcmFile!!.absolutePath
            }

            val result = StopRecordResult(
                success = true,
                duration = duration,
                fileSize = resultFileSize,
                tempFilePath = resultTempFilePath
            )

            stopCallback?.invoke(result)

            cancelRecordNotification()

        } catch (error: Throwable) {
            console.log("停止录音失败:", error)
            cancelRecordNotification()
            // An exception while releasing or converting skips the stop listener and is reported
            // as 8010004 instead.
            notifyError(8010004)
        }
    }

    /**
     * Pause only sets the flag. The AudioRecord keeps running, and the reader thread sleeps in 10
     * ms steps without reading or writing until resume clears the flag.
     */
    override fun pause() {
        if (isRecording && !isPaused) {
            isPaused = true
            pauseCallback?.invoke()
        }
    }

    override fun resume() {
        if (isRecording && isPaused) {
            isPaused = false
            resumeCallback?.invoke()
        }
    }

    /**
     * Unlike stop, cancel builds no result and calls no stop listener. The flags are cleared first
     * so the reader loop exits, and releaseRecordResources then does the teardown.
     */
    override fun cancel() {
        if (!isRecording) return

        // 设置状态
        isRecording = false
        isPaused = false

        try {
            releaseRecordResources(true)
        } catch (error: Throwable) {
            console.log("取消录音失败:", error)
            cancelRecordNotification()
        }
    }

    /**
     * Each on method replaces the single stored listener. The matching off method clears it only
     * when given the same function object, so passing another lambda leaves it set.
     */
    override fun onStart(callback: () -> Unit) {
        startCallback = callback
    }

    override fun offStart(callback: () -> Unit) {
        if (startCallback == callback) {
            startCallback = null
        }
    }

    override fun onStop(callback: (StopRecordResult) -> Unit) {
        stopCallback = callback
    }

    override fun offStop(callback: (StopRecordResult) -> Unit) {
        if (stopCallback == callback) {
            stopCallback = null
        }
    }

    override fun onFrameRecorded(callback: (RecorderFrameData) -> Unit) {
        frameCallback = callback
    }

    override fun offFrameRecorded(callback: (RecorderFrameData) -> Unit) {
        if (frameCallback == callback) {
            frameCallback = null
        }
    }

    override fun onError(callback: (RecorderFail) -> Unit) {
        errorCallback = callback
    }

    override fun offError(callback: (RecorderFail) -> Unit) {
        if (errorCallback == callback) {
            errorCallback = null
        }
    }

    override fun onPause(callback: () -> Unit) {
        pauseCallback = callback
    }

    override fun offPause(callback: () -> Unit) {
        if (pauseCallback == callback) {
            pauseCallback = null
        }
    }

    override fun onResume(callback: () -> Unit) {
        resumeCallback = callback
    }

    override fun offResume(callback: () -> Unit) {
        if (resumeCallback == callback) {
            resumeCallback = null
        }
    }

    /**
     * 将PCM文件转换为WAV文件。
     *
     * @param pcmFile 输入的PCM临时文件
     * @return 转换后的WAV文件，若转换失败则返回null
     */
    private fun convertToWav(pcmFile: File, pcmSize: Number): File? {
        // Writes the header, copies the PCM bytes in 4096-byte chunks into a .wav file beside it,
        // then deletes the PCM file. Any exception returns null before the delete, which leaves
        // the PCM file in place. The header uses the passed pcmSize, not the length on disk.
        try {
            val parentDir = pcmFile.parentFile ?: return null
            val wavFile = File(parentDir, pcmFile.name.replace(".pcm", ".wav"))
            FileOutputStream(wavFile).use { wavFos ->

                writeWavHeader(wavFos, pcmSize)

                java.io.FileInputStream(pcmFile).use { pcmFis ->
                    val buffer = ByteArray(4096)
                    var count = pcmFis.read(buffer)

                    while (count > 0) {
                        wavFos.write(buffer, 0, count)
                        count = pcmFis.read(buffer)
                    }
                }
            }

            // 删除原始PCM文件
            pcmFile.delete()
            return wavFile
        } catch (error: Throwable) {
            console.log("转换WAV失败:", error)
            return null
        }
    }

    /**
     * 写入WAV文件头
     */
    private fun writeWavHeader(fos: FileOutputStream, pcmSize: Number) {
        val sampleRate = sampleRateValue.toInt()
        val channels = channelsValue.toInt()
        val bitsPerSample = bitsPerSampleValue.toInt()
        // Fields are little-endian, split into bytes by shifts of 8, 16 and 24. For 16000 Hz mono
        // 16-bit audio, byteRate = 16000*1*2 = 32000 and block align = 2, and 64000 PCM bytes give
        // a RIFF size of 64036.
        val byteRate = sampleRate * channels * (bitsPerSample / 8)
        val totalDataLen = pcmSize + 36 // 36 = header size - 8

        val header = byteArrayOf(
            // "RIFF" chunk descriptor
            'R'.code.toByte(), 'I'.code.toByte(), 'F'.code.toByte(), 'F'.code.toByte(),
            (totalDataLen and 0xff).toByte(),
            ((totalDataLen shr 8) and 0xff).toByte(),
            ((totalDataLen shr 16) and 0xff).toByte(),
            ((totalDataLen shr 24) and 0xff).toByte(),
            'W'.code.toByte(), 'A'.code.toByte(), 'V'.code.toByte(), 'E'.code.toByte(),
            // "fmt " sub-chunk
            'f'.code.toByte(), 'm'.code.toByte(), 't'.code.toByte(), ' '.code.toByte(),
            16, 0, 0, 0, // Sub-chunk size (16 for PCM)
            1, 0,        // Audio format (1 for PCM)
            channels.toByte(), 0, // Number of channels
            (sampleRate and 0xff).toByte(),
            ((sampleRate shr 8) and 0xff).toByte(),
            ((sampleRate shr 16) and 0xff).toByte(),
            ((sampleRate shr 24) and 0xff).toByte(),
            (byteRate and 0xff).toByte(),
            ((byteRate shr 8) and 0xff).toByte(),
            ((byteRate shr 16) and 0xff).toByte(),
            ((byteRate shr 24) and 0xff).toByte(),
            (channels * bitsPerSample / 8).toByte(), 0, // Block align
            bitsPerSample.toByte(), 0, // Bits per sample
            // "data" sub-chunk
            'd'.code.toByte(), 'a'.code.toByte(), 't'.code.toByte(), 'a'.code.toByte(),
            (pcmSize and 0xff).toByte(),
            ((pcmSize shr 8) and 0xff).toByte(),
            ((pcmSize shr 16) and 0xff).toByte(),
            ((pcmSize shr 24) and 0xff).toByte()
        )

        fos.write(header)
    }
}
