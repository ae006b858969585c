package uts.sdk.modules.dhRecorder

import io.dcloud.uts.numberEquals

class FirstFrameWatchdogRunnable(var sessionId: Number) : Runnable {
    override fun run() {
        try {
            Thread.sleep(FIRST_FRAME_TIMEOUT_MS.toLong())
        } catch (e: Throwable) {
            return
        }
        // Acts only if this session is still current and no bytes arrived within
        // FIRST_FRAME_TIMEOUT_MS.
        if (isRecording && numberEquals(recordSessionId, sessionId) && !firstFrameArrived) {
            notifyError(8010005, "无法获取录音数据，麦克风可能被占用")
            releaseRecordResources(true, false)
        }
    }
}
