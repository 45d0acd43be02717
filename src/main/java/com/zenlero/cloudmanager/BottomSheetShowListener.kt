/*
 * When a bottom sheet dialog is shown, opens its sheet fully expanded and lets it be dragged away
 * with no half-open stop.
 */
package com.zenlero.cloudmanager

import android.content.DialogInterface
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class BottomSheetShowListener: DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface?) {
        // The cast throws if this listener is attached to any other dialog type.
        val bottomSheetDialog = dialog as BottomSheetDialog
        val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        // The !! throws if the dialog layout has no design_bottom_sheet view.
        val behavior = BottomSheetBehavior.from<FrameLayout>(bottomSheet!!)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true
        behavior.isHideable = true

    }
}
