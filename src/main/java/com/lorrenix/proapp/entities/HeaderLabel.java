package com.lorrenix.proapp.entities;

import com.lorrenix.proapp.helpers.RecyclerViewItem;

/**
 * A section header row between dispatch rows. An empty title hides the sticky header.
 */
public class HeaderLabel implements RecyclerViewItem {

    private final String title;

    public HeaderLabel(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getViewHolderType() {
        return HEADER_VIEW_HOLDER;
    }
}
