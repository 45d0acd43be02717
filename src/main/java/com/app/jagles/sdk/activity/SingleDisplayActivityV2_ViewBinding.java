/*
 * Connects SingleDisplayActivityV2's light-control panel, battery and signal overlays and title
 * menu button to the activity through ButterKnife, after CommonDisplayActivityV2_ViewBinding has
 * bound its part. The light panel exists twice, as a plain set and a set with _land ids, and each
 * control in both sets gets its own lookup, field and listener. Eight light-mode buttons all
 * forward to onClickLightControl. The same eight buttons are also gathered into two ordered
 * TextView lists. unbind clears this class's fields and listeners, then calls the superclass, and
 * throws if called a second time.
 */
package com.app.jagles.sdk.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;

public class SingleDisplayActivityV2_ViewBinding extends CommonDisplayActivityV2_ViewBinding {
  /**
   * Bound activity. It is non-null from construction until the first unbind, which uses the null
   * to reject repeat calls.
   */
  private SingleDisplayActivityV2 target;

  /**
   * Each view with a listener is kept so unbind can detach it. These eleven fields cover the menu
   * button, the light back button, eight mode buttons and the signal cancel icon.
   */
  private View commonTitleRight2FlView;

  private View lightControlBackIvView;

  private View lightControlSwitchOnView;

  private View lightControlSwitchOffView;

  private View lightControlAutoView;

  private View lightControlIntelligentView;

  private View lightControlSwitchOnLandView;

  private View lightControlSwitchOffLandView;

  private View lightControlAutoLandView;

  private View lightControlIntelligentLandView;

  private View signalCancelIvView;

  /**
   * Uses the window's decor view as the search root, so setContentView must already have run or
   * the first required lookup throws.
   */
  public SingleDisplayActivityV2_ViewBinding(SingleDisplayActivityV2 target) {
    this(target, target.getWindow().getDecorView());
  }

