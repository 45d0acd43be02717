/*
 * Defines the shared contract for snapshot list adapters: a RecyclerView adapter whose rows are
 * SnapshotsItem entries, each either a divider or an image, with user actions reported through
 * OnSnapshotsItemListener. Subclasses must supply listener registration, forward refreshing,
 * loading by a time value, bitmap lookup and an emptiness check, while currentTopDate and
 * isLandscape carry overridable defaults.
 */
package com.zenlero.cloudmanager.adapters

import android.graphics.Bitmap
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.zenlero.cloudmanager.utils.RatioType

import java.util.Date

abstract class SnapshotsAbstractAdapter : RecyclerView.Adapter<SnapshotsAbstractAdapter.SnapshotsAdapterHolder>() {
    /**
     * Starts as the construction moment in epoch milliseconds, taken from Date().time.
     */
    open var currentTopDate: Long = Date().time
    open var isLandscape = false

    inner class SnapshotsAdapterHolder(val view: View) : RecyclerView.ViewHolder(view)

    interface OnSnapshotsItemListener {
        fun onClicked(accountAdapterItem: SnapshotsItem)
        fun onLongClicked(accountAdapterItem: SnapshotsItem)
        fun onDownload(accountAdapterItem: SnapshotsItem)
        fun onShare(accountAdapterItem: SnapshotsItem)
        fun onCurrentTopChanged(accountAdapterItem: SnapshotsItem)
    }

    enum class SnapshotsItemType(val id: Int) {
        Divider(0),
        Image(1);
        companion object {
            /**
             * Because first is used, an id other than 0 or 1 throws NoSuchElementException instead
             * of returning null.
             */
            fun fromId(id: Int): SnapshotsItemType = SnapshotsItemType.values().first { it.id == id }
        }
    }

    /**
     * All fields but type are var, so an item can be edited in place; dataJson is null unless
     * given.
     */
    data class SnapshotsItem(
        val type: SnapshotsItemType,
        var title: String,
        var imgPath: String,
        var imageType: RatioType,
        var imageDate: Long,
        var dataJson: String? = null
    )

    abstract fun setOnPlaybackPreviewImageItemListener(onSnapshotsItemListener: OnSnapshotsItemListener)

    /**
     * The callback defaults to an empty lambda, so callers may omit it.
     */
    abstract fun refreshForward(callback: () -> Unit = { })

    abstract fun updateSnapshots(time: Long)

    abstract fun getBitmap(item: SnapshotsItem): Bitmap?

    abstract fun isEmpty(): Boolean
}
