package com.sytalin.mypoi.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytalin.mypoi.R;
import com.sytalin.mypoi.data.model.Selectable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list whose rows are toggled on and off by a tap (the check mark comes from the item's
 * toString()); a long press runs the subclass's detail action (createOnClickListener).
 */
public abstract class BasicSelectableListActivity<T extends Selectable> extends AppCompatActivity {

    protected RecyclerView recyclerView;
    protected List<T> mValues = new ArrayList<>();
    /**
     * True when the layout has a detail pane beside the list (layout-w900dp).
     */
    protected boolean mTwoPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        recyclerView = (RecyclerView) findViewById(R.id.item_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mTwoPane = findViewById(R.id.datafile_detail_container) != null;
        addButton();
    }

    /**
     * The download list's layout (category spinner, detail pane on wide screens); lists without a
     * spinner override it.
     */
    protected int getLayoutId() {
        return R.layout.activity_datafile_list;
    }

    protected abstract void addButton();

    protected abstract void setupRecyclerView();

    protected abstract void addtems(T[] items);

    /**
     * The detail action of a row, run on a long press.
     */
    protected abstract View.OnClickListener createOnClickListener(SimpleItemRecyclerViewAdapter.ViewHolder holder);

    public class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        public void updateItems(T[] items) {
            addtems(items);
            mValues = new ArrayList<>(Arrays.asList(items));
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(getLayoutInflater().inflate(R.layout.row, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            holder.mItem = mValues.get(position);
            ((TextView) holder.itemView).setText(holder.mItem.toString());
            holder.itemView.setOnClickListener(v -> {
                holder.mItem.switchSelected();
                notifyItemChanged(holder.getAdapterPosition());
            });
            final View.OnClickListener detail = createOnClickListener(holder);
            holder.itemView.setOnLongClickListener(v -> {
                detail.onClick(v);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public T mItem;

            public ViewHolder(View view) {
                super(view);
            }
        }
    }
}
