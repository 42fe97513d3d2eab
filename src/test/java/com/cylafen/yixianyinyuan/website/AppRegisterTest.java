/*
 * Sends the ACTION_REFRESH_WXAPP broadcast and passes once the SDK's WXApiImplV10 tag has logged a
 * line starting with "register app", which shows that a receiver got the broadcast and called
 * registerApp.
 */
package com.cylafen.yixianyinyuan.website;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppRegisterTest {

    @Test
    public void wechatBroadcastReachesAppRegisterWhichRegistersTheApp() {
        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        RuntimeEnvironment.getApplication().sendBroadcast(refresh);
        // Delivery is queued on the main looper, so the looper is drained before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        // 没装微信：SDK 的 registerApp 检查后答 false，记下日志
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .anyMatch(log -> log.msg.startsWith("register app")));
    }
}
