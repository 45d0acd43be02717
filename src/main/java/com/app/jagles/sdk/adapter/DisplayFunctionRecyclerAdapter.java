package com.app.jagles.sdk.adapter;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

/** The function buttons of the display screens (icon and name); subclasses make the rows and act on them. */
public abstract class DisplayFunctionRecyclerAdapter extends RecyclerView.Adapter<DisplayFunctionRecyclerAdapter.FuncControlViewHolder> {

    /** The function at position was tapped. */
    protected abstract void onFuncClicked(int position);

    /** A touch on the function at position (held buttons such as talk); returns whether it was used. */
    protected abstract boolean onFuncTouch(int position, MotionEvent event);

    public class FuncControlViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemFuncLl;
        ImageView itemFuncIv;
        TextView itemFuncTv;

        public FuncControlViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        void onItemClicked(View view) {
            int position = getAdapterPosition();
            if (position >= 0) onFuncClicked(position);
        }

        boolean onItemTouch(View view, MotionEvent event) {
            int position = getAdapterPosition();
            return position >= 0 && onFuncTouch(position, event);
        }
    }
}
