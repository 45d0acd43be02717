package com.zenlero.cloudmanager.adapters

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * A device type row: its name and picture. The name's string id also identifies the type.
 */
data class ChooseDeviceTypeItem(@StringRes val textID: Int, @DrawableRes val imageID: Int)
