/*
 * Pages one device's picture messages from the Tuya message service into a RecyclerView of
 * timestamped thumbnails, with newer rows at the top and older rows below. Two second-based
 * cursors bound what is loaded. updateBackward fetches messages at or before startDate and appends
 * them, while updateForward fetches a 12-hour window after endDate and prepends them, each moving
 * its cursor past what it kept. A scroll listener triggers both as the user reaches either end,
 * and updateSnapshots rebuilds the list around a chosen time by running backward then forward with
 * the listener muted. The adapter must be attached to a RecyclerView before any method that uses
 * mRecyclerView runs.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.RatioType
import com.zenlero.cloudmanager.views.ViewBinderHelper
import com.squareup.picasso.Picasso
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.sdk.api.ITuyaDataCallback
import com.tuya.smart.sdk.bean.message.MessageBean
import com.tuya.smart.sdk.bean.message.MessageListBean

import java.text.SimpleDateFormat
import java.util.Date

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread

class TuyaPlaybackPreviewImageAdapter(val context: Context, var items: MutableList<PlaybackPreviewImageItem>, val deviceID: String, val ratioType: RatioType) : PlaybackPreviewImageAdapter() {
    private val TAG = TuyaPlaybackPreviewImageAdapter::class.qualifiedName
    /**
     * True while updateSnapshots rebuilds the list, so its own inserts and scrolls do not start
     * paging. It is cleared by forward success or by any empty or error answer.
     */
    var scrollListenerDisabled = false

    // Query window bounds are kept in seconds
    val diffTime = 24 * 60 * 60
    /**
     * Upper bound of the next backward query, in seconds; it starts one day (86400 s) before now.
     */
    var startDate = (Date().time / 1000) - diffTime
    /**
     * Exclusive lower bound of the next forward query, in seconds.
     */
    var endDate = (Date().time / 1000)
    /**
     * Item times are in milliseconds, and only the clock time is shown.
     */
    val displayTimeFormat = SimpleDateFormat("HH:mm:ss")

    /**
     * Shared by the scroll listener and refreshForward so that a second request is not started
     * while one is outstanding.
     */
    private var loading = false

    private lateinit var mRecyclerView: RecyclerView
    private var mOnPlaybackPreviewImageItemListener: OnPlaybackPreviewImageItemListener? = null
    private val viewBinderHelper: ViewBinderHelper

    override fun setOnPlaybackPreviewImageItemListener(onPlaybackPreviewImageItemListener: OnPlaybackPreviewImageItemListener) {
        mOnPlaybackPreviewImageItemListener = onPlaybackPreviewImageItemListener
    }

    private val scrollListener = object: RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (scrollListenerDisabled) {
                return
            }

            val layoutManager = mRecyclerView.layoutManager as LinearLayoutManager
            val lastVisible = layoutManager.findLastVisibleItemPosition()
            val layoutManager1 = mRecyclerView.layoutManager as LinearLayoutManager
            val firstVisible = layoutManager1.findFirstVisibleItemPosition()
            Log.e(TAG, "lastvisible = $lastVisible itemSize = ${items.size} firstVisible = $firstVisible")

            // The last row is visible, so older messages are fetched and appended below it.
            if (lastVisible == items.size - 1 && !loading) {
                loading = true
                updateBackward() {
                    for (message in it)
                        // Message times are seconds and items hold milliseconds, e.g.
                        // 1_700_000_000 becomes 1_700_000_000_000.
                        items.add(PlaybackPreviewImageItem(message.time * 1000, message.attachPics))
                    // The new rows are the last it.size entries; with 10 items after adding 4, the
                    // range starts at 6.
                    notifyItemRangeInserted(items.size - it.size, it.size)
                    mOnPlaybackPreviewImageItemListener?.onSizeChanged(items.size)
                }
            }

            // At the top row, newer messages are requested; refreshForward checks loading itself.
            if (firstVisible == 0) {
                refreshForward()
            }
        }
    }

    init {
        viewBinderHelper = ViewBinderHelper()
        viewBinderHelper.setOpenOnlyOne(true)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // This is the only place mRecyclerView is set, so scrolling, getBitmap, syncTime and the
        // paging handlers all need the adapter attached first.
        mRecyclerView = recyclerView
        mRecyclerView.addOnScrollListener(scrollListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        mRecyclerView.removeOnScrollListener(scrollListener)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaybackPreviewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.playback_preview_image_item, parent, false)

        return PlaybackPreviewHolder(view)
    }

    override fun onBindViewHolder(holder: PlaybackPreviewHolder, position: Int) {
        val item = items[position]

        val imageView = holder.view.findViewById<ImageView>(com.app.jagles.R.id.image)
        val dateView = holder.view.findViewById<TextView>(R.id.date)

        val p = imageView.layoutParams as ConstraintLayout.LayoutParams
        // Only the image's ratio changes per adapter; unknown ratio types fall back to 16:9.
        p.dimensionRatio = when(ratioType) {
            RatioType.W1H1 -> "W,1:1"
            RatioType.W16H9 -> "W,16:9"
            else -> "W,16:9"
        }
        imageView.layoutParams = p

        // The tag records which item this recycled view currently shows, so the async load can
        // tell whether the view was rebound meanwhile.
        imageView.tag = item
        if (item.image == null) {
            // Clears the bitmap left by the view's previous item until the new one arrives.
            imageView.setImageDrawable(null)
            doAsync {
                // Picasso's get() blocks, so it runs inside doAsync. The bitmap is kept on the
                // item so later binds skip the download.
                val bitmap = Picasso.with(context).load(item.imgPath).get()
                item.image = bitmap
                context.runOnUiThread {
                    // Identity check: if the view was rebound to another item during the download,
                    // the stale bitmap is not shown.
                    if (imageView.tag === item) {
                        imageView.setImageBitmap(bitmap)
                    }
                }
            }
        } else {
            imageView.setImageBitmap(item.image)
        }
        dateView.setText(displayTimeFormat.format(item.time))

        holder.view.setOnClickListener {
            mOnPlaybackPreviewImageItemListener?.onClicked(item)
        }
        holder.view.setOnLongClickListener {
            // position is the one captured at bind time and can be stale after rows are prepended;
            // getNextItem and getPrevItem fall back to a search for that case.
            mOnPlaybackPreviewImageItemListener?.onLongTouch(position, item)
            // Returning true consumes the long press.
            true
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setList(items: MutableList<PlaybackPreviewImageItem>) {
        // Keeps the caller's list itself, so later inserts and clear() change it too.
        this.items = items
        notifyDataSetChanged()
    }

    override fun updateSnapshots(time: Long) {
        setList(ArrayList())
        // Both cursors start at the same second, so backward covers up to and including it and
        // forward covers what follows.
        startDate = time / 1000
        endDate = startDate
        scrollListenerDisabled = true
        // Forward runs once backward is answered, also when backward finds nothing.
        val forward = { updateForward() {
            for (message in it)
                items.add(0, PlaybackPreviewImageItem(message.time * 1000, message.attachPics))
            notifyItemRangeInserted(0, it.size)
            mOnPlaybackPreviewImageItemListener?.onSizeChanged(items.size)
            // Scrolls to the last prepended row, which sits just above the older rows; with 3
            // newer rows that is position 2.
            if (it.size - 1 >= 0) {
                ((mRecyclerView.layoutManager) as LinearLayoutManager).scrollToPosition(it.size - 1)
            } else {
                ((mRecyclerView.layoutManager) as LinearLayoutManager).scrollToPosition(0)
            }
            scrollListenerDisabled = false
        } }
        updateBackward(onEmpty = forward) {
            for (message in it)
                items.add(PlaybackPreviewImageItem(message.time * 1000, message.attachPics))
            notifyItemRangeInserted(items.size - it.size, it.size)
            mOnPlaybackPreviewImageItemListener?.onSizeChanged(items.size)
            forward()
        }
    }

    fun updateBackward(onEmpty: () -> Unit = {}, successHandler: (List<MessageBean>) -> Unit) {
        Log.e(TAG, "startTime = ${displayTimeFormat.format(startDate * 1000)}")
        // The time window passed runs from 0 up to startDate.
        TuyaHomeSdk.getMessageInstance().getMessageList(0, 200, 0, startDate, object : ITuyaDataCallback<MessageListBean> {
            override fun onError(errorCode: String?, errorMessage: String?) {
                Log.e(TAG, "failed $errorCode $errorMessage")
                loading = false
                scrollListenerDisabled = false
                onEmpty()
            }

            override fun onSuccess(result: MessageListBean?) {
                result?.let {
                    if (result.datas.size > 0) {
                        // Only this device's messages with a picture, not newer than the current start
                        val data = result.datas.filter {
                            it.msgSrcId == deviceID && it.attachPics != null && it.attachPics.length > 0 && it.time <= startDate
                        }

                        data.forEach {
                            Log.e(TAG, "updateBackward = ${displayTimeFormat.format(it.time * 1000)} ${it.attachPics}")
                        }

                        if (data.isNotEmpty()) {
                            // Moving one second before the last kept message excludes it from the
                            // next page. A last time of 1000 gives startDate 999, which the time
                            // <= startDate filter then drops.
                            startDate = data.last().time - 1
                            successHandler(data)
                        } else {
                            loading = false
                            scrollListenerDisabled = false
                            Log.e(TAG, "updateBackward empty2")
                            onEmpty()
                        }
                    } else {
                        loading = false
                        scrollListenerDisabled = false
                        Log.e(TAG, "updateBackward empty")
                        onEmpty()
                    }
                }

                // Cleared only after successHandler has appended its rows, so the next page cannot
                // start before they are in.
                loading = false
            }

        })
    }

    fun updateForward(onEmpty: () -> Unit = {}, successHandler: (List<MessageBean>) -> Unit) {
        Log.e(TAG, "endTime = ${displayTimeFormat.format(endDate * 1000)}")
        // The window runs from endDate to half of diffTime later, i.e. 43200 seconds.
        TuyaHomeSdk.getMessageInstance().getMessageList(0, 200, endDate, endDate + diffTime / 2, object : ITuyaDataCallback<MessageListBean> {
            override fun onError(errorCode: String?, errorMessage: String?) {
                Log.e(TAG, "failed $errorCode $errorMessage")
                loading = false
                scrollListenerDisabled = false
                onEmpty()
            }

            override fun onSuccess(result: MessageListBean?) {
                result?.let {
                    if (result.datas.size > 0) {
                        // Only this device's messages with a picture, newer than the current end
                        val data = result.datas.filter {
                            it.msgSrcId == deviceID && it.attachPics != null && it.attachPics.length > 0 && it.time > endDate
                        }

                        data.forEach {
                            Log.e(TAG, "updateForward = ${displayTimeFormat.format(it.time * 1000)} ${it.attachPics}")
                        }

                        if (data.isNotEmpty()) {
                            // The next query's time > endDate filter then skips this message and
                            // anything at or before it.
                            endDate = data.first().time
                            // Each row is inserted at index 0, so reversing first restores the
                            // returned order: [a,b,c] is reversed to [c,b,a], and inserting those
                            // one by one gives a,b,c on top.
                            successHandler(data.reversed())
                        } else {
                            loading = false
                            scrollListenerDisabled = false
                            Log.e(TAG, "updateForward empty2")
                            onEmpty()
                        }
                    } else {
                        loading = false
                        scrollListenerDisabled = false
                        Log.e(TAG, "updateForward empty")
                        onEmpty()
                    }
                    loading = false
                }
            }

        })
    }

    fun getNextItem(index: Int, item: PlaybackPreviewImageItem): PlaybackPreviewImageItem? {
        // Fast path when the caller's index still points at the item.
        return if (items.size > index && items[index] == item) {
            if (items.size > index + 1) items[index + 1] else null
        } else {
            // After prepends the index drifts. An item at index 5, moved to 8 by 3 new rows, is
            // found by indexOf, and items[9] is returned.
            val idx = items.indexOf(item)
            if (idx >= 0 && items.size > idx + 1) items[idx + 1] else null
        }
    }

    fun getPrevItem(index: Int, item: PlaybackPreviewImageItem): PlaybackPreviewImageItem? {
        return if (index >= 0 && items.size > index && items[index] == item) {
            if (index - 1 >= 0) items[index - 1] else null
        } else {
            // An absent item gives -1 - 1 = -2, which yields null, as does the first row.
            val idx = items.indexOf(item) - 1
            if (idx >= 0) items[idx] else null
        }
    }

    override fun getBitmap(item: PlaybackPreviewImageItem?): Bitmap? {
        item?.let {
            val lm = mRecyclerView.layoutManager as LinearLayoutManager
            val idx = items.indexOf(it)
            if (idx >= 0) {
                // Only rows on screen have a view, so this is null off screen or before the image
                // has loaded.
                val v = lm.findViewByPosition(idx)
                val bitmapDrawable = v?.findViewById<ImageView>(com.app.jagles.R.id.image)?.drawable as BitmapDrawable?
                val bitmap = bitmapDrawable?.bitmap
                return bitmap
            }
        }
        return null
    }

    override fun syncTime(time: Long) {
        // Rows run newest to oldest, so this finds the first row older than time. With times
        // [9000, 8000, 7000] and time 8500, it scrolls to index 1.
        val idx = items.indexOfFirst { it.time < time }
        if (idx >= 0) {
            (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(idx)
        }
    }

    override fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    override fun refreshForward(callback: () -> Unit) {
        if (!loading) {
            loading = true
            updateForward(onEmpty = callback) {
                // Measured before inserting, because the inserts shift the first visible position.
                val needTop = (mRecyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 0
                for (message in it)
                    items.add(0, PlaybackPreviewImageItem(message.time * 1000, message.attachPics))
                if (it.size > 0) {
                    notifyItemRangeInserted(0, it.size)
                    mOnPlaybackPreviewImageItemListener?.onSizeChanged(items.size)
                    if (needTop) {
                        ((mRecyclerView.layoutManager) as LinearLayoutManager).scrollToPosition(0)
                    }
                }
                // The caller is notified even when the filtered page held no rows.
                callback.invoke()
            }
        } else {
            // A request is already in flight, so the caller is answered at once instead of
            // waiting.
            callback.invoke()
        }
    }
}
