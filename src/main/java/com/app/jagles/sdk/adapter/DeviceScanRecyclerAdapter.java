package com.app.jagles.sdk.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

/** The devices a scan found; subclasses make the rows, each kind of device on a BaseDeviceItemHolder. */
public abstract class DeviceScanRecyclerAdapter extends RecyclerView.Adapter<DeviceScanRecyclerAdapter.BaseDeviceItemHolder> {

    /** The row at position was tapped. */
    protected abstract void onItemClicked(int position);

    public class BaseDeviceItemHolder extends RecyclerView.ViewHolder {
        ImageView iconIv;
        TextView contentTv;
        RelativeLayout itemRl;

        public BaseDeviceItemHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        void onItemClicked(View view) {
            int position = getAdapterPosition();
            if (position >= 0) DeviceScanRecyclerAdapter.this.onItemClicked(position);
        }
    }
}
