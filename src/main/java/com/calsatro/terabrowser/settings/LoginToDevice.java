package com.calsatro.terabrowser.settings;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calsatro.terabrowser.CalsatroDevice;

/**
 * LoginToDevice
 * <p/>
 * Class to log into Calsatro device by using a Volley request inside a 20 second time-out
 */
public class LoginToDevice {

    /**
     * A simple listener to pass login status
     */
    public static interface LoginListener {

        /**
         * Called when login is successful
         *
         * @param device   Device we logged to
         * @param response JSON response from device
         */
        void loginSuccesfull(CalsatroDevice device, String response);

        /**
         * Called when login fails with wrong password response
         *
         * @param device   Device we tried logging to
         */
        void loginFailedWithWrongPassword(CalsatroDevice device);

        /**
         * Called when login generally fails
         *
         * @param error Error message or device response
         */
        void loginFailed(String error);
    }

    private static RequestQueue requestQueue = null;


    /**
     * Start trying to log to a device
     *
     * @param listener Listener that will receive results
     * @param device   Device we are logging into
     * @param password Password that cen be null (default "admin")
     */
    public static void startLogin(final LoginListener listener, final CalsatroDevice device, String password) {
        if (device == null) {
            Log.e("LoginToDevice", "Device can't be null");
            listener.loginFailed("Device can't be null");
            return;
        } else if (listener == null) {
            Log.e("LoginToDevice", "Listener cannot be null");
            return;
        }

        if (password == null) { //fall back to default password
            password = "admin";
        }

        String passwordURL = "http://" + device.getIP() + "/cgi-bin/json.cgi?user=admin&passwd=" + Uri.encode(password) + "&command=login";

        stopLoginRequest(); // a login still pending is cancelled, so its callback cannot end this one
        requestQueue = Volley.newRequestQueue((Context) listener);
        StringRequest loginRequest = new StringRequest(Request.Method.GET, passwordURL,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (response.contains("Session")) {
                            //trim json tags so we can read only session id, set it and notify
                            String session = response.replace("}", "").replace("\"", "").replace("{", "");
                            session = session.substring(8);

                            device.setSession(session);
                            SettingsManager.setSelectedDevice(device);
                            listener.loginSuccesfull(device, response);
                        } else if (response.contains("Invalid password")) {
                            listener.loginFailedWithWrongPassword(device);
                        } else {
                            listener.loginFailed(response);
                        }
                        stopLoginRequest();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { // else we listen for other errors
                listener.loginFailed(error.getLocalizedMessage());
                stopLoginRequest();
            }
        }
        );
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1));
        // Adding request to request queue
        requestQueue.add(loginRequest);
    }

    /**
     * Check if Volley request is currently logging you to device
     *
     * @return true when device trying to log in
     */
    public static boolean isLoging() {
        return requestQueue != null;
    }

    /**
     * Cancels Volley request immediately
     */
    public static void stopLoginRequest() {
        if (requestQueue != null) {
            // Stopping the queue alone still delivers a response already on its way.
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
            requestQueue = null;
        }
    }
}
