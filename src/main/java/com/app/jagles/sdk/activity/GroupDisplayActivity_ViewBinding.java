/*
 * Wires GroupDisplayActivity's layout to its fields and click handlers through ButterKnife, on top
 * of the bindings made by BaseDisplayActivity_ViewBinding. The constructor first lets the
 * superclass bind, then looks up each required view in source. It stores typed references on the
 * target and attaches debounced listeners that forward clicks to the target's handler methods.
 * Each view that gets a listener is also kept in a private field so unbind can detach the listener
 * later. unbind may run only once per instance; it clears the target's fields and this class's
 * listeners before handing over to the superclass.
 */
package com.app.jagles.sdk.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;

public class GroupDisplayActivity_ViewBinding extends BaseDisplayActivity_ViewBinding {
  /**
   * Activity being bound. The constructor sets it and unbind clears it, and unbind's null check
   * relies on that to detect a second call.
   */
  private GroupDisplayActivity target;

  /**
   * This field and the ones below keep each view that has a click listener. They exist only so
   * unbind can remove those listeners, apart from the typed fields it clears on the target.
   */
  private View timeLineSeekerFlView1;

  private View modeSelectModeLlView;

  private View actionScreenshotLlView;

  private View actionRecordLlView;

  private View actionPlaybackLlView;

  private View displayDateIvView;

  private View displayCurrentTimeTvView;

  private View previousDayIvView;

  private View nextDayIvView;

  private View cloudLayerThreeFlView;

  private View ptzBackFlView;

  private View ptzPresetPositionFlView;

