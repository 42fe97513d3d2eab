/*
 * Performs one form-encoded HTTP POST off the calling thread and hands the parsed JSON reply to a
 * MeisHandler as a Message tagged with what. Callers construct it with the handler, tag, URL and
 * parameters, then call start. For a non-empty URL, run sends exactly one message. Its obj is the
 * reply JSON, null for a non-200 status or an empty body, or a status -1 object after any
 * exception.
 */
package com.cylafen.yixianyinyuan.website;

import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class MeisThread extends Thread {

    private String data;
    private MeisHandler handler;
    private int what;
    private String url;

    private HashMap<String, String> params;

    public MeisThread(MeisHandler handler, int what, String url) {
        // This form posts an empty body.
        this.initialize(handler, what, url, new HashMap<String, String>());
    }

    public MeisThread(MeisHandler handler, int what, String url, HashMap<String, String> params) {
        this.initialize(handler, what, url, params);
    }

    public void initialize(MeisHandler handler, int what, String url, HashMap<String, String> params) {
        this.handler = handler;
        this.what = what;
        this.url = url;
        this.params = params;
    }

    @Override
    public void run() {
        // An empty URL sends nothing, so the handler never gets a callback.
        if (!this.url.equals("")) {
            Message message = new Message();
            message.what = this.what;
            try {
                // url的合法性交给调用这去验证
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(this.url).openConnection();
                httpURLConnection.setRequestMethod("POST");
                // Connect and read are each limited to 5 seconds; going over either limit throws
                // and takes the catch path.
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setReadTimeout(5000);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setUseCaches(false);
                String postData = "";
                for (Map.Entry<String, String> entry : this.params.entrySet()) {
                    // Keys and values are UTF-8 URL-encoded and joined with '&' in HashMap
                    // iteration order. For example, {pay_money=1.5, p_title=a b} can give
                    // pay_money=1.5&p_title=a+b.
                    postData += (postData.equals("") ? "" : "&") +
                            URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                }
                Log.i("MeisThread", this.url + "?" + postData);
                httpURLConnection.getOutputStream().write(postData.getBytes());

                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The \A delimiter matches only at the start of input, so next returns the
                    // whole body as one token.
                    Scanner s = new Scanner(new BufferedInputStream(httpURLConnection.getInputStream())).useDelimiter("\\A");
                    String result = "";
                    while (s.hasNext()) {
                        result += (result.equals("") ? "" : " ") + s.next();
                    }
                    if (!result.equals("")) {
                        // Turns JSON nulls that are followed by another key into empty strings, so
                        // those fields read as ""; a null in the last field stays null.
                        result = result.replace("\":null,\"", "\":\"\",\"");
                        Log.i("MeisThread", result);
                        message.obj = new JSONObject(result);
                    }
                    httpURLConnection.disconnect();
                }
            } catch (Exception e) {
                // Connection errors, timeouts and unparsable JSON all end here. Any obj set
                // earlier is replaced by a status -1 object with a timeout message, which the base
                // handleMessage treats as an error to show.
                Log.e("MeisThread.run", String.valueOf(e.getMessage()));
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("status", "-1");
                    jsonObject.put("info", "请求超时");
                    message.obj = jsonObject;
                } catch (JSONException e2) {
                    Log.e("MeisThread.run.catch", e2.getMessage());
                }
            }
            // Sent from this background thread; the message is delivered on the handler's own
            // thread.
            this.handler.sendMessage(message);
        }
    }

}
