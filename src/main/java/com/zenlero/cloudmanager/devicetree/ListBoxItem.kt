package com.zenlero.cloudmanager.devicetree

import java.io.Serializable

/**
 * A tree item shown by its full path in a list box.
 */
class ListBoxItem(val name: String, val item: TreeItem) : Serializable {
    override fun toString(): String = name
}