  /**
   * Binds against the window's decor view, so the activity's content view must already be set.
   * Otherwise the first required lookup finds nothing and throws.
   */
  public GroupDisplayActivity_ViewBinding(GroupDisplayActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public GroupDisplayActivity_ViewBinding(final GroupDisplayActivity target, View source) {
    // The superclass binds its own views first, so its fields are ready before this class adds its
    // own.
    super(target, source);

    this.target = target;

    // A required lookup throws IllegalStateException, naming the field from the quoted text, when
    // the id is absent; the typed variant also throws when the view is not of the given class.
    // mSettingsFl and mSettingsIv come from two different title ids.
    target.mSettingsFl = Utils.findRequiredViewAsType(source, R.id.common_title_right2_fl, "field 'mSettingsFl'", FrameLayout.class);
    target.mSettingsIv = Utils.findRequiredViewAsType(source, R.id.common_title_right_iv, "field 'mSettingsIv'", ImageView.class);
    // mTalkIv is only stored, like several views below, and gets no listener in this binding.
    target.mTalkIv = Utils.findRequiredViewAsType(source, R.id.display_bottom_mode_two_layer_two_iv, "field 'mTalkIv'", ImageView.class);
    // One lookup serves both the field and the click handler: the view is found once, cast for the
    // field, and kept untyped for the listener.
    View view = Utils.findRequiredView(source, R.id.time_line_seeker_fl, "field 'mTimeDateFl' and method 'onClickTimeLineSeek'");
    target.mTimeDateFl = Utils.castView(view, R.id.time_line_seeker_fl, "field 'mTimeDateFl'", FrameLayout.class);
    timeLineSeekerFlView1 = view;
    // DebouncingOnClickListener drops a click that arrives too soon after another, so a fast
    // double tap reaches the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTimeLineSeek(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.display_bottom_mode_one_ll, "field 'mModeSelectModeLl' and method 'onClickModeSelectSplit'");
    target.mModeSelectModeLl = Utils.castView(view, R.id.display_bottom_mode_one_ll, "field 'mModeSelectModeLl'", LinearLayout.class);
    modeSelectModeLlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickModeSelectSplit(p0);
      }
    });
    target.mModeSelectModeIv = Utils.findRequiredViewAsType(source, R.id.display_bottom_mode_one_iv, "field 'mModeSelectModeIv'", ImageView.class);
    target.mDisplayPageFl = Utils.findRequiredViewAsType(source, R.id.display_page_fl, "field 'mDisplayPageFl'", FrameLayout.class);
    target.mDisplayPageTv = Utils.findRequiredViewAsType(source, R.id.display_page_tv, "field 'mDisplayPageTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.display_bottom_action_one_ll, "field 'mActionScreenshotLl' and method 'onClickOne'");
    target.mActionScreenshotLl = Utils.castView(view, R.id.display_bottom_action_one_ll, "field 'mActionScreenshotLl'", LinearLayout.class);
    actionScreenshotLlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickOne(p0);
      }
    });
    target.mActionScreenshotIv = Utils.findRequiredViewAsType(source, R.id.display_bottom_action_one_iv, "field 'mActionScreenshotIv'", ImageView.class);
    target.mActionScreenshotTv = Utils.findRequiredViewAsType(source, R.id.display_bottom_action_one_tv, "field 'mActionScreenshotTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.display_bottom_action_two_ll, "field 'mActionRecordLl' and method 'onClickTwo'");
    target.mActionRecordLl = Utils.castView(view, R.id.display_bottom_action_two_ll, "field 'mActionRecordLl'", LinearLayout.class);
    actionRecordLlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTwo(p0);
      }
    });
    target.mActionRecordIv = Utils.findRequiredViewAsType(source, R.id.display_bottom_action_two_iv, "field 'mActionRecordIv'", ImageView.class);
    target.mActionRecordTv = Utils.findRequiredViewAsType(source, R.id.display_bottom_action_two_tv, "field 'mActionRecordTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.display_bottom_action_three_ll, "field 'mActionPlaybackLl' and method 'onClickPlayBack'");
    target.mActionPlaybackLl = Utils.castView(view, R.id.display_bottom_action_three_ll, "field 'mActionPlaybackLl'", LinearLayout.class);
    actionPlaybackLlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPlayBack(p0);
      }
    });
    target.mActionPlaybackIv = Utils.findRequiredViewAsType(source, R.id.display_bottom_action_three_iv, "field 'mActionPlaybackIv'", ImageView.class);
    target.mActionPlaybackTv = Utils.findRequiredViewAsType(source, R.id.display_bottom_action_three_tv, "field 'mActionPlaybackTv'", TextView.class);
    target.mActionFourLl = Utils.findRequiredViewAsType(source, R.id.display_bottom_action_four_ll, "field 'mActionFourLl'", LinearLayout.class);
    // From here on the views are needed only for clicks, not as fields, so they are found but
    // never cast.
    view = Utils.findRequiredView(source, R.id.display_date_iv, "method 'onClickTimeBack'");
    displayDateIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTimeBack(p0);
      }
    });
    // The date icon and the current time text both route to onClickTimeBack, which receives the
    // tapped view and can tell the two apart.
    view = Utils.findRequiredView(source, R.id.display_current_time_tv, "method 'onClickTimeBack'");
    displayCurrentTimeTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTimeBack(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.previous_day_iv, "method 'onClickPreviousDay'");
    previousDayIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // onClickPreviousDay and onClickNextDay take no argument, so the tapped view is not passed
        // on.
        target.onClickPreviousDay();
      }
    });
    view = Utils.findRequiredView(source, R.id.next_day_iv, "method 'onClickNextDay'");
    nextDayIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickNextDay();
      }
    });
    // The cloud button and the two PTZ buttons each forward the tapped view to their own handler.
    view = Utils.findRequiredView(source, R.id.display_bottom_mode_two_layer_three_fl, "method 'onClickCloud'");
    cloudLayerThreeFlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCloud(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.display_ptz_back_fl, "method 'onClickCloudBack'");
    ptzBackFlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCloudBack(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.display_ptz_preset_position_fl, "method 'onClickPresetPosition'");
    ptzPresetPositionFlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPresetPosition(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Copies the target to a local and nulls the field before any other work, so a second unbind
    // hits the check below instead of clearing twice.
    GroupDisplayActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the target's references to the bound views; after this, reading these fields yields
    // null.
    target.mSettingsFl = null;
    target.mSettingsIv = null;
    target.mTalkIv = null;
    target.mTimeDateFl = null;
    target.mModeSelectModeLl = null;
    target.mModeSelectModeIv = null;
    target.mDisplayPageFl = null;
    target.mDisplayPageTv = null;
    target.mActionScreenshotLl = null;
    target.mActionScreenshotIv = null;
    target.mActionScreenshotTv = null;
    target.mActionRecordLl = null;
    target.mActionRecordIv = null;
    target.mActionRecordTv = null;
    target.mActionPlaybackLl = null;
    target.mActionPlaybackIv = null;
    target.mActionPlaybackTv = null;
    target.mActionFourLl = null;

    // Each anonymous listener captures the final target parameter. Removing the listener cuts the
    // link from view back to activity before the stored view is forgotten.
    timeLineSeekerFlView1.setOnClickListener(null);
    timeLineSeekerFlView1 = null;
    modeSelectModeLlView.setOnClickListener(null);
    modeSelectModeLlView = null;
    actionScreenshotLlView.setOnClickListener(null);
    actionScreenshotLlView = null;
    actionRecordLlView.setOnClickListener(null);
    actionRecordLlView = null;
    actionPlaybackLlView.setOnClickListener(null);
    actionPlaybackLlView = null;
    displayDateIvView.setOnClickListener(null);
    displayDateIvView = null;
    displayCurrentTimeTvView.setOnClickListener(null);
    displayCurrentTimeTvView = null;
    previousDayIvView.setOnClickListener(null);
    previousDayIvView = null;
    nextDayIvView.setOnClickListener(null);
    nextDayIvView = null;
    cloudLayerThreeFlView.setOnClickListener(null);
    cloudLayerThreeFlView = null;
    ptzBackFlView.setOnClickListener(null);
    ptzBackFlView = null;
    ptzPresetPositionFlView.setOnClickListener(null);
    ptzPresetPositionFlView = null;

    // The superclass clears its own bindings last, the reverse of the constructor, where it bound
    // first.
    super.unbind();
  }
}
