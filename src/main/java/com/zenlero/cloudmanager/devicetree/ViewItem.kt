/*
 * Tree node for a view, with its layout read from the "View" key.
 */
package com.zenlero.cloudmanager.devicetree

import com.google.gson.annotations.SerializedName

class ViewItem : TreeItem() {
    @SerializedName("View")
    var view: ViewJson = ViewJson()
}
