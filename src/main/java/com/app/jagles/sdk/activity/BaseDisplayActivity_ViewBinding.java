/*
 * Binds the display screen's views from a layout tree onto fields of a BaseDisplayActivity and
 * wires six views to its click handlers, after the parent binding has done the same for its own
 * fields. The constructor looks up each id under the given root, casts it to the declared widget
 * type and assigns it. Views with a handler also get a debouncing listener and are kept in private
 * fields. unbind reverses this: it clears every bound field, detaches the six listeners and
 * finally delegates to the parent, and it can succeed only once per instance.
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
import com.app.jagles.sdk.activity.base.BasePlayActivity_ViewBinding;
import com.app.jagles.sdk.widget.DateTimeBarView;
import com.app.jagles.sdk.widget.JARecyclerView;
import com.app.jagles.sdk.widget.JARemoteSensor;
import com.app.jagles.view.JAGLDisplay;

public class BaseDisplayActivity_ViewBinding extends BasePlayActivity_ViewBinding {
  /**
   * Set in the constructor and nulled by unbind; a null value is how unbind detects a second call.
   */
  private BaseDisplayActivity target;

  /**
   * Uses the activity's window decor view as the root, so every id below is searched for across
   * the activity's whole window.
   */
  public BaseDisplayActivity_ViewBinding(BaseDisplayActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * The source view is the root searched for every id; any id absent from it makes the lookup
   * throw, so a narrower root must still contain every view listed here.
   */
  public BaseDisplayActivity_ViewBinding(BaseDisplayActivity target, View source) {
    // Runs the parent binding first, so base-class fields are populated before any of this
    // class's, and a missing parent view fails here before any field below is touched.
    super(target, source);

    this.target = target;

    // Reused temporary for views that need both a field and a click handler, or a handler alone.
    View view;
    // Butter Knife's findRequiredViewAsType throws IllegalStateException naming the quoted field
    // when the id is absent or the view has another type. A layout change that drops or retypes
    // one of these views therefore crashes binding instead of leaving a null field.
    target.mTitleBgFl = Utils.findRequiredViewAsType(source, R.id.common_title_bg_fl, "field 'mTitleBgFl'", FrameLayout.class);
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.common_title_tv, "field 'mTitleTv'", TextView.class);
    target.mDisplayInfoFl = Utils.findRequiredViewAsType(source, R.id.display_info_fl, "field 'mDisplayInfoFl'", FrameLayout.class);
    target.displayNetworkTv = Utils.findRequiredViewAsType(source, R.id.display_network_tv, "field 'displayNetworkTv'", TextView.class);
    target.displayNetworkIv = Utils.findRequiredViewAsType(source, R.id.display_network_iv, "field 'displayNetworkIv'", ImageView.class);
    target.displayPowerLl = Utils.findRequiredViewAsType(source, R.id.display_power_ll, "field 'displayPowerLl'", LinearLayout.class);
    target.displayPowerIv = Utils.findRequiredViewAsType(source, R.id.display_power_iv, "field 'displayPowerIv'", ImageView.class);
    target.displayPowerTv = Utils.findRequiredViewAsType(source, R.id.display_power_tv, "field 'displayPowerTv'", TextView.class);
    target.mInfoRecyclerView = Utils.findRequiredViewAsType(source, R.id.display_info_recycler_view, "field 'mInfoRecyclerView'", JARecyclerView.class);
    target.mDisplayViewFl = Utils.findRequiredViewAsType(source, R.id.display_view_fl, "field 'mDisplayViewFl'", FrameLayout.class);
    target.mJAGlDisplay = Utils.findRequiredViewAsType(source, R.id.display_view, "field 'mJAGlDisplay'", JAGLDisplay.class);
    // The id is looked up once as a plain View because it feeds both the field and the click
    // handler; the description string names both, so an error message points at each.
    view = Utils.findRequiredView(source, R.id.display_play_state_iv, "field 'mDisplayPlayStateIv' and method 'onClickPlayState'");
    // castView converts the already-found view to ImageView and reports the field name if the type
    // is wrong.
    target.mDisplayPlayStateIv = Utils.castView(view, R.id.display_play_state_iv, "field 'mDisplayPlayStateIv'", ImageView.class);
    // Kept so unbind can remove this listener, since the typed field on the activity is nulled
    // before the listeners are detached.
    playStateView = view;
    // DebouncingOnClickListener drops further clicks that arrive before its re-enable runs on the
    // main thread, so two taps within the same frame reach the handler only once. The anonymous
    // class captures the constructor parameter target, not this.target, so it would still reach
    // the activity after unbind clears the field; that is why unbind removes the listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPlayState(p0);
      }
    });
    target.mDisplayBottomBaseLl = Utils.findRequiredViewAsType(source, R.id.main_base_display_bottom_base_layout_ll, "field 'mDisplayBottomBaseLl'", LinearLayout.class);
    target.mDisplayTalkFl = Utils.findRequiredViewAsType(source, R.id.display_talk_fl, "field 'mDisplayTalkFl'", FrameLayout.class);
    target.mDisplayTalkIv = Utils.findRequiredViewAsType(source, R.id.display_talk_iv, "field 'mDisplayTalkIv'", ImageView.class);
    target.mModeFl = Utils.findRequiredViewAsType(source, R.id.display_mode_fl, "field 'mModeFl'", FrameLayout.class);
    target.mModeTalkLl = Utils.findRequiredViewAsType(source, R.id.display_bottom_mode_two_layer_two_ll, "field 'mModeTalkLl'", LinearLayout.class);
    target.mModeCloudControlLl = Utils.findRequiredViewAsType(source, R.id.display_bottom_mode_two_layer_three_ll, "field 'mModeCloudControlLl'", LinearLayout.class);
    target.mModeCloudControFl = Utils.findRequiredViewAsType(source, R.id.display_bottom_mode_two_layer_three_fl, "field 'mModeCloudControFl'", FrameLayout.class);
    target.mTimeBarLl = Utils.findRequiredViewAsType(source, R.id.display_time_bar_ll, "field 'mTimeBarLl'", LinearLayout.class);
    target.mDateTimeBarTime = Utils.findRequiredViewAsType(source, R.id.display_date_time_bar_view, "field 'mDateTimeBarTime'", DateTimeBarView.class);
    target.mDisplayCurrentTimeTv = Utils.findRequiredViewAsType(source, R.id.display_current_time_tv, "field 'mDisplayCurrentTimeTv'", TextView.class);
    target.mDisplayRecordTimeTv = Utils.findRequiredViewAsType(source, R.id.display_current_record_time_tv, "field 'mDisplayRecordTimeTv'", TextView.class);
    // Same field-plus-handler pattern as the play-state view, here routing taps on the talk frame
    // to onClickTalk.
    view = Utils.findRequiredView(source, R.id.display_bottom_mode_two_layer_two_fl, "field 'mDisplayModeTalkFl' and method 'onClickTalk'");
    target.mDisplayModeTalkFl = Utils.castView(view, R.id.display_bottom_mode_two_layer_two_fl, "field 'mDisplayModeTalkFl'", FrameLayout.class);
    talkModeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTalk(p0);
      }
    });
    target.mTalkIv = Utils.findRequiredViewAsType(source, R.id.display_bottom_mode_two_layer_two_iv, "field 'mTalkIv'", ImageView.class);
    target.mDisplayBottomActionLl = Utils.findRequiredViewAsType(source, R.id.display_bottom_action_ll, "field 'mDisplayBottomActionLl'", LinearLayout.class);
    target.mDisplayPtzLl = Utils.findRequiredViewAsType(source, R.id.display_ptz_ll, "field 'mDisplayPtzLl'", LinearLayout.class);
    target.mDisplayPtzControlLl = Utils.findRequiredViewAsType(source, R.id.display_ptz_control_ll, "field 'mDisplayPtzControlLl'", LinearLayout.class);
    target.mDisplayLandPtzControlLl = Utils.findRequiredViewAsType(source, R.id.display_land_ptz_control_ll, "field 'mDisplayLandPtzControlLl'", LinearLayout.class);
    target.mDisplayPtzZoomTv = Utils.findRequiredViewAsType(source, R.id.display_ptz_zoom_tv, "field 'mDisplayPtzZoomTv'", TextView.class);
    target.mDisplayPtzFocusTv = Utils.findRequiredViewAsType(source, R.id.display_ptz_focus_tv, "field 'mDisplayPtzFocusTv'", TextView.class);
    target.mDisplayLandPtzZoomTv = Utils.findRequiredViewAsType(source, R.id.display_land_ptz_zoom_tv, "field 'mDisplayLandPtzZoomTv'", TextView.class);
    target.mDisplayLandPtzFocusTv = Utils.findRequiredViewAsType(source, R.id.display_land_ptz_focus_tv, "field 'mDisplayLandPtzFocusTv'", TextView.class);
    target.mDisplayLandZoomActionLl = Utils.findRequiredViewAsType(source, R.id.display_land_ptz_control_zoom_action_ll, "field 'mDisplayLandZoomActionLl'", LinearLayout.class);
    target.mDisplayLandFocusActionLl = Utils.findRequiredViewAsType(source, R.id.display_land_ptz_control_focus_action_ll, "field 'mDisplayLandFocusActionLl'", LinearLayout.class);
    target.mDisplayLandApertureActionLl = Utils.findRequiredViewAsType(source, R.id.display_land_ptz_control_aperture_action_ll, "field 'mDisplayLandApertureActionLl'", LinearLayout.class);
    target.mDisplayLandPtzZoomIv = Utils.findRequiredViewAsType(source, R.id.display_land_ptz_zoom_iv, "field 'mDisplayLandPtzZoomIv'", ImageView.class);
    target.mDisplayLandPtzFocusIv = Utils.findRequiredViewAsType(source, R.id.display_land_ptz_focus_iv, "field 'mDisplayLandPtzFocusIv'", ImageView.class);
    target.mDisplayLandPtzApertureIv = Utils.findRequiredViewAsType(source, R.id.display_land_ptz_aperture_iv, "field 'mDisplayLandPtzApertureIv'", ImageView.class);
    target.mDisplayPtzRemoteSensor = Utils.findRequiredViewAsType(source, R.id.display_ptz_remote_sensor, "field 'mDisplayPtzRemoteSensor'", JARemoteSensor.class);
    target.mDisplayPtzBackFl = Utils.findRequiredViewAsType(source, R.id.display_ptz_back_fl, "field 'mDisplayPtzBackFl'", FrameLayout.class);
    target.mDisplayPtzCruiseIv = Utils.findRequiredViewAsType(source, R.id.display_ptz_cruise_iv, "field 'mDisplayPtzCruiseIv'", ImageView.class);
    // Same pattern: taps on the speed frame go to onClickPtzSpeed and the view is remembered for
    // unbind.
    view = Utils.findRequiredView(source, R.id.display_ptz_speed_fl, "field 'mPtzSpeedFl' and method 'onClickPtzSpeed'");
    target.mPtzSpeedFl = Utils.castView(view, R.id.display_ptz_speed_fl, "field 'mPtzSpeedFl'", FrameLayout.class);
    ptzSpeedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPtzSpeed(p0);
      }
    });
    target.mDisplayTalkLl = Utils.findRequiredViewAsType(source, R.id.display_talk_ll, "field 'mDisplayTalkLl'", LinearLayout.class);
    // Same pattern for the hang-up row; its icon and label below are bound as plain fields with no
    // handler.
    view = Utils.findRequiredView(source, R.id.display_talk_hangup_ll, "field 'mDisplayTalkHangupLl' and method 'onClickHangup'");
    target.mDisplayTalkHangupLl = Utils.castView(view, R.id.display_talk_hangup_ll, "field 'mDisplayTalkHangupLl'", LinearLayout.class);
    talkHangupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickHangup(p0);
      }
    });
    target.mDisplayTalkHangupIv = Utils.findRequiredViewAsType(source, R.id.display_talk_hangup_iv, "field 'mDisplayTalkHangupIv'", ImageView.class);
    target.mDisplayTalkHangupTv = Utils.findRequiredViewAsType(source, R.id.display_talk_hangup_tv, "field 'mDisplayTalkHangupTv'", TextView.class);
    target.mDisplayTalkTalkLl = Utils.findRequiredViewAsType(source, R.id.display_talk_talk_ll, "field 'mDisplayTalkTalkLl'", LinearLayout.class);
    target.mDisplayTalkTalkIv = Utils.findRequiredViewAsType(source, R.id.display_talk_talk_iv, "field 'mDisplayTalkTalkIv'", ImageView.class);
    target.mDisplayTalkTalkTv = Utils.findRequiredViewAsType(source, R.id.display_talk_talk_tv, "field 'mDisplayTalkTalkTv'", TextView.class);
    // Handler-only binding: the back button has no field on the activity, so the private
    // titleBackView is the only reference unbind can use to detach it.
    view = Utils.findRequiredView(source, R.id.common_title_back_fl, "method 'onClickBack'");
    titleBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBack(p0);
      }
    });
    // Handler-only binding like the back button; the cruise icon inside it is bound separately as
    // mDisplayPtzCruiseIv.
    view = Utils.findRequiredView(source, R.id.display_ptz_cruise_fl, "method 'onClickPtzCruise'");
    ptzCruiseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPtzCruise(p0);
      }
    });
    // List order follows argument order. Indexes 0 to 2 are the zoom, focal-distance and aperture
    // minus frames, and 3 to 5 are the display_land_ zoom, focus and aperture minus icons. Code
    // indexing this list depends on that order; for example, index 4 is
    // display_land_ptz_focus_less_iv.
    target.mPtzLessList = Utils.listOf(
        Utils.findRequiredView(source, R.id.display_ptz_zoom_less_fl, "field 'mPtzLessList'"), 
        Utils.findRequiredView(source, R.id.display_ptz_focal_distance_less_fl, "field 'mPtzLessList'"), 
        Utils.findRequiredView(source, R.id.display_ptz_aperture_less_fl, "field 'mPtzLessList'"), 
        Utils.findRequiredView(source, R.id.display_land_ptz_zoom_less_iv, "field 'mPtzLessList'"), 
        Utils.findRequiredView(source, R.id.display_land_ptz_focus_less_iv, "field 'mPtzLessList'"), 
        Utils.findRequiredView(source, R.id.display_land_ptz_aperture_less_iv, "field 'mPtzLessList'"));
    // Mirrors mPtzLessList index for index, so index i of both lists refers to the same control's
    // minus and plus views; reordering one list without the other would pair the wrong buttons.
    target.mPtzAddList = Utils.listOf(
        Utils.findRequiredView(source, R.id.display_ptz_zoom_add_fl, "field 'mPtzAddList'"), 
        Utils.findRequiredView(source, R.id.display_ptz_focal_distance_add_fl, "field 'mPtzAddList'"), 
        Utils.findRequiredView(source, R.id.display_ptz_aperture_add_fl, "field 'mPtzAddList'"), 
        Utils.findRequiredView(source, R.id.display_land_ptz_zoom_add_iv, "field 'mPtzAddList'"), 
        Utils.findRequiredView(source, R.id.display_land_ptz_focus_add_iv, "field 'mPtzAddList'"), 
        Utils.findRequiredView(source, R.id.display_land_ptz_aperture_add_iv, "field 'mPtzAddList'"));
    // Three entries only, the zoom, focal-distance and aperture minus icons in that order,
    // matching indexes 0 to 2 of mPtzLessList.
    target.mPtzLessIvList = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.display_ptz_zoom_less_iv, "field 'mPtzLessIvList'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.display_ptz_focal_distance_less_iv, "field 'mPtzLessIvList'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.display_ptz_aperture_less_iv, "field 'mPtzLessIvList'", ImageView.class));
    // Same three-entry order as mPtzLessIvList, for the plus icons.
    target.mPtzAddIvList = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.display_ptz_zoom_add_iv, "field 'mPtzAddIvList'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.display_ptz_focal_distance_add_iv, "field 'mPtzAddIvList'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.display_ptz_aperture_add_iv, "field 'mPtzAddIvList'", ImageView.class));
    // Direction order is up, down, left, right, and mPtzActionIvList below uses the same order, so
    // index i names a frame and its icon.
    target.mPtzActionFlList = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.display_ptz_up_fl, "field 'mPtzActionFlList'", FrameLayout.class), 
        Utils.findRequiredViewAsType(source, R.id.display_ptz_down_fl, "field 'mPtzActionFlList'", FrameLayout.class), 
        Utils.findRequiredViewAsType(source, R.id.display_ptz_left_fl, "field 'mPtzActionFlList'", FrameLayout.class), 
        Utils.findRequiredViewAsType(source, R.id.display_ptz_right_fl, "field 'mPtzActionFlList'", FrameLayout.class));
    target.mPtzActionIvList = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.display_ptz_up_iv, "field 'mPtzActionIvList'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.display_ptz_down_iv, "field 'mPtzActionIvList'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.display_ptz_left_iv, "field 'mPtzActionIvList'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.display_ptz_right_iv, "field 'mPtzActionIvList'", ImageView.class));
  }

  /**
   * These six are declared after the constructor but written inside it; having no initializers,
   * nothing resets them after the constructor body assigns them.
   */
  private View playStateView;

  private View talkModeView;

  private View ptzSpeedView;

  private View talkHangupView;

  private View titleBackView;

  private View ptzCruiseView;

  /**
   * Overrides the parent's unbind and calls it last, so subclass fields are cleared while the
   * parent bindings still exist.
   */
  @Override
  public void unbind() {
    BaseDisplayActivity target = this.target;
    // A second call finds target already null and throws, so callers must unbind exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before any other work, so even if a later step throws, a repeat call is rejected
    // rather than run twice.
    this.target = null;

    // Dropping the activity's references lets the views and their layout tree be collected once
    // the window goes away, even if the activity object lives on.
    target.mTitleBgFl = null;
    target.mTitleTv = null;
    target.mDisplayInfoFl = null;
    target.displayNetworkTv = null;
    target.displayNetworkIv = null;
    target.displayPowerLl = null;
    target.displayPowerIv = null;
    target.displayPowerTv = null;
    target.mInfoRecyclerView = null;
    target.mDisplayViewFl = null;
    target.mJAGlDisplay = null;
    target.mDisplayPlayStateIv = null;
    target.mDisplayBottomBaseLl = null;
    target.mDisplayTalkFl = null;
    target.mDisplayTalkIv = null;
    target.mModeFl = null;
    target.mModeTalkLl = null;
    target.mModeCloudControlLl = null;
    target.mModeCloudControFl = null;
    target.mTimeBarLl = null;
    target.mDateTimeBarTime = null;
    target.mDisplayCurrentTimeTv = null;
    target.mDisplayRecordTimeTv = null;
    target.mDisplayModeTalkFl = null;
    target.mTalkIv = null;
    target.mDisplayBottomActionLl = null;
    target.mDisplayPtzLl = null;
    target.mDisplayPtzControlLl = null;
    target.mDisplayLandPtzControlLl = null;
    target.mDisplayPtzZoomTv = null;
    target.mDisplayPtzFocusTv = null;
    target.mDisplayLandPtzZoomTv = null;
    target.mDisplayLandPtzFocusTv = null;
    target.mDisplayLandZoomActionLl = null;
    target.mDisplayLandFocusActionLl = null;
    target.mDisplayLandApertureActionLl = null;
    target.mDisplayLandPtzZoomIv = null;
    target.mDisplayLandPtzFocusIv = null;
    target.mDisplayLandPtzApertureIv = null;
    target.mDisplayPtzRemoteSensor = null;
    target.mDisplayPtzBackFl = null;
    target.mDisplayPtzCruiseIv = null;
    target.mPtzSpeedFl = null;
    target.mDisplayTalkLl = null;
    target.mDisplayTalkHangupLl = null;
    target.mDisplayTalkHangupIv = null;
    target.mDisplayTalkHangupTv = null;
    target.mDisplayTalkTalkLl = null;
    target.mDisplayTalkTalkIv = null;
    target.mDisplayTalkTalkTv = null;
    target.mPtzLessList = null;
    target.mPtzAddList = null;
    target.mPtzLessIvList = null;
    target.mPtzAddIvList = null;
    target.mPtzActionFlList = null;
    target.mPtzActionIvList = null;

    // Detaching each listener stops a late tap from calling into the activity after its fields are
    // null; the private reference is then dropped too.
    playStateView.setOnClickListener(null);
    playStateView = null;
    talkModeView.setOnClickListener(null);
    talkModeView = null;
    ptzSpeedView.setOnClickListener(null);
    ptzSpeedView = null;
    talkHangupView.setOnClickListener(null);
    talkHangupView = null;
    titleBackView.setOnClickListener(null);
    titleBackView = null;
    ptzCruiseView.setOnClickListener(null);
    ptzCruiseView = null;

    // Parent unbind runs last, mirroring the constructor, where the parent bound first.
    super.unbind();
  }
}
