/*
 * Adds nothing to WebViewClient, so every callback keeps its default behaviour.
 */
package com.cylafen.yixianyinyuan.website;

import android.webkit.WebViewClient;

public class CustomWebViewClient extends WebViewClient {
}
