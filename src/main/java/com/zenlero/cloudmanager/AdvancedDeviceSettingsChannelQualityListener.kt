/*
 * Responds to a cloud channel choice by moving on to the quality chooser for the same settings
 * item. It builds the quality fragment with a listener that carries the chosen channel index. It
 * then puts that fragment in the activity's content block with slide animations and adds the
 * change to the back stack.
 */
package com.zenlero.cloudmanager

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.zenlero.cloudmanager.adapters.SettingsItem
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsChooseCloudChannelFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsChooseQualityFragment
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.pro.R

class AdvancedDeviceSettingsChannelQualityListener(
    private val item: SettingsItem, private val fragmentManager : FragmentManager,
    private val activity: AdvancedDeviceSettingsActivity) :
    AdvancedDeviceSettingsChooseCloudChannelFragment.OnChannelSelectedListener {
    override fun onSelected(index: Int) {
        val fragment = AdvancedDeviceSettingsChooseQualityFragment().apply {
            settingsTitle = item.name
            listener = AdvancedDeviceSettingsQualityListener(this@AdvancedDeviceSettingsChannelQualityListener.activity,index,item)
        }
        val transaction: FragmentTransaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            animationStartToEnd,
            animationStartToEndExit,
            animationEndToStart,
            animationEndToStartExit
        )
        // Push the current screen before overwriting lastFragment, because reversing these two
        // lines would push the new fragment and lose the one being left.
        activity.fragments.push(activity.lastFragment)
        activity.lastFragment = fragment
        activity.updateTitle()
        transaction.replace(R.id.content_block, fragment)
        transaction.addToBackStack(null)
        // This commits even after the activity's state has been saved, so the change can be lost
        // if the activity is later restored.
        transaction.commitAllowingStateLoss()

    }
}
