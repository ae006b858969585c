/*
 * Checks that the two WX callback activities are exported and finish as soon as they are created
 * with a command-type extra; the pay one must also report RESULT_CANCELED.
 */
package com.mitavio.dingdong.voicechanger.wxapi

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WXCallbackActivityTest {
    /**
     * Builds an explicit intent to the given activity with the _wxapi_command_type extra set.
     */
    private fun callbackIntent(cls: Class<*>, commandType: Int): Intent =
        Intent().setComponent(ComponentName("com.mitavio.dingdong.voicechanger", cls.name))
            .putExtra("_wxapi_command_type", commandType)

    private fun assertExported(cls: Class<*>) {
        val context = RuntimeEnvironment.getApplication()
        val info = context.packageManager.getActivityInfo(ComponentName(context.packageName, cls.name), 0)
        // exported must be true, or apps outside this package cannot start the activity.
        assertTrue(info.exported)
    }

    @Test
    fun loginCallbackStartsAndCloses() {
        assertExported(WXEntryActivity::class.java)
        // Only create() runs; the activity must already be finishing by then.
        val activity = Robolectric.buildActivity(WXEntryActivity::class.java, callbackIntent(WXEntryActivity::class.java, 1)).create().get()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun payCallbackAnswersUnpaidAndCloses() {
        assertExported(WXPayEntryActivity::class.java)
        val activity = Robolectric.buildActivity(WXPayEntryActivity::class.java, callbackIntent(WXPayEntryActivity::class.java, 5)).create().get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
