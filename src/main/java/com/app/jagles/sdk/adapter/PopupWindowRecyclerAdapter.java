package com.app.jagles.sdk.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

/** The choices of a popup menu, as text rows or images; subclasses make the rows. */
public abstract class PopupWindowRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** The choice at position was tapped. */
    protected abstract void onItemClicked(int position);

    private void onRowClicked(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position >= 0) onItemClicked(position);
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        TextView itemTitleTv;

        public ItemHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        void onClickBg(View view) {
            onRowClicked(this);
        }
    }

    public class ItemIMGHolder extends RecyclerView.ViewHolder {
        ImageView itemThumbIv;

        public ItemIMGHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        void onClickBg(View view) {
            onRowClicked(this);
        }
    }
}
