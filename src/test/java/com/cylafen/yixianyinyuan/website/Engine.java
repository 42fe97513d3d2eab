/*
 * A Robolectric WebView shadow that finishes navigation for tests. tap asks the WebViewClient
 * first, as a link click would. settle waits for the app's MeisThread requests, drains the main
 * looper, then puts the final URL in history and fires onPageFinished. stopLoading only raises a
 * flag, so a client that stops inside shouldOverrideUrlLoading cancels the tap's load.
 */
package com.cylafen.yixianyinyuan.website;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

// 宿主的一份：Robolectric 的 WebView 不加载网页，这里替网页引擎完成加载。@Config(shadows = Engine.class)
@Implements(WebView.class)
public class Engine extends ShadowWebView {

    private boolean stopped;

    @Implementation
    protected void stopLoading() {
        stopped = true;
    }

    // 点链接：WebViewClient 没接管、也没停下时打开它
    public static void tap(WebView webView, String url) {
        Engine engine = Shadow.extract(webView);
        // Cleared on each tap so that a stop from an earlier tap cannot block this one.
        engine.stopped = false;
        if (!engine.getWebViewClient().shouldOverrideUrlLoading(webView, url) && !engine.stopped) {
            webView.loadUrl(url);
        }
        settle(webView);
    }

    // 等应用的请求线程和主线程处理完，再完成应用发起的加载
    public static void settle(WebView webView) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            try {
                if (thread instanceof MeisThread) {
                    thread.join(15000);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Engine engine = Shadow.extract(webView);
        String url = webView.getUrl();
        WebHistoryItem current = webView.copyBackForwardList().getCurrentItem();
        // Only a URL that differs from the current history item counts as loaded, so a second
        // settle on the same page pushes nothing and fires nothing.
        if (url != null && (current == null || !url.equals(current.getUrl()))) {
            engine.pushEntryToHistory(url);
            engine.getWebViewClient().onPageFinished(webView, url);
        }
    }
}
