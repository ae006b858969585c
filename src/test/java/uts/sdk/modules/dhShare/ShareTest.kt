/*
 * Tests the share module's direct and ByJs functions under Robolectric. Each share must start one
 * ACTION_CHOOSER activity on the registered activity; chooser() pops it from the shadow and
 * shared() unwraps the send intent inside. Files must reach the receiver as FileProvider content
 * URIs with read permission granted, and every outcome must reach the callbacks synchronously,
 * fail then complete or success then complete.
 */
package uts.sdk.modules.dhShare

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.core.content.FileProvider
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity
    /**
     * A plain list suffices since the share callbacks are expected on the calling thread.
     */
    private val events = ArrayList<String>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        // FileProvider caches its folders per authority in a static map, while Robolectric gives
        // each test new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Writes a small file so it exists and returns its absolute path without a scheme.
     */
    private fun file(dir: File, name: String) = File(dir, name).apply { writeText("data") }.absolutePath

    /**
     * Each call consumes one started activity, so shares are checked one by one in order.
     */
    private fun chooser(): Intent {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser
    }

    @Suppress("DEPRECATION")
    private fun shared(): Intent = chooser().getParcelableExtra(Intent.EXTRA_INTENT)!!

    private fun assertProviderUri(uri: Uri) {
        assertEquals("content", uri.scheme)
        // The authority is the package name with .dc.fileprovider appended.
        assertEquals("com.mitavio.dingdong.voicechanger.dc.fileprovider", uri.authority)
    }

    private fun callback(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            val arg = args.firstOrNull()
            // Labels show ShareFail by code and ShareResult by activityType in quotes, which
            // Android leaves empty.
            events.add(if (arg is ShareFail) "$name:${arg.errCode}" else if (arg is ShareResult) "$name:'${arg.activityType}'" else name)
            return null
        }
    }

    private fun installActivity(component: ComponentName, filter: IntentFilter) {
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        // CATEGORY_DEFAULT is added because implicit startActivity resolution only matches filters
        // with that category.
        shadowOf(app.packageManager).addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @Test
    fun sharesTextThroughChooser() {
        // The target package must be installed for targetPackage to be accepted.
        installActivity(ComponentName("com.tencent.mm", "com.tencent.mm.ShareActivity"), IntentFilter(Intent.ACTION_SEND, "text/plain"))
        shareText(ShareTextOptions(text = "你好", title = "标题", targetPackage = "com.tencent.mm", chooserTitle = "发送到",
            success = { events.add("success") }, complete = { events.add("complete") }))
        val chooser = chooser()
        assertEquals("发送到", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val intent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("text/plain", intent.type)
        assertEquals("你好", intent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("标题", intent.getStringExtra(Intent.EXTRA_SUBJECT))
        // The title is expected both as EXTRA_SUBJECT and as EXTRA_TITLE.
        assertEquals("标题", intent.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("com.tencent.mm", intent.`package`)
        assertEquals(listOf("success", "complete"), events)
    }

    // Text and url are joined; empty strings count as absent
    @Test
    fun sharesUrlWithOrWithoutText() {
        shareUrl(ShareUrlOptions(url = "https://example.com/a", text = "听听"))
        assertEquals("听听\nhttps://example.com/a", shared().getStringExtra(Intent.EXTRA_TEXT))
        // With text, subject and file all empty, EXTRA_TEXT holds just the url and no
        // EXTRA_SUBJECT is set.
        share(ShareOptions(text = "", url = "https://example.com/b", subject = "", file = ""))
        val intent = shared()
        assertEquals("https://example.com/b", intent.getStringExtra(Intent.EXTRA_TEXT))
        assertNull(intent.getStringExtra(Intent.EXTRA_SUBJECT))
        shareText(ShareTextOptions(text = "x"))
        // With no chooserTitle the chooser is titled 分享.
        assertEquals("分享", chooser().getCharSequenceExtra(Intent.EXTRA_TITLE))
    }

    // One file, MIME from its extension in any case
    @Test
    fun sharesOneFileThroughFileProvider() {
        shareFile(ShareFileOptions(file = "file://" + file(app.getExternalFilesDir(null)!!, "voice.WAV")))
        val intent = shared()
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("audio/wav", intent.type)
        @Suppress("DEPRECATION")
        assertProviderUri(intent.getParcelableExtra(Intent.EXTRA_STREAM)!!)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // A path with no extension; the explicit mimeType is used as given.
        shareFile(ShareFileOptions(file = file(app.filesDir, "voice"), mimeType = "audio/x-custom"))
        assertEquals("audio/x-custom", shared().type)
    }

    // File plus files; the family of several files, or */*
    @Test
    fun sharesSeveralFiles() {
        val wav = file(app.getExternalFilesDir(null)!!, "a.wav")
        val mp3 = file(app.cacheDir, "b.mp3")
        shareFile(ShareFileOptions(file = wav, files = _uA(mp3)))
        var intent = shared()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.action)
        assertEquals("audio/*", intent.type)
        @Suppress("DEPRECATION")
        val uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(2, uris.size)
        uris.forEach { assertProviderUri(it) }
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        shareFile(ShareFileOptions(files = _uA(wav, file(app.filesDir, "c.png"))))
        intent = shared()
        assertEquals("*/*", intent.type)
    }

    // Each code through fail, then complete, exactly once
    @Test
    fun errorsArriveThroughFailThenComplete() {
        // Resets events, installs fresh callbacks and returns what one share produced.
        fun attempt(options: ShareOptions): List<String> {
            events.clear()
            options.success = { events.add("success") }
            options.fail = { events.add("fail:${it.errCode}:${it.errSubject}:${it.errMsg}") }
            options.complete = { events.add("complete") }
            share(options)
            return events.toList()
        }
        assertEquals(listOf("fail:8030005:dh-share:没有可分享的内容", "complete"), attempt(ShareOptions(text = "", files = _uA())))
        assertEquals(listOf("fail:8030003:dh-share:文件不存在或路径无效", "complete"),
            attempt(ShareOptions(files = _uA(file(app.filesDir, "here.wav"), app.filesDir.absolutePath + "/missing.wav"))))
        // checkActivities(true) makes startActivity throw when no activity resolves, as on a
        // device.
        shadowOf(app).checkActivities(true)
        // As on a device, the system chooser itself always resolves.
        installActivity(ComponentName("android", "com.android.internal.app.ChooserActivity"), IntentFilter(Intent.ACTION_CHOOSER))
        // With the chooser resolvable, the failure can come only from the missing target package.
        assertEquals(listOf("fail:8030004:dh-share:指定应用未安装", "complete"), attempt(ShareOptions(text = "t", targetPackage = "com.not.installed")))
        // Without an activity the share cannot start and reports the generic 8030002.
        UTSAndroid.setUniActivity(null)
        assertEquals(listOf("fail:8030002:dh-share:分享失败", "complete"), attempt(ShareOptions(text = "t")))
    }

    @Test
    fun jsonFormsShare() {
        shareByJs(ShareOptionsJSONObject().apply { text = "t"; success = callback("success"); complete = callback("complete") })
        assertEquals("t", shared().getStringExtra(Intent.EXTRA_TEXT))
        shareTextByJs(ShareTextOptionsJSONObject().apply { text = "text"; chooserTitle = "选" })
        assertEquals("选", chooser().getCharSequenceExtra(Intent.EXTRA_TITLE))
        shareUrlByJs(ShareUrlOptionsJSONObject().apply { url = "https://example.com"; text = "看" })
        assertEquals("看\nhttps://example.com", shared().getStringExtra(Intent.EXTRA_TEXT))
        shareFileByJs(ShareFileOptionsJSONObject().apply { file = "/no/such.wav"; fail = callback("fail"); complete = callback("complete") })
        // The success ShareResult carries an empty activityType; the missing file fails with
        // 8030003, and each call ends with complete.
        assertEquals(listOf("success:''", "complete", "fail:8030003", "complete"), events)
    }
}
