/*
 * Stand-in for the uni-app x runtime's WeChat payment callback activity. WeChat payment is not
 * rebuilt here: the activity takes WeChat's callback intent, answers unpaid and finishes.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
