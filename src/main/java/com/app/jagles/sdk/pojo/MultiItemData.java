package com.app.jagles.sdk.pojo;

/** One choice of a MultiItemRecyclerAdapter: a text row or an image with selected and unselected art. */
public class MultiItemData {
    private final String title;
    private final int value;
    private final int selectedImgResId;
    private final int unselectedImgResId;

    public MultiItemData(String title, int value, int selectedImgResId, int unselectedImgResId) {
        this.title = title;
        this.value = value;
        this.selectedImgResId = selectedImgResId;
        this.unselectedImgResId = unselectedImgResId;
    }

    public String getTitle() { return title; }

    public int getValue() { return value; }

    public int getSelectedImgResId() { return selectedImgResId; }

    public int getUnselectedImgResId() { return unselectedImgResId; }
}
