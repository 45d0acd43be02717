/*
 * Connects CommonDisplayActivityV2 to its layout by resource id. The constructor first lets the
 * base binding resolve the fields it owns. It then finds each view of this screen, casts it into
 * the matching activity field, and gives some views debounced click listeners that forward to the
 * activity's handler methods. Every view that gets a listener is also kept in a private field
 * here, so unbind can reach it later. The expected order is one construction after the activity's
 * layout is in place, then exactly one unbind. Unbind nulls the activity fields, detaches the
 * listeners and finishes by calling the base class.
 */
package com.app.jagles.sdk.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;
import com.app.jagles.sdk.activity.base.BasePlayActivityV2_ViewBinding;
import com.app.jagles.sdk.widget.DateTimeBarView;
import com.app.jagles.sdk.widget.JARecyclerView;
import com.app.jagles.sdk.widget.JARemoteSensorV2;
import com.app.jagles.sdk.widget.ScreenshotNotifyView;

/**
 * Holds the bound activity plus one View reference per view that received a click listener. Unbind
 * nulls the activity fields before it removes the listeners, and the back container never had an
 * activity field, so these references are the only way it can still reach those views.
 */
public class CommonDisplayActivityV2_ViewBinding extends BasePlayActivityV2_ViewBinding {
  /**
   * Non-null from construction until the first unbind. Unbind sets it to null and uses that to
   * reject a second call.
   */
  private CommonDisplayActivityV2 target;

  /**
   * Each View field from here down pairs with exactly one listener set in the constructor. Unbind
   * clears it with the same pattern each time: first remove the listener, then drop the reference.
   */
  private View cruiseIvView;

  private View fullScreenIvView;

  private View playIvView;

  private View playbackPreviousIvView;

  private View playbackDateIvView;

  private View playbackTimeTvView;

  private View playbackRecordTimeTvView;

  private View playbackNextIvView;

  private View playbackSeekerIvView;

  private View screenshotSnvView;

  private View playErrorBtnView;

  /**
   * The back container has a click listener but no activity field, so this reference is the only
   * handle unbind has on it.
   */
  private View commonTitleBackFlView;

