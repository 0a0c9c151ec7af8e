/*
 * Fetches point-of-interest metadata and data files from a REST server through Spring's
 * RestTemplate, sending the shared Basic auth header with each request. Lookups for categories,
 * descriptions and file counts go through getData, which runs the GET on a pool thread and blocks
 * the caller for at most CONNECT_TIMEOUT milliseconds. File downloads are handed to
 * FileDataAsyncTask, and the call returns at once. getDescriptions must run before
 * getFileData(String), because it sets descUrl and dataUrl; until then dataUrl is null and descUrl
 * points at the product path.
 */
package com.sytalin.mypoi.service.rest;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.data.model.Category;
import com.sytalin.mypoi.data.model.CountInfo;
import com.sytalin.mypoi.data.model.Description;
import com.sytalin.mypoi.exceptions.ServerException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

//This class implement dowload data from server
public class RestClient {

    //max connection wait time
    public static final int CONNECT_TIMEOUT = 5000;
    /**
     * Path segment appended to serverUrl to list categories.
     */
    public static final String CATEGORIES = "categories";
    /**
     * Asset file name of the PEM certificate that handleSSLHandshake compares against server
     * chains.
     */
    public static final String POI_SERVER_CERTIFCATE_PEM = "poi_server_certifcate.pem";

    private static final RestClient instance = new RestClient();
    Environment en;
    private String serverUrl = null;
    private String descUrl = null;
    private String categoriesUrl = null;
    private String product = null;
    private String dataUrl = null;
    /**
     * Set to true while a request is being started and reset in each finally block.
     */
    private boolean inCall = false;
    private Authenticator authenticator;
    /**
     * Loaded from assets on first use in handleSSLHandshake and then kept for later calls.
     */
    private X509Certificate myCertificate;

    /**
     * Normalizes the base URL so that exactly one slash separates it from the API path. Example:
     * base "srv" with api "v1" gives serverUrl "srv/v1/", descUrl "srv/v1/" plus the product, and
     * categoriesUrl "srv/v1/categories".
     */
    private RestClient() {
        serverUrl = PoiApplication.getPoiContext().getResources().getString(R.string.maps_server_url);
        String api = PoiApplication.getPoiContext().getResources().getString(R.string.api_path);
        if (!serverUrl.endsWith("/"))
            serverUrl += "/";
        serverUrl = serverUrl + api + "/";
        product = PoiApplication.getPoiContext().getResources().getString(R.string.product);
        descUrl = serverUrl + product;
        categoriesUrl = serverUrl + CATEGORIES;
        authenticator = Authenticator.getInstance();
    }

    public static RestClient getInstance() {
        return instance;
    }

    /**
     * execute() returns as soon as the task is queued, so the lock and the inCall flag cover only
     * the launch, not the download.
     */
    public synchronized void getFileData(Description... descriptions) {

        RestTemplate restTemplate;
        try {
            inCall = true;
            restTemplate = createRestTemplate();
            // The files are fetched from the category they were listed in, which need not be the one
            // getDescriptions asked for last.
            new FileDataAsyncTask(serverUrl + descriptions[0].getCategory() + "/indexed_data?sku={sku}", restTemplate, descriptions).execute();

        } catch (Exception ex) {
            throw new ServerException("Cannot connect to the data server", ex);
        } finally {
            inCall = false;
        }
    }

    /**
     * Asks the server how many files the SKU has, then downloads them through dataUrl, which
     * getDescriptions must already have set.
     */
    public synchronized void getFileData(String sku) {

        RestTemplate restTemplate;
        String countUrl = descUrl + "/count?sku=" + sku;
        try {
            // This blocks for up to CONNECT_TIMEOUT. A server error makes getData return null, so
            // data.getFiles() throws and the ServerException below is raised.
            CountInfo data = getData(CountInfo.class, countUrl);
            // Only sku and numOfFiles are filled in; FileDataAsyncTask uses numOfFiles to size the
            // progress bar and sku to fill the {sku} placeholder.
            Description desc = new Description();
            desc.setSku(sku);
            desc.setNumOfFiles(data.getFiles());

            inCall = true;
            restTemplate = createRestTemplate();
            new FileDataAsyncTask(dataUrl, restTemplate, desc).execute();

        } catch (Exception ex) {
            throw new ServerException("Cannot connect to the data server", ex);
        } finally {
            inCall = false;
        }
    }

    /**
     * Despite the parameter name, the value is appended straight to serverUrl as a path. Both
     * descUrl and dataUrl are replaced, which redirects later count and data requests made by
     * getFileData(String).
     */
    public Description[] getDescriptions(String sku) throws InterruptedException, ExecutionException, TimeoutException {
        descUrl = serverUrl + sku;
        dataUrl = descUrl + "/indexed_data?sku={sku}";
        return getData(Description[].class, descUrl);
    }

    public Category[] getCategories() throws InterruptedException, ExecutionException, TimeoutException {
        return getData(Category[].class, categoriesUrl);
    }

