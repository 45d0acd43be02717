/*
 * Drawer toggle that moves the main content frame along with the opening drawer, so the drawer
 * pushes the content aside instead of covering it.
 */
package com.zenlero.cloudmanager

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout
import com.zenlero.cloudmanager.utils.isRTL

class DrawerSlideToggle(private val activity: MainActivity, nagivationView: View) : ActionBarDrawerToggle(activity, nagivationView as DrawerLayout, R.string.common_buttons_open, R.string.common_buttons_close) {
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        super.onDrawerSlide(drawerView, slideOffset)
        // Negated in right-to-left layouts, where the drawer enters from the other edge.
        val multiplier = if (isRTL()) -1 else 1
        // The offset runs from 0 to 1, so a 300 px drawer at 0.5 shifts the content 150 px.
        activity.findViewById<FrameLayout>(R.id.content_frame).translationX = slideOffset * drawerView.width * multiplier
    }
}
