package com.app.jagles.sdk.dialog.date;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.app.jagles.R;

import java.util.List;

/** The days of a month grid: the number, a dot on days with recordings, the selected day's background. */
public class DatePickerRecyclerAdapter extends RecyclerView.Adapter<DatePickerRecyclerAdapter.DayViewHolder> {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private List<DateDayInfo> mData;
    private OnDayItemClickListener mListener;

    public DatePickerRecyclerAdapter(Context context) {
        mContext = context;
    }

    public List<DateDayInfo> getData() { return mData; }

    /** May be called from any thread; the grid redraws on the main thread. */
    public void setData(List<DateDayInfo> data) {
        mHandler.post(() -> {
            mData = data;
            notifyDataSetChanged();
        });
    }

    public void setOnDayItemClickListener(OnDayItemClickListener listener) { mListener = listener; }

    @NonNull
    @Override
    public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DayViewHolder(LayoutInflater.from(mContext).inflate(R.layout.main_item_date_picker_day, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {
        DateDayInfo info = mData.get(position);
        holder.itemDayTv.setText(info.getTitle());
        holder.itemDayTv.setTextColor(info.getTitleColor());
        holder.itemPointIv.setVisibility(info.isHasDate() ? View.VISIBLE : View.INVISIBLE);
        if (info.isSelected() && info.getBackgroundId() != -1) {
            holder.itemBgFl.setBackgroundResource(info.getBackgroundId());
        } else {
            holder.itemBgFl.setBackground(null);
        }
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    public interface OnDayItemClickListener {
        void onDayItemClick(View view, DateDayInfo dayInfo, int pos);
    }

    class DayViewHolder extends RecyclerView.ViewHolder {
        TextView itemDayTv;
        ImageView itemPointIv;
        FrameLayout itemBgFl;

        DayViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        void onClickBg(View view) {
            int pos = getAdapterPosition();
            if (mListener != null && pos >= 0 && pos < mData.size()) {
                mListener.onDayItemClick(view, mData.get(pos), pos);
            }
        }
    }
}
