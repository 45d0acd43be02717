package com.app.jagles.sdk.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

/** The PTZ preset positions (picture and name, call and delete) and an "add" cell; subclasses make the rows. */
public abstract class PresetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Moves the camera to the preset at position. */
    protected abstract void onCallPreset(int position);

    protected abstract void onDelPreset(int position);

    /** Saves the camera's present position as a new preset. */
    protected abstract void onAddPreset();

    public class PresetItemHolder extends RecyclerView.ViewHolder {
        LinearLayout mPresetLl;
        TextView mPresetTv;
        TextView mDelPresetTv;
        TextView mCallPresetTv;
        ImageView mPresetIv;
        FrameLayout mPresetFl;

        public PresetItemHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        void onClickDel() {
            if (getAdapterPosition() >= 0) onDelPreset(getAdapterPosition());
        }

        void onClickCall() {
            if (getAdapterPosition() >= 0) onCallPreset(getAdapterPosition());
        }
    }

    public class AddPresetItemHolder extends RecyclerView.ViewHolder {
        FrameLayout mAddFl;
        LinearLayout mAddLl;
        ImageView mAddIv;
        TextView mAddTv;

        public AddPresetItemHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        void onClickCall() {
            onAddPreset();
        }
    }
}
