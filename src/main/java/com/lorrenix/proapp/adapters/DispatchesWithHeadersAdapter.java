/*
 * Shows dispatches mixed with header rows in one RecyclerView and feeds the sticky-header
 * decoration. Each item reports its own view type, which picks the layout in onCreateViewHolder
 * and the cast in onBindViewHolder, so a header item must be a HeaderLabel and any other item a
 * Dispatch. The decoration calls getHeaderPositionForItem, getHeaderLayout and bindHeaderData to
 * draw the header of the section at the top.
 */
package com.lorrenix.proapp.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.viewholders.CustomViewHolder;
import com.lorrenix.proapp.adapters.viewholders.DispatchViewHolder;
import com.lorrenix.proapp.adapters.viewholders.HeaderViewHolder;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.HeaderLabel;
import com.lorrenix.proapp.helpers.RecyclerViewItem;
import com.lorrenix.proapp.helpers.StickHeaderItemDecoration;

import java.util.List;

public class DispatchesWithHeadersAdapter extends RecyclerView.Adapter<CustomViewHolder<? extends RecyclerViewItem>>
        implements StickHeaderItemDecoration.StickyHeaderInterface {

    private View.OnClickListener onDispatchClickListener;

    private List<RecyclerViewItem> items;

    public DispatchesWithHeadersAdapter(View.OnClickListener onDispatchClickListener) {
        this.onDispatchClickListener = onDispatchClickListener;
    }

    @Override
    public CustomViewHolder<? extends RecyclerViewItem> onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // view type 2 marks a header
        if (viewType == RecyclerViewItem.HEADER_VIEW_HOLDER) {
            View view = inflater.inflate(R.layout.item_header, parent, false);
            return new HeaderViewHolder(view);
        }

        View view = inflater.inflate(R.layout.item_dispatch, parent, false);
        view.setOnClickListener(onDispatchClickListener);
        // Any type other than the header type gets a dispatch row.
        return new DispatchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder<? extends RecyclerViewItem> holder, int position) {
        if (holder instanceof DispatchViewHolder) {
            ((DispatchViewHolder) holder).populate((Dispatch) items.get(position));
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).populate((HeaderLabel) items.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewHolderType();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        // Walks backward from the given position until it meets a header: for items header, a, b,
        // header, c, a query for position 2 returns 0 and a query for position 4 returns 3.
        int adapterPos = itemPosition;
        do {
            if (isHeader(adapterPos)) {
                return adapterPos;
            }
            adapterPos--;
        } while (adapterPos >= 0);

        // Reached only when no header lies at or above the position; 0 is returned then even
        // though position 0 is not a header.
        return 0;
    }

    @Override
    public int getHeaderLayout(int headerPosition) {
        return R.layout.item_header;
    }

    @Override
    public void bindHeaderData(View view, int headerPosition) {
        HeaderLabel label = (HeaderLabel)items.get(headerPosition);
        // A header with an empty title hides the sticky view instead of drawing an empty band.
        if (TextUtils.isEmpty(label.getTitle())) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        // The header layout's root must itself be a TextView, since the whole view is cast.
        TextView tvTitle = (TextView) view;
        tvTitle.setText(label.getTitle());
    }

    @Override
    public boolean isHeader(int itemPosition) {
        return items.get(itemPosition).getViewHolderType() == RecyclerViewItem.HEADER_VIEW_HOLDER;
    }

    public void setItems(List<RecyclerViewItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
