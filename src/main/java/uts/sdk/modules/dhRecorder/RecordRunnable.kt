package uts.sdk.modules.dhRecorder

import android.util.Base64
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.Uint8Array
import io.dcloud.uts.console
import io.dcloud.uts.plus
import io.dcloud.uts.times
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class RecordRunnable(
    frameBytePayloadSize: Int,
    var callback: ((RecorderFrameData) -> Unit)?,
    var outputStream: FileOutputStream?
) : Runnable {
	var buffer: ByteBuffer = ByteBuffer.allocateDirect(frameBytePayloadSize).order(ByteOrder.LITTLE_ENDIAN)


	override fun run() {
		// Read once, so the loop keeps using this instance even if the shared field is cleared
		// meanwhile.
		val audioRecord = audioRecord
    val emitSampleSize = recordFrameSize

    if (audioRecord != null) {
		while (isRecording) {
			if (isPaused) {
				// While paused there is no read at all, and the flag is polled every 10 ms.
				try { Thread.sleep(10) } catch (e: Throwable) {}
				continue
			}
			
			try {
				// Reset buffer state for reading
				buffer.clear()
				
				// Read audio data directly to DirectByteBuffer
				val maxBytesToRead = (emitSampleSize * 2).toInt()
				var bytesRead = audioRecord.read(buffer, maxBytesToRead)
				
				if (bytesRead > 0) {
					// 首字节可读
					firstFrameArrived = true
					try {
						// An odd trailing byte is dropped rather than carried over, so each write
						// holds whole 16-bit samples.
						if (bytesRead % 2 != 0) {
							// 避免出现跨frame导致PCM不对齐
							bytesRead -= 1
						}
					// Set position to 0 and limit to bytesRead for reading
					buffer.position(0)
					buffer.limit(bytesRead)
					
					// 1. Convert to Byte Array
					val byteArray = ByteArray(bytesRead)
					buffer.get(byteArray, 0, bytesRead)
					
					// 2. Callback directly using the read data
					callback?.let { cb ->
						// Create Base64 for frameBuffer
						val encodedFrameData = Base64.encodeToString(byteArray, Base64.NO_WRAP)
						
						// Create ArrayBuffer and COPY data
						val arrayBuffer = ArrayBuffer(bytesRead)
						val arrayBufferView = Uint8Array(arrayBuffer)
						
						// Copy manually
						for (i in 0 until bytesRead) {
							// Masked to 0..255 so that negative bytes are stored unsigned.
							arrayBufferView.set(i, byteArray[i].toInt() and 0xFF)
						}
						
						// Calculate deciBel directly from the ArrayBuffer
						val deciBel = calculateDecibel(arrayBuffer)

						cb.invoke(RecorderFrameData(
							frameBuffer = encodedFrameData,
							isLastFrame = false, // Regular frames are not the last
							deciBel = deciBel
						))
					}

					outputStream?.let { os ->
						os.write(byteArray, 0, bytesRead)
						// Counts only bytes written to the file, and stop() uses it as the WAV
						// data size.
						totalSize = totalSize + bytesRead
					}
					
					// Reset buffer for next read (clear also sets position=0, limit=capacity)
					buffer.clear()
				} catch (error: Throwable) {
					console.log("处理数据异常:", error)
					buffer.clear()
				}
				} else if (bytesRead < 0) {
					// Negative results are error codes and end the session, while a zero-byte read
					// simply loops again.
					notifyError(8010005, "录音被中断或麦克风被占用")
					releaseRecordResources(true, false)
					break
				}
			} catch (error: Throwable) {
				console.log("录音线程异常:", error)
				notifyError(8010005, "录音过程中发生异常")
				releaseRecordResources(true, false)
				break
			}
		}
	}
	}
}
