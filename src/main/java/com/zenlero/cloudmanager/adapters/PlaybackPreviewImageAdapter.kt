/*
 * Defines the contract for a RecyclerView adapter of playback preview thumbnails keyed by
 * timestamp. Subclasses supply storage, bitmap lookup and time syncing. They report clicks, long
 * touches and size changes through OnPlaybackPreviewImageItemListener.
 */
package com.zenlero.cloudmanager.adapters

import android.graphics.Bitmap
import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class PlaybackPreviewImageAdapter : RecyclerView.Adapter<PlaybackPreviewImageAdapter.PlaybackPreviewHolder>() {

    abstract fun setOnPlaybackPreviewImageItemListener(onPlaybackPreviewImageItemListener: OnPlaybackPreviewImageItemListener)

    abstract fun getBitmap(item: PlaybackPreviewImageItem?): Bitmap?

    abstract fun clear()

    abstract fun isEmpty(): Boolean

    abstract fun updateSnapshots(time: Long)

    abstract fun refreshForward(callback: () -> Unit = {})

    abstract fun syncTime(time: Long)

    inner class PlaybackPreviewHolder(val view: View) : RecyclerView.ViewHolder(view)

    interface OnPlaybackPreviewImageItemListener {
        fun onClicked(accountAdapterItem: PlaybackPreviewImageItem)

        // Passes the item's index along with the item itself.
        fun onLongTouch(index: Int, accountAdapterItem: PlaybackPreviewImageItem)

        fun onSizeChanged(size: Int)
    }

    /**
     * image defaults to null, so an item can exist with only its time and imgPath.
     */
    data class PlaybackPreviewImageItem(val time: Long, var imgPath: String, var image: Bitmap? = null)

}
