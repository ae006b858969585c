/*
 * Stand-in for the uni-app x runtime's UTSAndroid: it hands the plug-ins the application context
 * and the current page's activity. The host (here the example or a test) hands the activity in.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
    private var appContext: Context? = null
    private var uniActivity: Activity? = null

    /** The host's part: the page's activity; its application stays the app context. */
    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
        if (activity != null) appContext = activity.applicationContext
    }

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity
}