  /**
   * Searches from the window's decor view, which covers the whole window hierarchy. The activity's
   * layout must already be set, otherwise the required lookups below find nothing and throw.
   */
  public CommonDisplayActivityV2_ViewBinding(CommonDisplayActivityV2 target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every lookup in this constructor is required. A missing id, or a view whose class does not fit
   * the requested type, stops construction with an exception, and its message uses the quoted
   * field and method description.
   */
  public CommonDisplayActivityV2_ViewBinding(final CommonDisplayActivityV2 target, View source) {
    // The base binding runs first, so the part of the activity it owns is wired before this class
    // adds its own fields and listeners.
    super(target, source);

    this.target = target;

    // Scratch reference used for each view that also needs a listener. The raw View is found once,
    // cast into the activity field, saved in a binding field and then given its listener.
    View view;
    // Views with no click handling are found and cast in one step. The class passed in must be the
    // view's class in the layout or a superclass of it, or binding fails.
    target.mTitleBgFl = Utils.findRequiredViewAsType(source, R.id.common_title_bg_fl, "field 'mTitleBgFl'", FrameLayout.class);
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.common_title_tv, "field 'mTitleTv'", TextView.class);
    target.mCommonTitleBackIv = Utils.findRequiredViewAsType(source, R.id.common_title_back_iv, "field 'mCommonTitleBackIv'", ImageView.class);
    target.mSettingsIv = Utils.findRequiredViewAsType(source, R.id.common_title_right_iv, "field 'mSettingsIv'", ImageView.class);
    target.mDisplayAreaFl = Utils.findRequiredViewAsType(source, R.id.display_area_fl, "field 'mDisplayAreaFl'", FrameLayout.class);
    target.mDisplayFloatSnapshotThumbIv = Utils.findRequiredViewAsType(source, R.id.display_float_snapshot_thumb_iv, "field 'mDisplayFloatSnapshotThumbIv'", ImageView.class);
    // Bound as a plain View with no cast, so any view class in the layout satisfies this field.
    target.mDisplayFloatRecordStatusV = Utils.findRequiredView(source, R.id.display_float_record_status_v, "field 'mDisplayFloatRecordStatusV'");
    target.mDisplayFloatRecordStatusTv = Utils.findRequiredViewAsType(source, R.id.display_float_record_status_tv, "field 'mDisplayFloatRecordStatusTv'", TextView.class);
    target.mDisplayFloatRecordStatusLl = Utils.findRequiredViewAsType(source, R.id.display_float_record_status_ll, "field 'mDisplayFloatRecordStatusLl'", LinearLayout.class);
    target.mDisplayFloatVoiceStatusIv = Utils.findRequiredViewAsType(source, R.id.display_float_voice_status_iv, "field 'mDisplayFloatVoiceStatusIv'", ImageView.class);
    target.mDisplayFloatVoiceStatusTv = Utils.findRequiredViewAsType(source, R.id.display_float_voice_status_tv, "field 'mDisplayFloatVoiceStatusTv'", TextView.class);
    target.mDisplayFloatVoiceStatusLl = Utils.findRequiredViewAsType(source, R.id.display_float_voice_status_ll, "field 'mDisplayFloatVoiceStatusLl'", LinearLayout.class);
    target.mDisplayFloatPageTv = Utils.findRequiredViewAsType(source, R.id.display_float_page_tv, "field 'mDisplayFloatPageTv'", TextView.class);
    target.mDisplayFloatPageLl = Utils.findRequiredViewAsType(source, R.id.display_float_page_ll, "field 'mDisplayFloatPageLl'", LinearLayout.class);
    target.mDisplayFloatNetworkTv = Utils.findRequiredViewAsType(source, R.id.display_float_network_tv, "field 'mDisplayFloatNetworkTv'", TextView.class);
    target.mDisplayFloatNetworkIv = Utils.findRequiredViewAsType(source, R.id.display_float_network_iv, "field 'mDisplayFloatNetworkIv'", ImageView.class);
    target.mDisplayFloatNetworkLl = Utils.findRequiredViewAsType(source, R.id.display_float_network_ll, "field 'mDisplayFloatNetworkLl'", LinearLayout.class);
    // The description names both the field and the handler, so a missing view produces an error
    // that mentions both.
    view = Utils.findRequiredView(source, R.id.display_float_cruise_iv, "field 'mDisplayFloatCruiseIv' and method 'onCruiseClicked'");
    target.mDisplayFloatCruiseIv = Utils.castView(view, R.id.display_float_cruise_iv, "field 'mDisplayFloatCruiseIv'", ImageView.class);
    cruiseIvView = view;
    // ButterKnife's DebouncingOnClickListener shares one enabled flag across all its instances and
    // re-enables it by posting to the main thread. A second tap on any debounced view before that
    // post runs is therefore ignored. For example, cruise and full screen cannot both fire in the
    // same frame.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The anonymous listener captures target directly. The view holding it therefore keeps the
        // activity reachable until unbind detaches it.
        target.onCruiseClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.display_float_full_screen_iv, "field 'mDisplayFloatFullScreenIv' and method 'onFullScreenClicked'");
    target.mDisplayFloatFullScreenIv = Utils.castView(view, R.id.display_float_full_screen_iv, "field 'mDisplayFloatFullScreenIv'", ImageView.class);
    fullScreenIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFullScreenClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.display_float_play_iv, "field 'mDisplayFloatPlayIv' and method 'onPlayClicked'");
    target.mDisplayFloatPlayIv = Utils.castView(view, R.id.display_float_play_iv, "field 'mDisplayFloatPlayIv'", ImageView.class);
    playIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The handler receives the clicked view, unlike the cruise and full-screen handlers, which
        // take no argument.
        target.onPlayClicked(v);
      }
    });
    // Plain lookups for the control, talk, PTZ and media panels follow. They get no listeners
    // here, so any interaction with them is set up elsewhere.
    target.mDisplayFloatFl = Utils.findRequiredViewAsType(source, R.id.display_float_fl, "field 'mDisplayFloatFl'", FrameLayout.class);
    target.mDisplayFunctionControlRv = Utils.findRequiredViewAsType(source, R.id.display_function_control_rv, "field 'mDisplayFunctionControlRv'", JARecyclerView.class);
    target.mDisplayFunctionControl2Fl = Utils.findRequiredViewAsType(source, R.id.display_function_control2_fl, "field 'mDisplayFunctionControl2Fl'", FrameLayout.class);
    target.mDisplayFunctionControl2Rv = Utils.findRequiredViewAsType(source, R.id.display_function_control2_rv, "field 'mDisplayFunctionControl2Rv'", JARecyclerView.class);
    target.mDisplayFunctionTalkFl = Utils.findRequiredViewAsType(source, R.id.display_function_talk_fl, "field 'mDisplayFunctionTalkFl'", FrameLayout.class);
    target.mDisplayFunctionTalkRv = Utils.findRequiredViewAsType(source, R.id.display_function_talk_rv, "field 'mDisplayFunctionTalkRv'", JARecyclerView.class);
    target.mDisplayPtzControlFl = Utils.findRequiredViewAsType(source, R.id.display_ptz_control_fl, "field 'mDisplayPtzControlFl'", FrameLayout.class);
    target.mDisplayPtzControlIv = Utils.findRequiredViewAsType(source, R.id.display_ptz_control_iv, "field 'mDisplayPtzControlIv'", ImageView.class);
    target.mDisplayPtzControlRv = Utils.findRequiredViewAsType(source, R.id.display_ptz_control_rv, "field 'mDisplayPtzControlRv'", JARecyclerView.class);
    target.mDisplayPtzControl2Rv = Utils.findRequiredViewAsType(source, R.id.display_ptz_control2_rv, "field 'mDisplayPtzControl2Rv'", JARecyclerView.class);
    // Typed as JARemoteSensorV2, so the layout must declare that widget class, or a subclass of
    // it, for this id.
    target.mDisplayPtzControlSensorV = Utils.findRequiredViewAsType(source, R.id.display_ptz_control_sensor_v, "field 'mDisplayPtzControlSensorV'", JARemoteSensorV2.class);
    target.mDisplayFunctionPtzPresetFl = Utils.findRequiredViewAsType(source, R.id.display_function_ptz_preset_fl, "field 'mDisplayFunctionPtzPresetFl'", FrameLayout.class);
    target.mDisplayPtzAdjustZoomDecIv = Utils.findRequiredViewAsType(source, R.id.display_ptz_adjust_zoom_dec_iv, "field 'mDisplayPtzAdjustZoomDecIv'", ImageView.class);
    target.mDisplayPtzAdjustZoomTv = Utils.findRequiredViewAsType(source, R.id.display_ptz_adjust_zoom_tv, "field 'mDisplayPtzAdjustZoomTv'", TextView.class);
    target.mDisplayPtzAdjustZoomSubIv = Utils.findRequiredViewAsType(source, R.id.display_ptz_adjust_zoom_sub_iv, "field 'mDisplayPtzAdjustZoomSubIv'", ImageView.class);
    target.mDisplayPtzAdjustFocusDecIv = Utils.findRequiredViewAsType(source, R.id.display_ptz_adjust_focus_dec_iv, "field 'mDisplayPtzAdjustFocusDecIv'", ImageView.class);
    target.mDisplayPtzAdjustFocusTv = Utils.findRequiredViewAsType(source, R.id.display_ptz_adjust_focus_tv, "field 'mDisplayPtzAdjustFocusTv'", TextView.class);
    target.mDisplayPtzAdjustFocusSubIv = Utils.findRequiredViewAsType(source, R.id.display_ptz_adjust_focus_sub_iv, "field 'mDisplayPtzAdjustFocusSubIv'", ImageView.class);
    // Bound as a ScrollView, so the layout entry for this id must be a ScrollView or a subclass of
    // it.
    target.mDisplayPtzAdjustFl = Utils.findRequiredViewAsType(source, R.id.display_ptz_adjust_fl, "field 'mDisplayPtzAdjustFl'", ScrollView.class);
    target.mDisplayPtzAdjustScaleDecIv = Utils.findRequiredViewAsType(source, R.id.display_ptz_adjust_scale_dec_iv, "field 'mDisplayPtzAdjustScaleDecIv'", ImageView.class);
    target.mDisplayPtzAdjustScaleTv = Utils.findRequiredViewAsType(source, R.id.display_ptz_adjust_scale_tv, "field 'mDisplayPtzAdjustScaleTv'", TextView.class);
    target.mDisplayPtzAdjustScaleSubIv = Utils.findRequiredViewAsType(source, R.id.display_ptz_adjust_scale_sub_iv, "field 'mDisplayPtzAdjustScaleSubIv'", ImageView.class);
    target.mDisplayFunctionMediaFl = Utils.findRequiredViewAsType(source, R.id.display_function_media_fl, "field 'mDisplayFunctionMediaFl'", FrameLayout.class);
    target.mDisplayFunctionControl3Rv = Utils.findRequiredViewAsType(source, R.id.display_function_control3_rv, "field 'mDisplayFunctionControl3Rv'", JARecyclerView.class);
    target.mDisplayFunctionControlLl = Utils.findRequiredViewAsType(source, R.id.display_function_control_ll, "field 'mDisplayFunctionControlLl'", LinearLayout.class);
    // The next five listener bindings form the playback date row. Previous day and next day each
    // have their own handler, while the date icon and both time labels share onDateClicked.
    view = Utils.findRequiredView(source, R.id.display_function_playback_previous_iv, "field 'mDisplayFunctionPlaybackPreviousIv' and method 'onPreviousDayClicked'");
    target.mDisplayFunctionPlaybackPreviousIv = Utils.castView(view, R.id.display_function_playback_previous_iv, "field 'mDisplayFunctionPlaybackPreviousIv'", ImageView.class);
    playbackPreviousIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPreviousDayClicked(v);
      }
    });
    // Passing v lets onDateClicked see which of its three sources was tapped.
    view = Utils.findRequiredView(source, R.id.display_function_playback_date_iv, "field 'mDisplayFunctionPlaybackDateIv' and method 'onDateClicked'");
    target.mDisplayFunctionPlaybackDateIv = Utils.castView(view, R.id.display_function_playback_date_iv, "field 'mDisplayFunctionPlaybackDateIv'", ImageView.class);
    playbackDateIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDateClicked(v);
      }
    });
    // Same handler as the date icon just above. This label is cast to TextView rather than
    // ImageView.
    view = Utils.findRequiredView(source, R.id.display_function_playback_time_tv, "field 'mDisplayFunctionPlaybackTimeTv' and method 'onDateClicked'");
    target.mDisplayFunctionPlaybackTimeTv = Utils.castView(view, R.id.display_function_playback_time_tv, "field 'mDisplayFunctionPlaybackTimeTv'", TextView.class);
    playbackTimeTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDateClicked(v);
      }
    });
    // The third view routed to onDateClicked. Each of the three keeps its own binding field so
    // each listener can be removed separately.
    view = Utils.findRequiredView(source, R.id.display_function_playback_record_time_tv, "field 'mDisplayFunctionPlaybackRecordTimeTv' and method 'onDateClicked'");
    target.mDisplayFunctionPlaybackRecordTimeTv = Utils.castView(view, R.id.display_function_playback_record_time_tv, "field 'mDisplayFunctionPlaybackRecordTimeTv'", TextView.class);
    playbackRecordTimeTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDateClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.display_function_playback_next_iv, "field 'mDisplayFunctionPlaybackNextIv' and method 'onNextDayClicked'");
    target.mDisplayFunctionPlaybackNextIv = Utils.castView(view, R.id.display_function_playback_next_iv, "field 'mDisplayFunctionPlaybackNextIv'", ImageView.class);
    playbackNextIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNextDayClicked(v);
      }
    });
    // The time row container and the DateTimeBarView timeline get no listener in this binding.
    target.mDisplayFunctionPlaybackTimeLl = Utils.findRequiredViewAsType(source, R.id.display_function_playback_time_ll, "field 'mDisplayFunctionPlaybackTimeLl'", LinearLayout.class);
    target.mDisplayFunctionPlaybackTimeBarV = Utils.findRequiredViewAsType(source, R.id.display_function_playback_time_bar_v, "field 'mDisplayFunctionPlaybackTimeBarV'", DateTimeBarView.class);
    // The seeker icon is the last playback control with a listener. Its handler, like the other
    // playback handlers, receives the tapped view.
    view = Utils.findRequiredView(source, R.id.display_function_playback_seeker_iv, "field 'mDisplayFunctionPlaybackSeekerIv' and method 'onTimebarSeekerClicked'");
    target.mDisplayFunctionPlaybackSeekerIv = Utils.castView(view, R.id.display_function_playback_seeker_iv, "field 'mDisplayFunctionPlaybackSeekerIv'", ImageView.class);
    playbackSeekerIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTimebarSeekerClicked(v);
      }
    });
    // Landscape-mode containers, recycler views and the landscape sensor widget follow as plain
    // lookups.
    target.mDisplayFunctionPlaybackFl = Utils.findRequiredViewAsType(source, R.id.display_function_playback_fl, "field 'mDisplayFunctionPlaybackFl'", LinearLayout.class);
    target.mDisplayFunctionControlLandFl = Utils.findRequiredViewAsType(source, R.id.display_function_control_land_fl, "field 'mDisplayFunctionControlLandFl'", FrameLayout.class);
    target.mDisplayFunctionControlLandMainRv = Utils.findRequiredViewAsType(source, R.id.display_function_control_land_main_rv, "field 'mDisplayFunctionControlLandMainRv'", JARecyclerView.class);
    target.mDisplayFunctionControlLandPlaybackRv = Utils.findRequiredViewAsType(source, R.id.display_function_control_land_playback_rv, "field 'mDisplayFunctionControlLandPlaybackRv'", JARecyclerView.class);
    target.mDisplayFunctionPTZControlLandSensorV = Utils.findRequiredViewAsType(source, R.id.display_function_ptz_control_land_sensor_v, "field 'mDisplayFunctionPTZControlLandSensorV'", JARemoteSensorV2.class);
    // The screenshot notification view is both stored and clickable. Its field is typed
    // ScreenshotNotifyView, so the layout must declare that class for this id.
    view = Utils.findRequiredView(source, R.id.screenshot_snv, "field 'mScreenshotNotifyView' and method 'onScreenshotClick'");
    target.mScreenshotNotifyView = Utils.castView(view, R.id.screenshot_snv, "field 'mScreenshotNotifyView'", ScreenshotNotifyView.class);
    screenshotSnvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onScreenshotClick();
      }
    });
    // Talk status, play error, bad network and replay views are plain lookups, except for the
    // error button below.
    target.mDisplayFloatTalkStatusLl = Utils.findRequiredViewAsType(source, R.id.display_float_talk_status_ll, "field 'mDisplayFloatTalkStatusLl'", LinearLayout.class);
    target.mDisplayFloatTalkStatusIv = Utils.findRequiredViewAsType(source, R.id.display_float_talk_status_iv, "field 'mDisplayFloatTalkStatusIv'", ImageView.class);
    target.mDisplayFloatTalkStatusTv = Utils.findRequiredViewAsType(source, R.id.display_float_talk_status_tv, "field 'mDisplayFloatTalkStatusTv'", TextView.class);
    // Cast to FrameLayout. The check runs against the view's real class in the layout, so changing
    // this field's type also means the layout must fit the new type.
    target.mDisplayFloatPlayErrorLl = Utils.findRequiredViewAsType(source, R.id.display_float_play_error_fl, "field 'mDisplayFloatPlayErrorLl'", FrameLayout.class);
    target.mDisplayFloatPlayErrorTv = Utils.findRequiredViewAsType(source, R.id.display_float_play_error_tv, "field 'mDisplayFloatPlayErrorTv'", TextView.class);
    // Cast to TextView, so a Button or any other TextView subclass in the layout also fits here.
    view = Utils.findRequiredView(source, R.id.display_float_play_error_btn, "field 'mDisplayFloatErrorBtn' and method 'onPlayErrorHelp'");
    target.mDisplayFloatErrorBtn = Utils.castView(view, R.id.display_float_play_error_btn, "field 'mDisplayFloatErrorBtn'", TextView.class);
    playErrorBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Takes no argument, so the handler cannot tell which view was tapped. Only this one view
        // calls it.
        target.onPlayErrorHelp();
      }
    });
    target.mDisplayFloatBadNetworkTv = Utils.findRequiredViewAsType(source, R.id.display_float_bad_network_tip_tv, "field 'mDisplayFloatBadNetworkTv'", TextView.class);
    target.mDisplayFloatReplayLl = Utils.findRequiredViewAsType(source, R.id.display_float_replay_ll, "field 'mDisplayFloatReplayLl'", LinearLayout.class);
    target.mDisplayFloatReplayTv = Utils.findRequiredViewAsType(source, R.id.display_float_replay_tip_tv, "field 'mDisplayFloatReplayTv'", TextView.class);
    // Only a listener is bound for the back container, with no activity field, which is why the
    // error description mentions just the method.
    view = Utils.findRequiredView(source, R.id.common_title_back_fl, "method 'onBackClicked'");
    commonTitleBackFlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The back handler receives the tapped view. It is the last listener bound and the last
        // one removed in unbind.
        target.onBackClicked(v);
      }
    });
  }

  /**
   * Releases everything the constructor set up. It must run exactly once after construction.
   */
  @Override
  public void unbind() {
    CommonDisplayActivityV2 target = this.target;
    // Without this guard a second call would reach the listener views below, which are already
    // null, and fail with a NullPointerException instead of this clear message.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so the guard above rejects any later call.
    this.target = null;

    // Nulls every activity field the constructor assigned, in the same order, so the activity no
    // longer points at these views.
    target.mTitleBgFl = null;
    target.mTitleTv = null;
    target.mCommonTitleBackIv = null;
    target.mSettingsIv = null;
    target.mDisplayAreaFl = null;
    target.mDisplayFloatSnapshotThumbIv = null;
    target.mDisplayFloatRecordStatusV = null;
    target.mDisplayFloatRecordStatusTv = null;
    target.mDisplayFloatRecordStatusLl = null;
    target.mDisplayFloatVoiceStatusIv = null;
    target.mDisplayFloatVoiceStatusTv = null;
    target.mDisplayFloatVoiceStatusLl = null;
    target.mDisplayFloatPageTv = null;
    target.mDisplayFloatPageLl = null;
    target.mDisplayFloatNetworkTv = null;
    target.mDisplayFloatNetworkIv = null;
    target.mDisplayFloatNetworkLl = null;
    target.mDisplayFloatCruiseIv = null;
    target.mDisplayFloatFullScreenIv = null;
    target.mDisplayFloatPlayIv = null;
    target.mDisplayFloatFl = null;
    target.mDisplayFunctionControlRv = null;
    target.mDisplayFunctionControl2Fl = null;
    target.mDisplayFunctionControl2Rv = null;
    target.mDisplayFunctionTalkFl = null;
    target.mDisplayFunctionTalkRv = null;
    target.mDisplayPtzControlFl = null;
    target.mDisplayPtzControlIv = null;
    target.mDisplayPtzControlRv = null;
    target.mDisplayPtzControl2Rv = null;
    target.mDisplayPtzControlSensorV = null;
    target.mDisplayFunctionPtzPresetFl = null;
    target.mDisplayPtzAdjustZoomDecIv = null;
    target.mDisplayPtzAdjustZoomTv = null;
    target.mDisplayPtzAdjustZoomSubIv = null;
    target.mDisplayPtzAdjustFocusDecIv = null;
    target.mDisplayPtzAdjustFocusTv = null;
    target.mDisplayPtzAdjustFocusSubIv = null;
    target.mDisplayPtzAdjustFl = null;
    target.mDisplayPtzAdjustScaleDecIv = null;
    target.mDisplayPtzAdjustScaleTv = null;
    target.mDisplayPtzAdjustScaleSubIv = null;
    target.mDisplayFunctionMediaFl = null;
    target.mDisplayFunctionControl3Rv = null;
    target.mDisplayFunctionControlLl = null;
    target.mDisplayFunctionPlaybackPreviousIv = null;
    target.mDisplayFunctionPlaybackDateIv = null;
    target.mDisplayFunctionPlaybackTimeTv = null;
    target.mDisplayFunctionPlaybackRecordTimeTv = null;
    target.mDisplayFunctionPlaybackNextIv = null;
    target.mDisplayFunctionPlaybackTimeLl = null;
    target.mDisplayFunctionPlaybackTimeBarV = null;
    target.mDisplayFunctionPlaybackSeekerIv = null;
    target.mDisplayFunctionPlaybackFl = null;
    target.mDisplayFunctionControlLandFl = null;
    target.mDisplayFunctionControlLandMainRv = null;
    target.mDisplayFunctionControlLandPlaybackRv = null;
    target.mDisplayFunctionPTZControlLandSensorV = null;
    target.mScreenshotNotifyView = null;
    target.mDisplayFloatTalkStatusLl = null;
    target.mDisplayFloatTalkStatusIv = null;
    target.mDisplayFloatTalkStatusTv = null;
    target.mDisplayFloatPlayErrorLl = null;
    target.mDisplayFloatPlayErrorTv = null;
    target.mDisplayFloatErrorBtn = null;
    target.mDisplayFloatBadNetworkTv = null;
    target.mDisplayFloatReplayLl = null;
    target.mDisplayFloatReplayTv = null;

    // Removing each listener breaks the link from view to listener to activity that the anonymous
    // classes created. The reference is then dropped, so this binding holds no views afterwards.
    cruiseIvView.setOnClickListener(null);
    cruiseIvView = null;
    fullScreenIvView.setOnClickListener(null);
    fullScreenIvView = null;
    playIvView.setOnClickListener(null);
    playIvView = null;
    // The playback row listeners are removed in the order they were bound, including all three
    // views that shared onDateClicked.
    playbackPreviousIvView.setOnClickListener(null);
    playbackPreviousIvView = null;
    playbackDateIvView.setOnClickListener(null);
    playbackDateIvView = null;
    playbackTimeTvView.setOnClickListener(null);
    playbackTimeTvView = null;
    playbackRecordTimeTvView.setOnClickListener(null);
    playbackRecordTimeTvView = null;
    playbackNextIvView.setOnClickListener(null);
    playbackNextIvView = null;
    playbackSeekerIvView.setOnClickListener(null);
    playbackSeekerIvView = null;
    // Screenshot, error button and back container follow, the same pattern as above.
    screenshotSnvView.setOnClickListener(null);
    screenshotSnvView = null;
    playErrorBtnView.setOnClickListener(null);
    playErrorBtnView = null;
    commonTitleBackFlView.setOnClickListener(null);
    commonTitleBackFlView = null;

    // Called last, reversing the constructor's order: this class undoes its own bindings before
    // the base class undoes the ones it made.
    super.unbind();
  }
}
