/*
 * Shows a list of MultiItemData entries either as text rows or as image cells, and tracks one
 * selected index. A single adapter-wide view type picks the layout for every holder.
 * onBindViewHolder then colours each text row, or swaps each image, depending on whether its
 * position equals mSelectIndex. Clicks in either holder update mSelectIndex and ask the
 * OnMultiItemClickListener whether to redraw. setData must come before any method that reads
 * mData.
 */
package com.app.jagles.sdk.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.jagles.R;
import com.app.jagles.sdk.listener.OnMultiItemClickListener;
import com.app.jagles.sdk.pojo.MultiItemData;

import java.util.List;

public class MultiItemRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = MultiItemRecyclerAdapter.class.getName();
    private Context mContext;
    /**
     * -1 means nothing is selected; any value outside the data range also matches no item.
     */
    private int mSelectIndex;
    private int mSelectedTextColor;
    private int mSelectedBackgroundColor;
    private int mUnselectedTextColor;
    private int mUnselectedBackgroundColor;
    private boolean mShowSelectedLine;

    private OnMultiItemClickListener mOnMultiItemClickListener;
    private List<MultiItemData> mData;

    public static final int TYPE_TXT = 0;

    public static final int TYPE_IMG = 1;

    public static final int TYPE_TXT_WRAP = 2;

    /**
     * Applied by onCreateViewHolder to each holder it creates.
     */
    private int mViewType = TYPE_TXT;

    public MultiItemRecyclerAdapter(Context context) {
        mSelectIndex = -1;
        mContext = context;
        mSelectedTextColor = context.getResources().getColor(R.color.src_c1);
        mSelectedBackgroundColor = mContext.getResources().getColor(R.color.src_c5);
        mUnselectedTextColor = mContext.getResources().getColor(R.color.src_text_c1);
        mUnselectedBackgroundColor = mContext.getResources().getColor(R.color.src_trans);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The viewType argument is ignored, so every item in one adapter shares the layout picked
        // by mViewType. TYPE_TXT_WRAP reuses TextItemHolder with a different layout.
        if (mViewType == TYPE_TXT) {
            return new TextItemHolder(LayoutInflater.from(mContext).inflate(R.layout.main_item_select_channel_layout, parent, false));
        } else if (mViewType == TYPE_TXT_WRAP){
            return new TextItemHolder(LayoutInflater.from(mContext).inflate(R.layout.main_item_text_wrap_layout, parent, false));
        }else {
            return new ImageItemHolder(LayoutInflater.from(mContext).inflate(R.layout.main_item_img_popup_window_layout, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MultiItemData data = mData.get(position);
        if (holder instanceof TextItemHolder) {
            TextItemHolder textItemHolder = (TextItemHolder)holder;
            textItemHolder.itemTitleTv.setText(data.getTitle());
            if (mSelectIndex == position) {
                textItemHolder.itemTitleTv.setTextColor(mSelectedTextColor);
                textItemHolder.itemBgLl.setBackgroundColor(mSelectedBackgroundColor);
                if (mShowSelectedLine) {
                    // setFlags replaces all paint flags, so anti-aliasing is set again together
                    // with the underline. The else branch writes anti-aliasing alone, which
                    // removes an underline left by an earlier bind of a recycled holder.
                    textItemHolder.itemTitleTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG
                            | Paint.ANTI_ALIAS_FLAG);
                }
            } else {
                textItemHolder.itemTitleTv.setTextColor(mUnselectedTextColor);
                textItemHolder.itemBgLl.setBackgroundColor(mUnselectedBackgroundColor);
                if (mShowSelectedLine) {
                    textItemHolder.itemTitleTv.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                }
            }
        } else if (holder instanceof ImageItemHolder) {
            ImageItemHolder imageItemHolder = (ImageItemHolder)holder;
            imageItemHolder.itemThumbIv.setImageResource(mSelectIndex == position ? data.getSelectedImgResId()
                    : data.getUnselectedImgResId());
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no bind runs before setData.
        return mData == null ? 0 : mData.size();
    }

    public void setViewType(int viewType) {
        this.mViewType = viewType;
    }

    public void setData(List<MultiItemData> data) {
        mData = data;
    }

    /**
     * Scans the whole list, and each match sets mSelectIndex and refreshes. With duplicate values
     * the last match wins; with no match the selection stays as it was. mData must already be set.
     */
    public void setSelectIndexViaValue(int value) {
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).getValue() == value) {
                mSelectIndex = i;
                notifyDataSetChanged();
            }
        }
    }

    public void setSelectIndex(int index) {
        mSelectIndex = index;
        notifyDataSetChanged();
    }

    public int getSelectIndex() {
        return mSelectIndex;
    }

    /**
     * Returns null when nothing is selected or when the index no longer fits the list, for example
     * index 4 after setData with three items.
     */
    public MultiItemData getSelectedData() {
        return (mSelectIndex >= 0 && mSelectIndex < mData.size()) ? mData.get(mSelectIndex) : null;
    }

    public void showSelectLine(boolean showSelectLine) {
        mShowSelectedLine = showSelectLine;
    }

    /**
     * The colour setters do not refresh the list; new colours show as items are next bound.
     */
    public void setSelectedBackgroundColor(int color) {
        mSelectedBackgroundColor = color;
    }

    public void setSelectedTextColor(int color) {
        mSelectedTextColor = color;
    }

    public void setUnselectedBackgroundColor(int color) {
        mUnselectedBackgroundColor = color;
    }

    public void setUnselectedTextColor(int color) {
        mUnselectedTextColor = color;
    }

    public void setOnMultiItemClickListener(OnMultiItemClickListener listener) {
        mOnMultiItemClickListener = listener;
    }

    public class TextItemHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.item_bg_ll)
        LinearLayout itemBgLl;
        @BindView(R.id.item_title_tv)
        TextView itemTitleTv;
        @BindView(R.id.item_line)
        View itemLine;

        public TextItemHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(TextItemHolder.this, itemView);
        }

        @OnClick(R.id.item_bg_ll)
        void onItemClicked(View view) {
            int position = getAdapterPosition();
            // getAdapterPosition returns -1 while the holder has no position, such as during a
            // pending update, so such clicks are dropped.
            if (position < 0 || position >= mData.size()) {
                return;
            }

            // The selection is stored before the listener runs. If the listener returns false the
            // views are not refreshed, so the highlight lags until the next change. The type
            // reported is TYPE_TXT even for the wrap layout.
            mSelectIndex = position;
            if (mOnMultiItemClickListener != null) {
                MultiItemData data = mData.get(position);
                if (mOnMultiItemClickListener.onMultiItemClicked(TYPE_TXT, data, position)) {
                    notifyDataSetChanged();
                }
            } else {
                notifyDataSetChanged();
            }
        }
    }

    public class ImageItemHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.item_thumb_iv)
        ImageView itemThumbIv;

        public ImageItemHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(ImageItemHolder.this,itemView);
        }

        @OnClick(R.id.item_bg_ll)
        void onItemClicked(View view) {
            int position = getAdapterPosition();
            // Unlike text items, tapping the image that is already selected does nothing, and the
            // listener is not called.
            if (position < 0 || position >= mData.size() || mSelectIndex == position) {
                return;
            }

            mSelectIndex = position;
            if (mOnMultiItemClickListener != null) {
                MultiItemData data = mData.get(position);
                if (mOnMultiItemClickListener.onMultiItemClicked(TYPE_IMG, data, position)) {
                    notifyDataSetChanged();
                }
            } else {
                notifyDataSetChanged();
            }
        }
    }
}
