/*
 * Hosts the shop site in a WebView and adds three things the page cannot do by itself. Navigations
 * to the WeChat OAuth authorize page are intercepted and their redirect_uri query is turned into
 * an order, which a MeisThread posts to a payment endpoint. The reply comes back through
 * MeisHandler into handleMessage, which hands a PayReq to the WeChat SDK. File-upload requests
 * store their callback in mUploadMsg or mUploadMsg5Plus and show a pick-or-capture dialog; they
 * are answered in onActivityResult or on cancel. Horizontal swipes and the back key move through
 * WebView history.
 */
package com.cylafen.yixianyinyuan.website;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CommonActivity 
        implements CustomWebChromeClient.OpenFileChooserCallBack {

    // fields for file chooser.
    private static final String TAG = "MyActivity";
    // 用于选择图片。
    private static final int REQUEST_CODE_PICK_IMAGE = 0;
    // 用于拍照。
    private static final int REQUEST_CODE_IMAGE_CAPTURE = 1;
    /**
     * msg.what tag that links a payment MeisThread to its branch in handleMessage.
     */
    private static final int HANDLE_MESSAGE_WHAT_WECHAT_PAY = 1;
    // 拍照或选择图片的来源。
    private Intent mSourceIntent;
    private WebView webView;
    private IWXAPI api;
    // html5里触发file chooser的对象
    private ValueCallback<Uri> mUploadMsg;
    /**
     * Each pending chooser callback is set to null right after it is answered. ReOnCancelListener
     * and onActivityResult rely on this so that a callback is answered only once.
     */
    private ValueCallback<Uri[]> mUploadMsg5Plus;

    // region 左右滑动手势切换页面
    protected float xDown = 0f, yDown = 0f;
    /**
     * Touch positions from the last ACTION_DOWN and ACTION_UP; onTouch compares them to detect a
     * horizontal swipe.
     */
    protected float xUp = 0f, yUp = 0f;
    // endregion
    private MeisHandler meisHandler = new MeisHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registration has to happen before api.sendReq is called in handleMessage.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);// 设置使用够执行JS脚本
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);// 允许JS自动打开窗口
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存
        // Passing this activity routes the page's file-chooser requests to openFileChooserCallBack
        // and showFileChooserCallBack below.
        webView.setWebChromeClient(new CustomWebChromeClient(this));// 处理文件选择
        webView.setWebViewClient(new CustomWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("UrlLoading", url);
                final String kWeChatURL = "https://open.weixin.qq.com/connect/oauth2/authorize";
                // Case-insensitive prefix match; the URL must be strictly longer than the prefix,
                // so the bare authorize address is not intercepted.
                if (url.length() > kWeChatURL.length()
                        && url.substring(0, kWeChatURL.length()).equalsIgnoreCase(kWeChatURL)) {
                    // The authorize page itself is never shown; every intercepted URL ends either
                    // in a payment request or in the failure toast below.
                    view.stopLoading();
                    HashMap<String, String> query = str2map(url);
                    if (query.containsKey("redirect_uri")) {
                        try {
                            // redirect_uri is encoded inside the outer query, so it is decoded
                            // once here, and each of its own parameter values is decoded again
                            // below. For example, x%3Forder_no%3D9%26pay_money%3D1 becomes
                            // x?order_no=9&pay_money=1, which gives order_no=9 and pay_money=1.
                            String redirectUri = URLDecoder.decode(query.get("redirect_uri"), "UTF-8");
                            if (!redirectUri.isEmpty()) {
                                HashMap<String, String> query2 = str2map(redirectUri);
                                for (Map.Entry<String, String> entry : query2.entrySet()) {
                                    entry.setValue(URLDecoder.decode(entry.getValue(), "UTF-8"));
                                }
                                Log.i("query2", query2.toString());
                                // 判断是不是商品订单的微信支付
                                if (query2.containsKey("p_order_no") && query2.get("p_order_no").length() > 0
                                        && query2.containsKey("pay_money") && query2.get("pay_money").length() > 0
                                        && query2.containsKey("p_title") && query2.get("p_title").length() > 0) {
                                    // Product order, which needs all three fields non-empty. It is
                                    // checked first, so a redirect that carries both p_order_no
                                    // and order_no goes to the first endpoint.
                                    toWeChatPay(query2, 1);
                                    return super.shouldOverrideUrlLoading(view, url);
                                }
                                // 判断是不是消费订单的微信支付
                                if (query2.containsKey("order_no") && query2.get("order_no").length() > 0
                                        && query2.containsKey("pay_money") && query2.get("pay_money").length() > 0) {
                                    // Consumption order: order_no is renamed to p_order_no and a
                                    // fixed title is added, so both order kinds post the same
                                    // three field names. Index 2 selects the second endpoint.
                                    HashMap<String, String> query3 = new HashMap<>();
                                    query3.put("p_order_no", query2.get("order_no"));
                                    query3.put("pay_money", query2.get("pay_money"));
                                    query3.put("p_title", "用户消费");
                                    toWeChatPay(query3, 2);
                                    return super.shouldOverrideUrlLoading(view, url);
                                }
                            }
                        } catch (Exception e) {
                            // Decoding failures fall through to the same toast and back navigation
                            // as a missing or unrecognized redirect_uri.
                            Log.e("URLDecoder", "decode error");
                        }
                    }
                    // Reached when redirect_uri is missing or empty, or when neither order pattern
                    // matched.
                    Toast.makeText(MainActivity.this, R.string.submit_failure,
                            Toast.LENGTH_SHORT).show();
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the loading view after every finished page, not just the first; nothing
                // here shows it again.
                findViewById(R.id.loading).setVisibility(View.GONE);
            }
        });
        webView.loadUrl("http://m.shop.example");
        // region 左右滑动手势切换页面
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    xDown = event.getX();
                    yDown = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    xUp = event.getX();
                    yUp = event.getY();
                    // The swipe threshold is 360 pixels. Down at x=500 and up at x=100 gives -400,
                    // a leftward swipe, so the WebView goes forward; a rightward move of more than
                    // 360 goes back. Vertical movement is recorded but not checked.
                    if (xUp - xDown < -360) {
                        if (webView.canGoForward()) {
                            webView.goForward();
                        }
                    } else if (xUp - xDown > 360) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }
                    }
                }
                // Returning false lets the WebView still handle the touch for scrolling and taps.
                return false;
            }
        });
        // endregion
        fixDirPath();
    }

    /**
     * Starts a background POST of map to one of two payment endpoints: index 2 picks the second,
     * any other value picks the first. The reply arrives later in handleMessage with what set to
     * HANDLE_MESSAGE_WHAT_WECHAT_PAY.
     */
    private void toWeChatPay(HashMap<String, String> map, int index) {
        final String[] wechatUrl = {
                "https://m.shop.example/data/pay/WeChat/index.php",
                "https://m.shop.example/payment/WeChat/index.php"
        };
        new MeisThread(meisHandler,
                HANDLE_MESSAGE_WHAT_WECHAT_PAY,
                wechatUrl[index == 2 ? 1 : 0], map).start();
        Log.i("toWeChatPay", index == 2 ? "22222222222" : "11111111111");
    }

    @Override
    protected void handleMessage(Message msg) {
        // The base status check runs first, so a non-zero status shows its toast before the branch
        // below runs.
        super.handleMessage(msg);
        switch (msg.what) {
            case HANDLE_MESSAGE_WHAT_WECHAT_PAY:
                Log.i(HANDLE_MESSAGE_WHAT_WECHAT_PAY + "", String.valueOf(msg.obj));
                try {
                    // 请求失败时没有返回数据
                    JSONObject json = msg.obj instanceof JSONObject ? (JSONObject) msg.obj : new JSONObject();
                    Log.i("--json--", json.toString());
                    // A null obj, from a non-200 or empty reply, became an empty object above and
                    // so takes the failure branch. Success needs a nested PayReq object with all
                    // seven keys; a missing key makes getString throw, and the catch reports
                    // failure.
                    if (json.has("PayReq")) {
                        json = json.getJSONObject("PayReq");
                        PayReq payReq = new PayReq();
                        payReq.appId = json.getString("appid");
                        payReq.partnerId = json.getString("partnerid");
                        payReq.prepayId = json.getString("prepayid");
                        payReq.packageValue = json.getString("package");
                        payReq.nonceStr = json.getString("noncestr");
                        payReq.timeStamp = json.getString("timestamp");
                        payReq.sign = json.getString("sign");
                        // Hands the signed request to the WeChat app, then loads the member page
                        // at once; the payment result is not awaited here.
                        api.sendReq(payReq);
                        webView.loadUrl("http://m.shop.example/member/?act=u_myadvance");
                    } else {
                        Toast.makeText(this, R.string.submit_failure, Toast.LENGTH_SHORT).show();
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }
                    }
                } catch (JSONException e) {
                    Log.e(HANDLE_MESSAGE_WHAT_WECHAT_PAY + "", e.getMessage());
                    Toast.makeText(this, R.string.submit_failure, Toast.LENGTH_SHORT).show();
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
                break;
        }
    }

    /**
     * Parses the query of str into a map without decoding. The text after the first '?' is split
     * on '&', and each part on its first '='. For example, a?x=1&y&=z&x=2 gives x=2 (later
     * duplicates win), y="" and ""=z; empty parts from && are skipped. The input must contain '?'.
     */
    private HashMap<String, String> str2map(String str) {
        HashMap<String, String> query = new HashMap<>();
        String[] arr = str.split("[?]", 2);
        if (!arr[1].isEmpty()) {
            arr = arr[1].split("[&]");
            if (arr.length > 0) {
                for (String param : arr) {
                    String[] pair = param.split("[=]", 2);
                    if (pair.length > 1) {
                        query.put(pair[0], pair[1]);
                    } else if (!pair[0].isEmpty()) {
                        query.put(pair[0], "");
                    }
                }
            }
        }
        return query;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // 检查是否用户按下的是"返回"键而且浏览器正在显示之前浏览过的页面
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            // 回到前一页面并且返回true来消耗这个事件
            webView.goBack();
            result = true;
        } else {
            // 对于其他的任何按键，保留它们的原有行为
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is processed. Both request codes fall through to one branch that resolves
        // a file path from mSourceIntent and data.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_IMAGE:
                    // 处理选择的照片。
                case REQUEST_CODE_IMAGE_CAPTURE:
                    // 处理拍摄的照片。
                    try {
                        if (mUploadMsg != null || mUploadMsg5Plus != null) {

                            String sourcePath = ImageUtil.retrievePath(this, mSourceIntent, data);
                            if (!TextUtils.isEmpty(sourcePath) && new File(sourcePath).exists()) {
                                Uri uri = Uri.fromFile(new File(sourcePath));
                                // The single-Uri callback takes priority; the array callback gets
                                // a one-element array.
                                if (mUploadMsg != null) {
                                    mUploadMsg.onReceiveValue(uri);
                                    mUploadMsg = null;
                                } else {
                                    mUploadMsg5Plus.onReceiveValue(new Uri[]{uri});
                                    mUploadMsg5Plus = null;
                                }
                            } else {
                                Log.w(TAG, "sourcePath empty or not exists.");
                            }
                        }

                    } catch (Exception e) {
                        // Any failure leaves the callback pending, and the cancel call after the
                        // switch then answers it with null.
                        e.printStackTrace();
                    }
                    // After a successful delivery the field is already null, so the unconditional
                    // cancel call that follows only answers a callback still pending, and always
                    // with null.
                    break;
            }
        }
        // 没拿到图片（取消、找不到文件或出错）时也要答复网页，否则文件框不再响应
        new ReOnCancelListener().onCancel(null);
    }

    /**
     * Entry point from CustomWebChromeClient for the older single-file API; acceptType is ignored
     * and the same dialog is always offered.
     */
    public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
        mUploadMsg = uploadMsg;
        showOptions();
    }

    @Override
    public void showFileChooserCallBack(ValueCallback<Uri[]> filePathCallback) {
        mUploadMsg5Plus = filePathCallback;
        showOptions();
    }

    /**
     * Offers picking or capturing an image: option 0 picks, and any other option captures.
     * mSourceIntent is kept for onActivityResult to resolve the path, and dismissing the dialog
     * answers the pending callback with null.
     */
    public void showOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnCancelListener(new ReOnCancelListener());
        builder.setTitle(R.string.options);
        builder.setItems(R.array.options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    mSourceIntent = ImageUtil.choosePicture();
                    startActivityForResult(mSourceIntent, REQUEST_CODE_PICK_IMAGE);
                } else {
                    mSourceIntent = ImageUtil.takeBigPicture();
                    startActivityForResult(mSourceIntent, REQUEST_CODE_IMAGE_CAPTURE);
                }
            }
        });
        builder.show();
    }

    /**
     * Answers whichever chooser callback is pending with null and clears it. It does nothing when
     * neither is pending, which lets onActivityResult call it every time with a null dialog.
     */
    private class ReOnCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (mUploadMsg != null) {
                mUploadMsg.onReceiveValue(null);
                mUploadMsg = null;
            }
            if (mUploadMsg5Plus != null) {
                mUploadMsg5Plus.onReceiveValue(null);
                mUploadMsg5Plus = null;
            }
        }
    }

    /**
     * Makes sure the ImageUtil image directory exists at startup; a failed mkdirs is only logged,
     * and startup continues.
     */
    private void fixDirPath() {
        String path = ImageUtil.getDirPath();
        File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e("fixDirPath", "mkdirs fail");
            }
        }
    }

}
