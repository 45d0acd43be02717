package com.app.jagles.sdk.dialog.date;

/** One cell of the month grid. */
public class DateDayInfo {
    private long time;
    private String title;
    private int titleColor;
    /** Drawable behind the day, -1 for none. */
    private int backgroundId = -1;
    private boolean selected;
    /** There are recordings on this day. */
    private boolean hasDate;

    public long getTime() { return time; }

    public void setTime(long time) { this.time = time; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public int getTitleColor() { return titleColor; }

    public void setTitleColor(int titleColor) { this.titleColor = titleColor; }

    public int getBackgroundId() { return backgroundId; }

    public void setBackgroundId(int backgroundId) { this.backgroundId = backgroundId; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }

    public boolean isHasDate() { return hasDate; }

    public void setHasDate(boolean hasDate) { this.hasDate = hasDate; }
}
