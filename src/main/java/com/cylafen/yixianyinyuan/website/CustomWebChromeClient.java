/*
 * Forwards the WebView's file-upload requests to one callback object supplied at construction, and
 * that object must answer them. The openFileChooser overloads are not overrides: older WebView
 * versions find them by name and pass a single-Uri callback. onShowFileChooser serves newer
 * versions with a Uri-array callback.
 */
package com.cylafen.yixianyinyuan.website;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class CustomWebChromeClient  extends WebChromeClient {

    public interface OpenFileChooserCallBack {
        void openFileChooserCallBack(ValueCallback<Uri> callback, String acceptType);
        void showFileChooserCallBack(ValueCallback<Uri[]> filePathCallback);
    }

    private OpenFileChooserCallBack openFileChooserCallBack;

    public CustomWebChromeClient(OpenFileChooserCallBack openFileChooserCallBack) {
        this.openFileChooserCallBack = openFileChooserCallBack;
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile) {
        openFileChooser(uploadFile, "");
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
        openFileChooserCallBack.openFileChooserCallBack(uploadFile, acceptType);
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile,
                                String acceptType, String capture) {
        // capture is dropped; only the callback and the accept type reach the listener.
        openFileChooser(uploadFile, acceptType);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        openFileChooserCallBack.showFileChooserCallBack(filePathCallback);
        // Returning true tells the WebView that the app will answer filePathCallback, so it must
        // later receive a value, even if that value is null.
        return true;
    }
}
