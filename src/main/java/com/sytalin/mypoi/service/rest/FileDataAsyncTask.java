/*
 * Downloads the indexed data files for one or more product descriptions in the background,
 * importing each page as it arrives and moving the map screen's progress bar. onPreExecute marks
 * the app as downloading, saves the distance label's text and sizes the bar to the descriptions'
 * total file count. doInBackground pages through each SKU with downloadSku. onPostExecute hides
 * the bar, restores the label and reports success or failure. The URL it receives carries a {sku}
 * placeholder that RestTemplate fills in on every request.
 */
package com.sytalin.mypoi.service.rest;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.data.model.Description;
import com.sytalin.mypoi.data.model.ServerFileData;
import com.sytalin.mypoi.service.Dialogs;
import com.sytalin.mypoi.service.LoadDataUtil;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

//asynchronous download of data
public class FileDataAsyncTask extends AsyncTask<Void, Void, Integer> {

    private final RestTemplate restTemplate;
    private final Description[] descArray;
    private String dataUrl;
    private Authenticator authenticator = Authenticator.getInstance();
    private ProgressBar progressBar = PoiApplication.getMapsActivity().getProgressBar();
    /**
     * Holds the distance label's text from before the download so that onPostExecute can put it
     * back.
     */
    private CharSequence oldStatusText;

    /**
     * Package-private, so tasks are created inside this package. An empty descArray downloads
     * nothing and ends in the failure branch of onPostExecute.
     */
    FileDataAsyncTask(String dataUrl, RestTemplate restTemplate, Description... descArray) {
        this.restTemplate = restTemplate;
        this.descArray = descArray;
        this.dataUrl = dataUrl;
    }

    @Override
    protected void onPreExecute() {
        PoiApplication.showMessage(PoiApplication.getResourceString(R.string.download_started));
        PoiApplication.setInDownload(true);
        oldStatusText = ((TextView) PoiApplication.getMapsActivity().findViewById(R.id.distance)).getText();
        int max = 0;
        // Example: descriptions with 3 and 4 files give a maximum of 7, and each imported page
        // advances the bar by one.
        for (Description desc : this.descArray) {
            max += desc.getNumOfFiles();
        }
        progressBar.setMax(max);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(Integer successful) {
        progressBar.setVisibility(View.GONE);
        PoiApplication.setInDownload(false);
        TextView text = (TextView) PoiApplication.getMapsActivity().findViewById(R.id.distance);
        text.setBackgroundColor(PoiApplication.getPoiContext().getResources().getColor(android.R.color.transparent));
        text.setText(oldStatusText);

        // Any count above zero means at least one page was imported, which is enough to reload the
        // saved content even if other SKUs failed.
        if (successful > 0) {
            PoiApplication.showMessage(PoiApplication.getResourceString(R.string.download_completed));
            PoiApplication.getMapsActivity().reloadSavedContent(null);
        } else {
            Dialogs.showMessageDialog(PoiApplication.getMapsActivity(), PoiApplication.getResourceString(R.string.cannot_connect));
            PoiApplication.showMessage(PoiApplication.getResourceString(R.string.cannot_connect));
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // One request entity carrying the shared Basic auth header is reused for every page of
        // every SKU.
        HttpEntity<String> requestEntity = new HttpEntity<>(authenticator.getHeaders());

        int requestNum = 0;
        //if more description, then download files for each of them
        for (Description desc : descArray) {
            // downloadSku returns the count it was passed, increased by one for each page it
            // imported.
            requestNum += downloadSku(requestEntity, desc.getSku(), requestNum);
        }

        return requestNum;
    }

    private int downloadSku(HttpEntity<String> requestEntity, String sku, int requestNum) {
        //URL contains {sku} parameter, it should be replaced by real sku value
        String url = dataUrl;
        boolean continueLoop;
        // Each pass fetches one page. The loop ends after a page without a next index, after a
        // non-OK status, or after an exception thrown before continueLoop is set.
        do {
            continueLoop = false;
            try {
                ResponseEntity<ServerFileData> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, ServerFileData.class, sku);
                if (responseEntity.getStatusCode() == HttpStatus.OK) {
                    ServerFileData result = responseEntity.getBody();
                    continueLoop = result.getIndex() != null;
                    // Later pages keep the {sku} placeholder and add the server's index. For
                    // example, index 5 gives dataUrl followed by "&index=5". When the index is
                    // null this URL is still built but never fetched.
                    url = dataUrl + "&index=" + result.getIndex();
                    // If the import throws, continueLoop is already true, so the next pass goes on
                    // to the following index rather than retrying this page.
                    LoadDataUtil.getInstance().importContent(result);
                    requestNum++;
                    progressBar.setProgress(progressBar.getProgress() + 1);
                } else {
                    PoiApplication.showMessage(R.string.error_download, sku);
                    Log.e("MyPoi", "get server data: status is " + responseEntity.getStatusCode());
                }
            } catch (Exception ex) {
                // Failures are only logged, and the affected page is simply not counted.
                Log.e("MyPoi", ex.getMessage(), ex);
            }
        } while (continueLoop);

        return requestNum;
    }
}
