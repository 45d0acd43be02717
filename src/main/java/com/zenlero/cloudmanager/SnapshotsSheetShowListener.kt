/*
 * Makes a bottom sheet dialog open fully expanded, skipping the collapsed state while it can still
 * be swiped away.
 */
package com.zenlero.cloudmanager

import android.content.DialogInterface
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class SnapshotsSheetShowListener : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface?) {
        // The cast throws if this listener is attached to any dialog other than a
        // BottomSheetDialog.
        val d = dialog as BottomSheetDialog
        val l = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
        BottomSheetBehavior.from(l).state = BottomSheetBehavior.STATE_EXPANDED
        BottomSheetBehavior.from(l).skipCollapsed = true
        BottomSheetBehavior.from(l).isHideable = true
    }
}
