/*
 * Dialog that confirms deleting or setting a preset, showing a preview image and, when setting, a
 * name field. mEvent (DEL_PRESET or SETTING_PRESET) picks the title's top padding and decides
 * whether the typed name is passed on. Confirm and cancel hand the event, name and image path to a
 * DialogItemListener, whose return value decides whether the dialog closes. Views are bound in
 * onCreate, so the setters that touch them work only once the dialog has been created, for example
 * after showDialog.
 */
package com.app.jagles.sdk.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.TextUtilsCompat;

import butterknife.ButterKnife;

import com.app.jagles.R;
import com.app.jagles.sdk.constant.SrcStringManager;

import java.util.Locale;

public class PresetHintDialog extends CommonDialog {
    public static final int DEL_PRESET = 1;
    public static final int SETTING_PRESET = 2;
    private static final String TAG = "PresetHintDialog";
    private static final int DEFAULT_IMG_RES_ID = R.mipmap.icon_preset_photo;
    /**
     * These pixel sizes are read once in the constructor; the screen sizes are not refreshed if
     * the display changes later.
     */
    private final int SETTING_PADDING_TOP;
    private final int DEL_PADDING_TOP;
    private final int SCREEN_HEIGHT;
    private final int SCREEN_WIDTH;

    TextView mTitleTv;
    LinearLayout mPresetEditLl;
    EditText mPresetEditEt;
    ImageView mPresetIv;
    ImageView mPresetClearIv;
    TextView mCancelTv;
    TextView mConfirmTv;
    private int mEvent;
    private String mImagePath;
    private DialogItemListener mListener;

    public PresetHintDialog(Context context, int option) {
        super(context);
        this.mEvent = option;
        SETTING_PADDING_TOP = mContext.getResources()
                .getDimensionPixelSize(R.dimen.main_preset_setting_dialog_title_padding);
        DEL_PADDING_TOP = mContext.getResources()
                .getDimensionPixelSize(R.dimen.main_preset_del_dialog_padding_top);
        SCREEN_HEIGHT = context.getResources().getDisplayMetrics().heightPixels;
        SCREEN_WIDTH = context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_dialog_preset_setting);
        ButterKnife.bind(this);
        mCancelTv.setText(mContext.getResources().getString(SrcStringManager.SRC_cancel));

        // Direction 1 is right-to-left. For such a default locale the confirm and cancel
        // backgrounds are swapped.
        if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == 1) {
            try {
                Drawable background = mConfirmTv.getBackground();
                mConfirmTv.setBackground(mCancelTv.getBackground());
                mCancelTv.setBackground(background);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (null != window) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            // Width is 80% of the smaller screen side regardless of orientation; for example,
            // 1080x2340 gives 0.8 * 1080 = 864 px.
            int width = SCREEN_HEIGHT;
            int tempWidth = SCREEN_WIDTH;
            tempWidth = tempWidth <= width ? tempWidth : width; //取最小值
            // Assigning rather than OR-ing replaces every flag the window had with FLAG_DIM_BEHIND
            // alone.
            layoutParams.flags = 2;
            layoutParams.width = (int) (0.8 * tempWidth);
            window.setAttributes(layoutParams);
        }
        updateTitlePadding();
    }

    private void updateTitlePadding() {
        int padding = mEvent == SETTING_PRESET ? SETTING_PADDING_TOP : DEL_PADDING_TOP;
        if (mTitleTv != null) {
            // Top padding depends on mEvent, while the bottom padding always uses the setting
            // padding.
            mTitleTv.setPadding(0, padding, 0, SETTING_PADDING_TOP);
        }
    }

    void onClickConfirm() {
        String presetName = mPresetEditEt.getText().toString().trim();
        if (mListener != null) {
            // Only the setting event passes the trimmed name; deletion passes null. The dialog
            // stays open when the listener returns false, and always closes when no listener is
            // set.
            if (mListener.onClickItem(mEvent, true, mEvent != SETTING_PRESET ? null : presetName, mImagePath)) {
                dismiss();
            }
        } else {
            dismiss();
        }
    }

    void onClickClear() {
        mPresetEditEt.setText("");
    }

    void onClickCancel() {
        if (mListener != null) {
            // Cancel reports isConfirm = false with no name and, like confirm, closes only on a
            // true result.
            if (mListener.onClickItem(mEvent, false, null, mImagePath)) {
                dismiss();
            }
        } else {
            dismiss();
        }
    }

    private void setDefaultImage() {
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), DEFAULT_IMG_RES_ID);
        setImage(bitmap);
    }

    public void showDialog() {
        show();
        updateTitlePadding();
    }

    private void setImage(final Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        int containerWidth = mPresetIv.getWidth();
        // A zero width means the ImageView has not been laid out yet. The layout listener retries
        // once a positive width appears, and removes itself first so it runs only once.
        if (containerWidth == 0) {
            ViewTreeObserver observer = mPresetIv.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mPresetIv.getWidth() > 0) {
                        mPresetIv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        setImage(bitmap);
                    }
                }
            });
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The preview box is half as tall as it is wide. With width 600, a 1920x1080 image scales
        // to 1080*600/1920 = 337 > 300, so it is center-cropped to 300. A 1280x480 image gives 225
        // and keeps its scale type.
        int containerHeight = (int) (containerWidth * 0.5f);
        int contentHeight = (int) (height * containerWidth / width);
        if (contentHeight > containerHeight) {
            mPresetIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            contentHeight = containerHeight;
        }
        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) mPresetIv.getLayoutParams();
        layout.width = containerWidth;
        layout.height = contentHeight;
        mPresetIv.setLayoutParams(layout);
        mPresetIv.setImageBitmap(bitmap);
    }

    public void setEvent(int mEvent) {
        this.mEvent = mEvent;
    }

    public void setPresetImage(String imagePath) {
        // An empty or null path leaves mImagePath unchanged and shows the default resource without
        // the sizing in setImage. A path that fails to decode is still stored, but shows the
        // default image through setImage.
        if (!TextUtils.isEmpty(imagePath)) {
            mImagePath = imagePath;
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap == null) {
                setDefaultImage();
            } else {
                setImage(bitmap);
            }
        } else {
            mPresetIv.setImageResource(DEFAULT_IMG_RES_ID);
        }
    }

    public void setDialogItemListener(DialogItemListener listener) {
        this.mListener = listener;
    }

    public void setEditVisible(boolean visible) {
        if (visible) {
            mPresetEditLl.setVisibility(View.VISIBLE);
        } else {
            mPresetEditLl.setVisibility(View.GONE);
        }
    }

    public void setTitleText(String title) {
        mTitleTv.setText(title);
    }

    public void setEditHint(String hint) {
        mPresetEditEt.setHint(hint);
    }

    public void setEditHint(int res) {
        mPresetEditEt.setHint(res);
    }

    public void setEditText(String text) {
        mPresetEditEt.setText(text);
        // Places the cursor after the inserted text.
        mPresetEditEt.setSelection(text.length());
    }

    public void setConfirmText(String text) {
        mConfirmTv.setText(text);
    }

    public void setConfirmTextColor(int resId) {
        mConfirmTv.setTextColor(ContextCompat.getColor(mContext, resId));
    }

    public interface DialogItemListener {
        boolean onClickItem(int eventId, boolean isConfirm, String presetName, String bitmapName);
    }
}
