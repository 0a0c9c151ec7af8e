/*
 * Looks up a description by the name passed in the fragment arguments, puts its name in the host's
 * collapsing toolbar, and renders its fields as an HTML list in a WebView. onCreate must run
 * before onCreateView, because onCreateView reads the mItem that onCreate resolves. When the name
 * has no match, the failure is sent to crash reporting and mItem stays null, so the inflated
 * layout is returned with nothing loaded into its WebView.
 */
package com.sytalin.mypoi.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ToggleButton;

import com.sytalin.mypoi.R;
import com.sytalin.mypoi.data.model.Description;
import com.sytalin.mypoi.data.model.DescriptionContent;
import com.google.firebase.crash.FirebaseCrash;

import org.springframework.util.StringUtils;

/**
 * A fragment representing a single Datafile detail screen.
 * This fragment is either contained in a {@link DatafileListActivity}
 * in two-pane mode (on tablets) or a {@link DatafileDetailActivity}
 * on handsets.
 */
public class DatafileDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * The description this fragment is presenting.
     */
    private Description mItem;

    private ToggleButton button;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DatafileDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is dereferenced directly, so the fragment must be given an arguments
        // Bundle before it is attached, as DatafileListActivity does in two-pane mode.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            // Load the description specified by the fragment
            // arguments.
            mItem = DescriptionContent.getByName(getArguments().getString(ARG_ITEM_ID));

            // The argument holds the item's name rather than an index, since DatafileListActivity
            // puts holder.mItem.getName() under ARG_ITEM_ID in both modes.
            if(mItem != null) {

                Activity activity = this.getActivity();
                // findViewById returns null when the host layout has no toolbar_layout view, so
                // the title is only set in hosts that have one.
                CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout);
                if (appBarLayout != null) {
                    appBarLayout.setTitle(mItem.getName());
                }
            } else {
                FirebaseCrash.report(new Exception("No collection with name: " + getArguments().getString(ARG_ITEM_ID)));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent means layout params on the XML root are not resolved
        // against the container.
        View rootView = inflater.inflate(R.layout.datafile_detail, null);

        // Show the description as HTML in a WebView.
        if (mItem != null) {
            String description = descriptionToString();
            WebView wv = (WebView) rootView.findViewById(R.id.datafile_detail_view);
            WebSettings webSettings = wv.getSettings();
            webSettings.setDomStorageEnabled(true);
            // The charset is declared both here and in the MIME type passed to loadData, so
            // non-ASCII text in the description is decoded as UTF-8.
            webSettings.setDefaultTextEncodingName("utf-8");
            wv.loadData(description, "text/html; charset=utf-8", "utf-8");
        }

        return rootView;
    }

    /**
     * Produces a <ul> with one labelled <li> each for description, category, state, point count
     * and price, an optional source link item, then an optional screenshot image after the list.
     * getNumOfPoints() must be non-null, because toString() is called on it directly.
     */
    private String descriptionToString(){
        StringBuilder builder = new StringBuilder();
        builder.append("<ul>");
        final Resources res = getResources();
        append(res, builder, R.string.description, mItem.getDescription());
        append(res, builder, R.string.category, mItem.getCategory());
        append(res, builder, R.string.state, mItem.getState());
        append(res, builder, R.string.numOfPoints, mItem.getNumOfPoints().toString());

        append(res, builder, R.string.price, Double.toString(mItem.getPrice()));
        // hasText is true only for a non-null string with at least one non-whitespace character,
        // so a null or blank source leaves out the link item entirely.
        if(StringUtils.hasText(mItem.getSource())){
            builder.append("<li><a href=\"");
            builder.append(mItem.getSource());
            builder.append("\">");
            builder.append(res.getString(R.string.source));
            builder.append("</a></li>");

        }
        builder.append("</ul>");
        // Same rule for the screenshot: it is added only when present, as an image after the list
        // at a fixed height of 450.
        if(StringUtils.hasText(mItem.getScreenShot())){
            builder.append("<img height='450' align='middle' src=\"");
            builder.append(mItem.getScreenShot());
            builder.append("\"/>");
        }
        return builder.toString();
    }

    /**
     * Writes one item of the form <li><b>Label: </b>value</li>; for example, a "Category" label
     * with the value "Parks" gives <li><b>Category: </b>Parks</li>. A null value is appended as
     * the text "null". It returns the same builder, which the callers ignore.
     */
    private StringBuilder append(Resources res, StringBuilder builder, int key, String value){
        builder.append("<li>");
        builder.append("<b>");
        builder.append(res.getString(key));
        builder.append(": ");
        builder.append("</b>");
        builder.append(value);
        builder.append("</li>");
        return builder;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

}
