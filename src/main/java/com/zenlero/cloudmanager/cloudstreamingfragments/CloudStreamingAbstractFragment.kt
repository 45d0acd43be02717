/*
 * Base fragment supplying default answers that subclasses override: a premium cloud-link title,
 * retry and accept buttons hidden, back allowed, bottom controls shown, and onNext returning true.
 */
package com.zenlero.cloudmanager.cloudstreamingfragments

import android.content.Context
import androidx.fragment.app.Fragment
import com.zenlero.cloudmanager.R

abstract class CloudStreamingAbstractFragment : Fragment(
) {
    open fun getTitle(ctx: Context) : String {
        return ctx.getString(R.string.devices_settings_subscriptions_cloud_link_premium)
    }
    open fun showRetryButton() : Boolean {
        return false
    }
    open fun showAcceptButton() : Boolean {
        return false
    }
    open fun backDisabled() : Boolean {
        return false
    }
    open fun onNext() : Boolean {
        return true
    }
    open fun showBottomControl(ctx: Context) : Boolean {
        return true
    }

}