  public SingleDisplayActivityV2_ViewBinding(final SingleDisplayActivityV2 target, View source) {
    // The superclass binds first, so its views are in place before this class adds the light and
    // overlay views.
    super(target, source);

    this.target = target;

    // Each portrait light view has a _land partner bound right after it, and both are required.
    // The portrait container must be a NestedScrollView, while the landscape one must be a
    // LinearLayout, or the typed lookup throws.
    target.mLightControlLl = Utils.findRequiredViewAsType(source, R.id.display_light_control_fl, "field 'mLightControlLl'", NestedScrollView.class);
    target.mLightControlLandLl = Utils.findRequiredViewAsType(source, R.id.display_light_control_land_fl, "field 'mLightControlLandLl'", LinearLayout.class);
    target.mLightControlTitleTv = Utils.findRequiredViewAsType(source, R.id.light_control_title_tv, "field 'mLightControlTitleTv'", TextView.class);
    target.mLightControlTitleLandTv = Utils.findRequiredViewAsType(source, R.id.light_control_title_land_tv, "field 'mLightControlTitleLandTv'", TextView.class);
    target.mProgressTv = Utils.findRequiredViewAsType(source, R.id.progress_num_tv, "field 'mProgressTv'", TextView.class);
    target.mProgressLandTv = Utils.findRequiredViewAsType(source, R.id.progress_num_land_tv, "field 'mProgressLandTv'", TextView.class);
    // Both seek bars are only stored; no change listener is attached in this binding.
    target.mLightProgressBar = Utils.findRequiredViewAsType(source, R.id.light_progress_bar, "field 'mLightProgressBar'", SeekBar.class);
    target.mLightProgressBarLand = Utils.findRequiredViewAsType(source, R.id.light_progress_bar_land, "field 'mLightProgressBarLand'", SeekBar.class);
    target.mLightBottomFl = Utils.findRequiredViewAsType(source, R.id.light_control_bottom_fl, "field 'mLightBottomFl'", FrameLayout.class);
    target.mLightBottomLandFl = Utils.findRequiredViewAsType(source, R.id.light_control_bottom_land_fl, "field 'mLightBottomLandFl'", FrameLayout.class);
    target.mLightControlBrightTv = Utils.findRequiredViewAsType(source, R.id.light_control_bright_tv, "field 'mLightControlBrightTv'", TextView.class);
    target.mLightControlBrightLandTv = Utils.findRequiredViewAsType(source, R.id.light_control_bright_land_tv, "field 'mLightControlBrightLandTv'", TextView.class);
    // The title's right2 frame is both stored as mSettingsFl and wired to onClickMoreMenu from a
    // single lookup.
    View view = Utils.findRequiredView(source, R.id.common_title_right2_fl, "field 'mSettingsFl' and method 'onClickMoreMenu'");
    target.mSettingsFl = Utils.castView(view, R.id.common_title_right2_fl, "field 'mSettingsFl'", FrameLayout.class);
    commonTitleRight2FlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMoreMenu(p0);
      }
    });
    // Battery, signal and network-flow overlay views are looked up by type only and get no
    // listeners here.
    target.mBatteryFl = Utils.findRequiredViewAsType(source, R.id.display_float_battery_fv, "field 'mBatteryFl'", LinearLayout.class);
    target.mBatteryIv = Utils.findRequiredViewAsType(source, R.id.display_float_battery_iv, "field 'mBatteryIv'", ImageView.class);
    target.mBatteryTv = Utils.findRequiredViewAsType(source, R.id.display_float_battery_tv, "field 'mBatteryTv'", TextView.class);
    target.mSignalLl = Utils.findRequiredViewAsType(source, R.id.display_float_signal_ll, "field 'mSignalLl'", LinearLayout.class);
    target.mFloatNetworkFlow = Utils.findRequiredViewAsType(source, R.id.display_float_network_flow_ll, "field 'mFloatNetworkFlow'", LinearLayout.class);
    target.mNetworkFlowTv = Utils.findRequiredViewAsType(source, R.id.display_float_network_flow_tv, "field 'mNetworkFlowTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.light_control_back_iv, "method 'onLightControlBack'");
    lightControlBackIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLightControlBack();
      }
    });
    // Eight buttons, four per orientation, share onClickLightControl. Each call passes the tapped
    // view, so the handler can tell which mode and which orientation was chosen.
    view = Utils.findRequiredView(source, R.id.light_control_switch_on, "method 'onClickLightControl'");
    lightControlSwitchOnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickLightControl(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.light_control_switch_off, "method 'onClickLightControl'");
    lightControlSwitchOffView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickLightControl(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.light_control_auto, "method 'onClickLightControl'");
    lightControlAutoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickLightControl(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.light_control_intelligent, "method 'onClickLightControl'");
    lightControlIntelligentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickLightControl(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.light_control_switch_on_land, "method 'onClickLightControl'");
    lightControlSwitchOnLandView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickLightControl(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.light_control_switch_off_land, "method 'onClickLightControl'");
    lightControlSwitchOffLandView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickLightControl(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.light_control_auto_land, "method 'onClickLightControl'");
    lightControlAutoLandView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickLightControl(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.light_control_intelligent_land, "method 'onClickLightControl'");
    lightControlIntelligentLandView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickLightControl(p0);
      }
    });
    // The cancel icon on the signal overlay forwards the tapped view to clickSignalCancel.
    view = Utils.findRequiredView(source, R.id.display_float_signal_cancel_iv, "method 'clickSignalCancel'");
    signalCancelIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSignalCancel(p0);
      }
    });
    // The four ids wired above are looked up again as TextView, so they must be TextViews in the
    // layout. The list order is on, off, auto, intelligent, and index i in mListTv matches index i
    // in mListLandTv.
    target.mListTv = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.light_control_switch_on, "field 'mListTv'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.light_control_switch_off, "field 'mListTv'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.light_control_auto, "field 'mListTv'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.light_control_intelligent, "field 'mListTv'", TextView.class));
    target.mListLandTv = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.light_control_switch_on_land, "field 'mListLandTv'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.light_control_switch_off_land, "field 'mListLandTv'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.light_control_auto_land, "field 'mListLandTv'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.light_control_intelligent_land, "field 'mListLandTv'", TextView.class));
  }

  @Override
  public void unbind() {
    SingleDisplayActivityV2 target = this.target;
    // Nulls the field before anything else so a second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLightControlLl = null;
    target.mLightControlLandLl = null;
    target.mLightControlTitleTv = null;
    target.mLightControlTitleLandTv = null;
    target.mProgressTv = null;
    target.mProgressLandTv = null;
    target.mLightProgressBar = null;
    target.mLightProgressBarLand = null;
    target.mLightBottomFl = null;
    target.mLightBottomLandFl = null;
    target.mLightControlBrightTv = null;
    target.mLightControlBrightLandTv = null;
    target.mSettingsFl = null;
    target.mBatteryFl = null;
    target.mBatteryIv = null;
    target.mBatteryTv = null;
    target.mSignalLl = null;
    target.mFloatNetworkFlow = null;
    target.mNetworkFlowTv = null;
    // The two lists are dropped as whole references. The views inside them are the same objects
    // whose listeners are cleared below.
    target.mListTv = null;
    target.mListLandTv = null;

    // Each anonymous listener captures the final target parameter, so clearing it removes the
    // view's path back to the activity. The eight light-mode views each hold a distinct listener,
    // and each needs its own call.
    commonTitleRight2FlView.setOnClickListener(null);
    commonTitleRight2FlView = null;
    lightControlBackIvView.setOnClickListener(null);
    lightControlBackIvView = null;
    lightControlSwitchOnView.setOnClickListener(null);
    lightControlSwitchOnView = null;
    lightControlSwitchOffView.setOnClickListener(null);
    lightControlSwitchOffView = null;
    lightControlAutoView.setOnClickListener(null);
    lightControlAutoView = null;
    lightControlIntelligentView.setOnClickListener(null);
    lightControlIntelligentView = null;
    lightControlSwitchOnLandView.setOnClickListener(null);
    lightControlSwitchOnLandView = null;
    lightControlSwitchOffLandView.setOnClickListener(null);
    lightControlSwitchOffLandView = null;
    lightControlAutoLandView.setOnClickListener(null);
    lightControlAutoLandView = null;
    lightControlIntelligentLandView.setOnClickListener(null);
    lightControlIntelligentLandView = null;
    signalCancelIvView.setOnClickListener(null);
    signalCancelIvView = null;

    // Superclass bindings are cleared last, the reverse of the constructor's order.
    super.unbind();
  }
}
