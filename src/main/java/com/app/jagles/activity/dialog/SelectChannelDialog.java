package com.app.jagles.activity.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.app.jagles.R;
import com.app.jagles.sdk.dialog.CommonDialog;
import com.app.jagles.sdk.widget.JARecyclerView;

import java.util.List;

/** Picks one of a device's channels from a list; cancel and confirm close it. */
public class SelectChannelDialog extends CommonDialog {
    TextView cancelTv;
    TextView confirmTv;
    JARecyclerView mRecyclerView;
    TextView mSelectTv;

    public SelectChannelDialog(Context context) {
        super(context);
    }

    void onClickCancel(View view) {
        dismiss();
    }

    void onClickConfirm(View view) {
        dismiss();
    }

    /** The channel names, one row each; a tap selects the row. */
    class ItemRecyclerAdapter extends RecyclerView.Adapter<ItemRecyclerAdapter.ItemViewHolder> {
        private final List<String> mItems;
        private int mSelected = -1;

        ItemRecyclerAdapter(List<String> items) {
            mItems = items;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.main_item_select_channel_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            holder.itemTitleTv.setText(mItems.get(position));
            holder.itemLl.setSelected(position == mSelected);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView itemTitleTv;
            LinearLayout itemLl;

            ItemViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }

            void onClickBg(View view) {
                mSelected = getAdapterPosition();
                notifyDataSetChanged();
            }
        }
    }
}
