/*
 * Prints instead of asserting. show keeps in toastsShown how many toasts it has already printed,
 * so each toast appears once.
 */
package com.cylafen.yixianyinyuan.website;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * 启动器：Robolectric 像手机那样启动 MainActivity，完成首页加载，再把 -Durls 里的网址（空格分开）逐个像点链接那样打开，
 * 打印标题栏、WebView 的网址、加载动画、提示和应用的日志。运行：mvn -q test -Dtest=Start -Durls="..."
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class Start {

    private int toastsShown;

    @Test
    public void start() {
        // Routes Robolectric's captured log to stdout so the app's log lines mix with the
        // printouts.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        Engine.settle(webView);
        show(activity, webView);
        // trim and the \s+ split ignore extra spaces, and isEmpty skips the single blank item left
        // when urls is unset or blank.
        for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
            if (!url.isEmpty()) {
                System.out.println("== 点开 " + url);
                Engine.tap(webView, url);
                show(activity, webView);
            }
        }
    }

    private void show(MainActivity activity, WebView webView) {
        System.out.println("== 标题栏：" + activity.getSupportActionBar().getTitle());
        System.out.println("== 网页：" + webView.getUrl());
        boolean loading = activity.findViewById(R.id.loading).getVisibility() == View.VISIBLE;
        System.out.println("== 加载动画：" + (loading ? "显示" : "隐藏"));
        List<Toast> toasts = shadowOf(activity.getApplication()).getShownToasts();
        // For example, with 3 toasts printed before and 5 shown now, items 3 and 4 are printed and
        // toastsShown becomes 5.
        for (Toast toast : toasts.subList(toastsShown, toasts.size())) {
            // The text is read by reflection from the shadow's field named text.
            System.out.println("== 提示：" + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        toastsShown = toasts.size();
    }
}
