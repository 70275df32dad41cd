/*
 * Handles the broadcast sent by the accept-contract notification action: it removes the
 * originating notification, then sends an authenticated PUT to the URL carried in the intent
 * through the shared Volley queue. A successful response is ignored. On failure it posts a new
 * notification showing the server's "message" text or a generic error. The request headers come
 * from intent extras plus a request-time timestamp and an MD5 hex digest of the URL path followed
 * by that timestamp.
 */
package at.belnetia.pwawrapper;

import app.Drawables;
import app.RequestQueues;
import app.Strings;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActionReceiver extends BroadcastReceiver {

    /**
     * Always notifies with id 0, so each new error notification replaces the previous one with
     * that id; the channel is set only on Android 8.0 and later, where channels exist.
     */
    private void showNotification(Context context, String channelId, String title, String message) {

        Notification.Builder mBuilder =
                new Notification.Builder(context)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSmallIcon(Drawables.notificationIcon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId(channelId);
        }

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(0, mBuilder.build());

    }


    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset, or an empty string if MD5 is unavailable.
     */
    private String md5Hex(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking turns a negative byte such as -1 into 255 ("ff") instead of a
                // sign-extended "ffffffff"; the loop pads single digits, so 10 becomes "a" and
                // then "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException ignored) {
        }
        return "";
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals("com.simcompanies.ACCEPT_CONTRACT")) {
            final String channelId = intent.getExtras().getString("channelId");
            String acceptUrl = intent.getExtras().getString("acceptUrl");
            final String playerVerification = intent.getExtras().getString("playerVerification");
            final int companyId = intent.getExtras().getInt("companyId");
            int notificationId = intent.getExtras().getInt("notificationId");

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is cancelled before the request is queued, so it disappears
            // whatever the outcome.
            notificationManager.cancel(notificationId);

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, acceptUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // networkResponse is null when no HTTP response arrived, as on a timeout or
                    // with no connection; an unparsable body or one lacking "message" also falls
                    // back to the generic error.
                    if (error.networkResponse != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                            showNotification(context, channelId, context.getString(Strings.appName), jsonObject.getString("message"));
                        } catch (JSONException e) {
                            showNotification(context, channelId, context.getString(Strings.appName), context.getString(Strings.genericError));
                        }
                    } else {
                        showNotification(context, channelId, context.getString(Strings.appName), context.getString(Strings.genericError));
                    }
                }
            }) {
                @Override
                public Map getHeaders() throws AuthFailureError {
                    HashMap headers = new HashMap(super.getHeaders());
                    headers.put("Authorization", playerVerification);
                    headers.put("X-Company-Id", "" + companyId);
                    long ts = new Date().getTime();
                    // If the URL cannot be parsed, X-Ts and X-Prot are both left out but the other
                    // headers are still sent.
                    try {
                        URL myURL = new URL(getUrl());
                        headers.put("X-Ts", "" + ts);
                        // The path excludes host and query; for path "/a" and ts 1234 the digest
                        // covers "/a1234".
                        headers.put("X-Prot", md5Hex(myURL.getPath() + ts));
                    } catch (MalformedURLException e) {
                        // never mind
                    }
                    return headers;
                }
            };
            // The request runs asynchronously on the shared queue, after onReceive returns.
            RequestQueues.getQueue(context).add(request);
        }
    }
}
