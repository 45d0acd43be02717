package com.zenlero.cloudmanager.adapters

/**
 * Callback for a tapped device type row; receives the row's string id.
 */
interface ChooseDeviceTypeAdapterListener {
    fun onTap(textID: Int)
}
