package com.lorrenix.proapp.helpers;

/**
 * Adapters switch on getViewHolderType() to pick a holder, so these values must stay distinct.
 */
public interface RecyclerViewItem {

    int DISPATCH_VIEW_HOLDER = 1;
    int HEADER_VIEW_HOLDER = 2;

    /**
     * Provides type of item which determines what viewHolder should be used to bind
     * @return DISPATCH_VIEW_HOLDER or HEADER_VIEW_HOLDER
     * */
    int getViewHolderType();
}
