/*
 * Reacts to instance ID token refreshes by requesting the current token. It also holds a helper
 * that posts a token as the form field token to a fixed endpoint, reads the response code, and
 * prints stack traces on URL or I/O failure.
 */
package com.sytalin.mypoi.service.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class InstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        FirebaseInstanceId.getInstance().getToken();
    }

    private void sendToServer(String token) {
        URL url;
        try {
            url = new URL("https://api.tokenstore.example/store");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            try (DataOutputStream os = new DataOutputStream(conn.getOutputStream())) {
                os.writeBytes("token=" + token);
                conn.connect();
                // Reading the response code makes the connection send the request and wait for the
                // reply; the code itself is discarded.
                conn.getResponseCode();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
