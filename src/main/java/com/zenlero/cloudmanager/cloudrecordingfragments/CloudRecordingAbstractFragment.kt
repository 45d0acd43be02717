/*
 * Base for cloud-recording step fragments: open hooks with defaults that subclasses override.
 * onNext allows proceeding, back stays enabled, accept and retry buttons are hidden, the bottom
 * control is shown and the title is a fixed string.
 */
package com.zenlero.cloudmanager.cloudrecordingfragments

import android.content.Context

import androidx.fragment.app.Fragment

import com.zenlero.cloudmanager.R

abstract class CloudRecordingAbstractFragment : Fragment() {
    open fun onNext(): Boolean {
        return true
    }

    open fun backDisabled(): Boolean {
        return false
    }

    open fun showAcceptButton(): Boolean {
        return false
    }

    open fun showRetryButton(): Boolean {
        return false
    }

    open fun showBottomControl(ctx: Context): Boolean {
        return true
    }

    /**
     * The context is used only to resolve the title's string resource.
     */
    open fun getTitle(ctx: Context): String {
        return ctx.getString(R.string.devices_settings_subscriptions_cloud_recording)
    }
}
