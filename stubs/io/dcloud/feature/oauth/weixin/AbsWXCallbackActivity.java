/*
 * Stand-in for the uni-app x runtime's WeChat sign-in callback activity. WeChat sign-in is not
 * rebuilt here: the activity takes WeChat's callback intent and finishes.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
