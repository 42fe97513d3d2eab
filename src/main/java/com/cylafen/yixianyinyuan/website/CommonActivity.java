/*
 * Base activity that checks server replies delivered as Message objects. A JSON reply with a
 * non-zero "status" is shown to the user as a short toast of its trimmed "info" text, or as a
 * generic error text when "info" is absent. Subclasses override handleMessage, call this version
 * first, then act on msg.what.
 */
package com.cylafen.yixianyinyuan.website;

import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonActivity extends AppCompatActivity {

    /**
     * Static, so the last status read is shared by all instances of every subclass and outlives
     * activity recreation; it is only written here, never reset.
     */
    protected static int handleMessageStatus = 0;

    protected void handleMessage(Message msg) {
        JSONObject rs = null;
        if (msg.obj instanceof JSONObject) {
            rs = (JSONObject) msg.obj;
        }
        if (rs != null && rs.has("status")) {
            try {
                handleMessageStatus = rs.getInt("status");
                if (handleMessageStatus != 0) {
                    if (rs.has("info")) {
                        Toast.makeText(this, rs.getString("info").trim(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "未知错误", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                // A status that cannot be read as an int ends up here, and then no toast is shown.
                Log.e("handleMessageError", e.getMessage());
            }
        }
    }
}
