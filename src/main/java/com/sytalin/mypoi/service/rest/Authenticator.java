/*
 * Builds one shared HTTP Basic authorization header from the username and password resource
 * strings and hands it out through a single instance created when the class loads. The header is
 * computed once, so each caller of getHeaders receives the same headers object.
 */
package com.sytalin.mypoi.service.rest;

import android.util.Base64;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;

import java.nio.charset.Charset;

import org.springframework.http.HttpHeaders;

//This class provides authentication information
public class Authenticator {

    private static Authenticator instance = new Authenticator();

    private Boolean securityEnabled = new Boolean(PoiApplication.getResourceString(R.string.security_enabled));
    private String username = PoiApplication.getResourceString(R.string.basic_username);
    private String password = PoiApplication.getResourceString(R.string.basic_password);
    private HttpHeaders headers = new HttpHeaders() {
        private static final long serialVersionUID = -6696260469331128853L;

        {
            // This runs after username and password are set because field initializers run in
            // declaration order. The credentials become "username:password" in US-ASCII, and
            // NO_WRAP keeps line breaks out of the Base64 text placed in the header value.
            byte[] encoded = Base64.encode((username + ":" + password).getBytes(Charset.forName("US-ASCII")), Base64.NO_WRAP);
            set("Authorization", "Basic " + new String(encoded));
        }};

    private Authenticator() {
    }

    public static Authenticator getInstance() {
        return instance;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }
}
