/*
 * Fetches categories through the REST client, shows the descriptions of the current category in a
 * recycler list with a category spinner above it, and returns the descriptions the user ticked to
 * the calling activity. Descriptions are fetched once per category and cached in descMap, so
 * switching back to a category reuses the earlier result. Any failure to load closes the activity
 * with RESULT_ERROR. Tapping a row opens the detail either in a side pane or in
 * DatafileDetailActivity. categoryId is static, so the last chosen category carries over to later
 * instances of this activity in the same process.
 */
package com.sytalin.mypoi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.data.model.Category;
import com.sytalin.mypoi.data.model.Description;
import com.sytalin.mypoi.data.model.DescriptionContent;
import com.sytalin.mypoi.fileexplorer.FileData;
import com.sytalin.mypoi.service.rest.RestClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An activity representing a list of Datafiles. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link DatafileDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 */
public class DatafileListActivity extends BasicSelectableListActivity<Description>  {

    private List<String> selected = new ArrayList<>();
    /**
     * Starts as an empty array rather than null until the fetch in onCreate replaces it.
     */
    private Category[] categories = new Category[0];
    /**
     * Static, so it survives across instances. On first use it defaults to the product string
     * resource, and to the first fetched category's id if that string is empty.
     */
    private static String categoryId;

    private Spinner categorySpinner;
    /**
     * Maps a category file id to its descriptions. A failed fetch stores null, and get() treats
     * null as absent, so that category is fetched again on its next lookup.
     */
    private Map<String, Description[]> descMap = new HashMap<>();
    private BasicSelectableListActivity<Description>.SimpleItemRecyclerViewAdapter recyclerViewAdapter;
    private CategoryViewAdapter viewAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selected.clear();

        try {
            categories = RestClient.getInstance().getCategories();

            if (categoryId == null) {
                categoryId = getResources().getString(R.string.product);
            }

            if (categoryId.isEmpty()) {
                // Throws if no categories were fetched; the catch below then closes the activity
                // with RESULT_ERROR.
                categoryId = categories[0].getFileId();
            }

            // The adapter must exist before the spinner is set up, because the spinner's selection
            // listener calls updateDescriptions, which uses recyclerViewAdapter.
            setupRecyclerView();
            showSpinner();

        } catch (Exception ex) {
            // RESULT_ERROR is the result code this activity uses for any load failure.
            finishWithResult(new Intent(), PoiApplication.RESULT_ERROR);
        }
    }

    @Override
    protected void addButton() {
        final Button selectButton = (Button) findViewById(R.id.downButton);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processDownload();
            }
        });
    }

    /**
     * Gathers every ticked item from the base class's mValues into a set, wraps it in FileData
     * under the "selected" extra, and returns RESULT_OK. If nothing is ticked, an empty set is
     * still returned with RESULT_OK.
     */
    private void processDownload() {

        Set<Description> set = new HashSet<>();
        for(Description d: mValues){
            if(d.isSelected()){
                set.add(d);
            }
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("selected", new FileData(set));
        finishWithResult(returnIntent, Activity.RESULT_OK);
    }

    /**
     * setResult is called before finish so the caller receives this code and intent.
     */
    private void finishWithResult(Intent returnIntent, int resultCode){
        setResult(resultCode, returnIntent);
        finish();
    }

    @Override
    protected void setupRecyclerView() {

        if (categoryId != null) {
            // Each call creates a fresh adapter, which replaces any earlier one on the recycler
            // view.
            recyclerViewAdapter = new SimpleItemRecyclerViewAdapter();
            recyclerView.setAdapter(recyclerViewAdapter);

            updateDescriptions();
        }
    }

    private void updateDescriptions() {
        if (categoryId != null) {

            Description[] descriptions = getDescriptions();
            if(descriptions != null) {
                recyclerViewAdapter.updateItems(descriptions);
            } else {
                // A null result means loading failed, and the activity closes with RESULT_ERROR.
                finishWithResult(new Intent(), PoiApplication.RESULT_ERROR);
            }
        }
    }

    /**
     * On a cache miss it calls the REST client. If that throws, the activity is told to finish,
     * and null is then cached and returned, which updateDescriptions treats as a failure.
     */
    private Description[] getDescriptions() {
        Description[] descriptions = descMap.get(categoryId);

        if (descriptions == null) {
            try {
                descriptions = RestClient.getInstance().getDescriptions(categoryId);
            } catch (Exception ex) {
                finishWithResult(new Intent(), PoiApplication.RESULT_ERROR);

            }
            descMap.put(categoryId, descriptions);
        }
        return descriptions;
    }

    @Override
    protected void addtems(Description[] descriptions) {
        // DescriptionContent is also where the detail fragment looks items up by name.
        DescriptionContent.addItems(descriptions);
    }

    @Override
    protected View.OnClickListener createOnClickListener(final SimpleItemRecyclerViewAdapter.ViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches pass the item's name, which the detail fragment resolves through
                // DescriptionContent.getByName.
                if (mTwoPane) {
                    Bundle arguments = new Bundle();
                    arguments.putString(DatafileDetailFragment.ARG_ITEM_ID, holder.mItem.getName());
                    DatafileDetailFragment fragment = new DatafileDetailFragment();
                    fragment.setArguments(arguments);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.datafile_detail_container, fragment)
                            .commit();
                } else {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, DatafileDetailActivity.class);
                    intent.putExtra(DatafileDetailFragment.ARG_ITEM_ID, holder.mItem.getName());

                    context.startActivity(intent);
                }
            }
        };
    }

    protected void showSpinner() {
        viewAdapter = new CategoryViewAdapter(DatafileListActivity.this, R.layout.category_row, categories);
        viewAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        categorySpinner = (Spinner) findViewById(R.id.categoriesSpinner);
        categorySpinner.setClickable(true);
        categorySpinner.setAdapter(viewAdapter);
        // Preselects the current category. findPosition falls back to index 0 when the id is not
        // found.
        int position = findPosition(categories, categoryId);
        categorySpinner.setSelection(position);

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a category replaces the static categoryId and reloads the list, from
                // descMap if that category is cached or from the REST client if not.
                categoryId = categories[position].getFileId();
                updateDescriptions();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Linear search by file id. For example, with ids ["a", "b"], "b" returns 1 and "z" returns 0.
     * The id must be non-null, since equals is called on it.
     */
    private int findPosition(Category[] categories, String id) {
        for (int i = 0; i < categories.length; i++) {
            if (id.equals(categories[i].getFileId())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * getView inflates a new row on every call without reusing convertView, and takes the title
     * from the enclosing activity's categories array, which is the same array passed to the
     * constructor by showSpinner. Drop-down rows use the ArrayAdapter default view with
     * simple_spinner_dropdown_item.
     */
    public class CategoryViewAdapter extends ArrayAdapter<Category> {
        private final Activity activity;

        public CategoryViewAdapter(Activity activity, int textViewResourceId, Category[] categories) {
            super(activity, textViewResourceId, categories);
            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = activity.getLayoutInflater().inflate(R.layout.category_row, parent, false);

            final TextView title = (TextView) view.findViewById(R.id.txtTitle);
            title.setText(categories[position].toString());

            return view;
        }
    }

}
