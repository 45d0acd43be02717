package com.app.jagles.sdk.listener;

import com.app.jagles.sdk.pojo.MultiItemData;

public interface OnMultiItemClickListener {
    /** Returns whether the list should redraw with the clicked item selected. */
    boolean onMultiItemClicked(int type, MultiItemData data, int position);
}
