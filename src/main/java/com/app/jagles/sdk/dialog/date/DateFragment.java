/*
 * Shows one month as a grid of day cells, marks the chosen day and the days that have records, and
 * reports taps to a shared month-click listener. updateDay stores the requested year and month
 * and, once the adapter exists, rebuilds the cell list on a worker thread. initData replays the
 * stored month when the view is created, so a month set before onCreateView still appears. Call
 * setClickDay and updateDateRecordList before updateDay, because selection and record flags are
 * computed only during a rebuild; taps then move the selection in place through onDayItemClick.
 */
package com.app.jagles.sdk.dialog.date;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.app.jagles.R;
import com.app.jagles.sdk.widget.DateTimeBarView;
import com.app.jagles.sdk.widget.JARecyclerView;
import com.app.jagles.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DateFragment extends Fragment
        implements DatePickerRecyclerAdapter.OnDayItemClickListener {

    private final static String TAG = "DateFragment";
    private View mRootView;
    JARecyclerView mRecyclerView;

    private DatePickerRecyclerAdapter mRecyclerAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private Calendar mCalendar;
    private List<DateDayInfo> mData;
    private List<DateTimeBarView.TimeBarInfo> mDateRecordList;

    /**
     * Time of the selected day in ms, compared by calendar day in GMT rather than by exact time;
     * it is 0 until setClickDay is called.
     */
    private long mClickTime = 0;
    private static int WEEKS[] = {1, 2, 3, 4, 5, 6, 7};
    /**
     * Last month requested through updateDay; the month goes straight into Calendar.MONTH, so 0 is
     * January.
     */
    private int mCurrentYear, mCurrentMonth;

    /**
     * Cell currently marked selected, found during a rebuild or set by a tap; onDayItemClick uses
     * it to clear the old selection.
     */
    private DateDayInfo mTmpDayInfo = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.main_fragment_date_picker, null);
        ButterKnife.bind(this, mRootView);
        // No binding is generated for this field, so it is looked up here.
        mRecyclerView = mRootView.findViewById(R.id.date_picker_rv);
        initData();
        return mRootView;
    }

    private void initData() {
        mRecyclerAdapter = new DatePickerRecyclerAdapter(getContext());
        mRecyclerAdapter.setOnDayItemClickListener(this);
        // Seven spans give one column per weekday, starting at Sunday because the leading-day
        // count is DAY_OF_WEEK - 1.
        mLayoutManager = new DateGridLayoutManger(getContext(), 7);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        Log.d(TAG, "initData: " + mRecyclerAdapter.getData());
        // Rebuilds only when the adapter has no data yet; with the initial year 0 the call stops
        // at the 1970 check.
        if (mRecyclerAdapter.getData() == null) {
            updateDay(mCurrentYear, mCurrentMonth);
        }

    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint: ------>" + isVisibleToUser + "\t");
    }

    public void setClickDay(long time) {
        mClickTime = time;
    }

    /**
     * Redraws the existing cells only; a new click day or record list takes effect after the next
     * updateDay.
     */
    public void notifyData() {
        if (null != mRecyclerAdapter) {
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Copies the records into the fragment's own list, so later changes to the caller's list are
     * not seen.
     */
    public void updateDateRecordList(List<DateTimeBarView.TimeBarInfo> list) {
        if (mDateRecordList == null) {
            mDateRecordList = new ArrayList<DateTimeBarView.TimeBarInfo>();
        }
        mDateRecordList.clear();
        mDateRecordList.addAll(list);
    }

    public void updateDay(final int year, final int month) {
        Log.d(TAG, "updateDay: ---->" + year + "\t" + month);
        mCurrentYear = year;
        mCurrentMonth = month;
        // Years below 1970, and calls made before the adapter exists, return here after the year
        // and month are stored, so initData can replay them.
        if (year < 1970) {
            return;
        }
        if (mRecyclerAdapter == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Serialises rebuilds, since every run shares mCalendar and mTmpDayInfo.
                synchronized (DateFragment.this) {
                mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                mCalendar.set(Calendar.YEAR, mCurrentYear);
                mCalendar.set(Calendar.MONTH, mCurrentMonth);
                mCalendar.set(Calendar.DAY_OF_MONTH, 1);
                Log.d(TAG, "updateDay: --->" + mCalendar.getTimeInMillis() + "\t" + year + "\t" + month
                        + "\t" + mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) + "\t"
                        + mCalendar.get(Calendar.DAY_OF_WEEK));
                final List<DateDayInfo> data = new ArrayList<>();
                final long time = mCalendar.getTimeInMillis();
                long currentTime = System.currentTimeMillis();
                long gmt = TimeZone.getDefault().getRawOffset();

                // trailing days of the previous month that fill the first week row
                int firstDayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
                // Example: a month starting on Wednesday has DAY_OF_WEEK 4, so three earlier days
                // are added, each inserted at index 0 so they stay in date order.
                long firstWeekTime = time;
                for (int i = firstDayOfWeek; i >= 1; i--) {
                    firstWeekTime = firstWeekTime - 24 * 3600000;

                    DateDayInfo info = new DateDayInfo();
                    info.setTime(firstWeekTime);
                    mCalendar.setTime(new Date(firstWeekTime));
                    info.setTitle(mCalendar.get(Calendar.DAY_OF_MONTH) + "");
                    info.setTitleColor(getResources().getColor(R.color.src_text_c3));
                    info.setBackgroundId(-1);
                    handleToday(mCalendar.getTimeInMillis(), info);
                    data.add(0, info);
                }
                // Returns to day 1 of the month, because the loop above moved the calendar back
                // into the previous month.
                mCalendar.setTime(new Date(time));
                int day = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                for (int i = 1; i <= day; i++) {
                    mCalendar.set(Calendar.DAY_OF_MONTH, i);
                    DateDayInfo info = new DateDayInfo();
                    info.setTime(mCalendar.getTimeInMillis());
                    info.setTitle(i + "");
                    info.setTitleColor(getResources().getColor(R.color.src_text_c1));
                    handleToday(mCalendar.getTimeInMillis(), info);
                    data.add(info);
                }
                // leading days of the next month up to the end of the last week row
                long lastTime = mCalendar.getTimeInMillis();
                // Stops at the next Sunday or at 42 cells (six weeks). Example: 3 leading days
                // plus a 31-day month ending on a Friday add only Saturday, giving 35 cells, or
                // five rows; a month ending on a Saturday adds none.
                for (int i = data.size(); i < 42; i++) {
                    lastTime = lastTime + 3600000 * 24;
                    mCalendar.setTime(new Date(lastTime));
                    if (mCalendar.get(Calendar.DAY_OF_WEEK) == 1) {
                        break;
                    }
                    DateDayInfo info = new DateDayInfo();
                    info.setTitle(mCalendar.get(Calendar.DAY_OF_MONTH) + "");
                    info.setTime(mCalendar.getTimeInMillis());
                    info.setTitleColor(getResources().getColor(R.color.src_text_c3));
                    info.setBackgroundId(-1);
                    handleToday(mCalendar.getTimeInMillis(), info);
                    data.add(info);
                }
                // mData is replaced with a whole new list rather than edited, and the adapter
                // receives the same list.
                mData = data;
                mRecyclerAdapter.setData(data);
                }
            }
        }).start();

    }

    /**
     * Despite the name, this checks against mClickTime: a cell on the clicked day (the same GMT
     * day) gets the selection background and becomes mTmpDayInfo, and every other cell is reset to
     * unselected with no background. The record flag is set first.
     */
    private void handleToday(long time, DateDayInfo dayInfo) {
        handleRecordDay(dayInfo);
        if (DateUtil.isTheSameDay(mClickTime, time, "GMT")) {
            dayInfo.setBackgroundId(R.drawable.main_shape_date_picker_dayinfo);
            dayInfo.setSelected(true);
            mTmpDayInfo = dayInfo;
        } else {
            dayInfo.setBackgroundId(-1);
            dayInfo.setSelected(false);
        }
    }

    /**
     * Marks the cell when any record starts on the same GMT day, and the loop stops at the first
     * match. If no list has been set, iterating null throws and the catch leaves the flag
     * untouched; an empty list also leaves it untouched.
     */
    private void handleRecordDay(DateDayInfo dayInfo) {
        try {
            for (DateTimeBarView.TimeBarInfo record : mDateRecordList) {
                if (DateUtil.isTheSameDay(record.getStartTime(), dayInfo.getTime(), "GMT")) {
                    dayInfo.setHasDate(true);
                    break;
                }
                dayInfo.setHasDate(false);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onDayItemClick(View view, DateDayInfo dayInfo, int pos) {
        // pos indexes the list the grid shows, which the adapter takes on the main thread.
        mData = mRecyclerAdapter.getData();
        if (mTmpDayInfo != null) {
            // Finds the old selection in the current list with indexOf; -1 means it is not there,
            // for example because a rebuild replaced the list, and then nothing is cleared.
            int tmpPos = mData.indexOf(mTmpDayInfo);
            if (tmpPos >= 0) {
                mData.get(tmpPos).setSelected(false);
                mRecyclerAdapter.notifyItemChanged(tmpPos);
            }
        }
        mTmpDayInfo = dayInfo;
        mData.get(pos).setSelected(true);
        mData.get(pos).setBackgroundId(R.drawable.main_shape_date_picker_dayinfo);
        mRecyclerAdapter.notifyItemChanged(pos);
        // The listener is fetched from the OnMonthClickInstance singleton on each tap, so it must
        // be registered there before the user taps a day.
        OnMonthClickInstance.getInstance().getOnMonthClickListener().onMonthClick(dayInfo);
    }

    private class DateGridLayoutManger extends GridLayoutManager {

        public DateGridLayoutManger(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        public DateGridLayoutManger(Context context, int spanCount) {
            super(context, spanCount);
        }

        public DateGridLayoutManger(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        // data is replaced from a worker thread, so layout may hit stale positions
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {

            }
        }
    }


}