    /**
     * Runs one authenticated GET and converts the body to clazz. Server and conversion errors
     * inside the task produce null rather than an exception, while a wait longer than
     * CONNECT_TIMEOUT surfaces as TimeoutException.
     */
    protected <T> T getData(Class<T> clazz, String url) throws InterruptedException, ExecutionException, TimeoutException {
        T data;
        RestTemplate restTemplate = createRestTemplate();

        try {
            inCall = true;
            // THREAD_POOL_EXECUTOR is used because tasks started with execute() share one serial
            // executor, so this lookup would otherwise wait behind a running FileDataAsyncTask.
            data = new AsyncTask<Void, Void, T>() {
                @Override
                protected T doInBackground(Void... params) {
                    HttpEntity<String> requestEntity = new HttpEntity<>(authenticator.getHeaders());
                    try {
                        ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, clazz);
                        return responseEntity.getBody();
                    } catch (Exception exc) {
                        Log.e("MyPoi", "Cannot connect to the rest server", exc);
                        return null;
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Exception exc) {
            Log.e("MyPoi", "Cannot connect to the rest server", exc);
            // Java's precise rethrow lets this compile, because the try block can only throw the
            // three declared checked exceptions or unchecked ones.
            throw exc;
        } finally {
            inCall = false;
        }
        return data;
    }

    /**
     * A new template is built for each call. The Jackson converter maps JSON bodies to the model
     * classes, and the byte-array converter handles raw bodies. No request timeouts are set here.
     */
    private RestTemplate createRestTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
        return restTemplate;
    }

    /**
     * Sets the connect timeout to CONNECT_TIMEOUT and the read timeout to the given value, in
     * milliseconds, for the two known factory types. Any other factory is left unchanged.
     */
    private void setTimeouts(RestTemplate restTemplate, int timeout) {
        ClientHttpRequestFactory factory = restTemplate.getRequestFactory();
        if (factory instanceof SimpleClientHttpRequestFactory) {
            Log.d("HTTP", "HttpUrlConnection is used");
            ((SimpleClientHttpRequestFactory) factory).setConnectTimeout(CONNECT_TIMEOUT);
            ((SimpleClientHttpRequestFactory) factory).setReadTimeout(timeout);
        } else if (factory instanceof HttpComponentsClientHttpRequestFactory) {
            Log.d("HTTP", "HttpClient is used");
            ((HttpComponentsClientHttpRequestFactory) factory).setReadTimeout(timeout);
            ((HttpComponentsClientHttpRequestFactory) factory).setConnectTimeout(CONNECT_TIMEOUT);
        }
    }

    /**
     * Installs a process-wide SSL socket factory and host name verifier for HttpsURLConnection,
     * affecting every HTTPS connection made that way. Any exception while loading the certificate
     * or building the context is swallowed.
     */
    private void handleSSLHandshake() {
        try {
            //load certificate to verify the address
            if (myCertificate == null) {
                myCertificate = getCertFromFile(RestClient.POI_SERVER_CERTIFCATE_PEM);
            }
            // Create a trust manager that looks for the expected certificate in the chain
            TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        // Reports the pinned certificate as the only accepted issuer.
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[]{
                                    myCertificate
                            };
                        }

                        public void checkClientTrusted(X509Certificate[] certs, String authType) {
                            checkForNullOrEmptyCerts(certs, authType);
                        }

                        // The chain is accepted as soon as any certificate equals the pinned one.
                        // Without a match, the check throws only if the chain held at least one
                        // certificate whose getBasicConstraints is -1, meaning it is not a CA
                        // certificate.
                        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            checkForNullOrEmptyCerts(certs, authType);
                            boolean nonCaFound = false;
                            for (X509Certificate cert : certs) {
                                //TODO better checking, e.g. any certificate
                                if (cert.equals(myCertificate)) {
                                    return;
                                }
                                //a non-CA certificate is in the chain, so the expected one should have been found
                                if (cert.getBasicConstraints() == -1) {
                                    nonCaFound = true;
                                }
                            }
                            if (nonCaFound)
                                throw new CertificateException("No expected certificate");
                        }

                        // Throws IllegalArgumentException, not CertificateException, for an empty
                        // chain or an empty auth type.
                        private void checkForNullOrEmptyCerts(X509Certificate[] certs, String authType) {
                            if (certs == null || certs.length == 0 || authType == null || authType.isEmpty()) {
                                throw new IllegalArgumentException(
                                        "Null or zero-length chain is passed in for the chain parameter or "
                                                + "null or zero-length string is passed in for the authType parameter");
                            }
                        }
                    }
            };

            // Passing null as the key managers means no client certificate is presented.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            // Create host name verifier accepting hosts contained in the server URL
            HostnameVerifier allHostsValid = (hostname, session) -> serverUrl.contains(hostname);
            // Install the host verifier
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
        } catch (Exception ex) {
            //TODO it should be reported, but unlikely to happen
        }
    }

    /**
     * Parses one X.509 certificate from the named file in the app's assets. A file that cannot be
     * opened is reported as a CertificateException.
     */
    private X509Certificate getCertFromFile(String fileName) throws CertificateException {
        AssetManager assetManager = PoiApplication.getPoiContext().getResources().getAssets();
        InputStream fin = null;
        try {
            fin = assetManager.open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            throw new CertificateException("Cannod load the expected certificate!");
        }
        BufferedInputStream bis = new BufferedInputStream(fin);
        CertificateFactory cf = CertificateFactory.getInstance("X509");

        X509Certificate cert =
                (X509Certificate) cf.generateCertificate(bis);

        cert.getSerialNumber();
        return cert;
    }
}
