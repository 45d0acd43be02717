/*
 * Shows cloud snapshots for one camera in a RecyclerView and grows the list at both ends as the
 * user scrolls. Two time cursors track how far the list reaches. startDate anchors the
 * before-query that updateBackward appends at the end, and endDate anchors the after-query that
 * updateForward inserts at index 0. Each fetch runs a blocking call on an Anko worker thread and
 * hands the parsed data to a handler on the UI thread. The loading flag stops the scroll listener
 * and refreshForward from stacking fetches, while scrollListenerDisabled mutes the listener while
 * updateSnapshots rebuilds the list around a chosen time.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.GetSnapshotsURL1WayDateRequest
import com.zenlero.cloudapi.json.GetSnapshotsURLResponseData
import com.zenlero.cloudapi.utils.CLOUD_API_DATE_FORMAT
import com.zenlero.cloudmanager.utils.RatioType
import com.zenlero.cloudmanager.views.ViewBinderHelper
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Date

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread

/**
 * items is mutated in place by the fetch handlers, cameraID goes into every snapshot request, and
 * ratioType picks the image aspect at bind time.
 */
class CloudPlaybackPreviewImageAdapter(val context: Context,
                                       var items: MutableList<PlaybackPreviewImageAdapter.PlaybackPreviewImageItem>,
                                       val cameraID: Long,
                                       val ratioType: RatioType) : PlaybackPreviewImageAdapter() {

    val TAG = CloudPlaybackPreviewImageAdapter::class.qualifiedName
    /**
     * One day in milliseconds (1000·60·60·24 = 86,400,000), so the initial backward cursor sits 24
     * hours before construction.
     */
    val diffTime = 1000 * 60 * 60 * 24
    /**
     * Backward cursor; each successful non-empty backward fetch moves it one second before the
     * last create_date it received.
     */
    var startDate = Date().time - diffTime
    /**
     * Forward cursor; each successful non-empty forward fetch moves it one second after the last
     * create_date it received.
     */
    var endDate = Date().time
    val displayTimeFormat = SimpleDateFormat("HH:mm:ss")
    val cloudFormat = SimpleDateFormat(CLOUD_API_DATE_FORMAT)
    /**
     * Set on the UI thread before a scroll or refresh fetch and cleared by a post queued after
     * that fetch's result, so a second fetch is not started while one is pending.
     */
    var loading = false
    /**
     * True only while updateSnapshots runs; cleared after its forward step or on any fetch
     * failure.
     */
    var scrollListenerDisabled = false

    /**
     * Assigned in onAttachedToRecyclerView; any method reading it before attachment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mRecyclerView: RecyclerView
    private var mOnPlaybackPreviewImageItemListener: OnPlaybackPreviewImageItemListener? = null

    // Loads older snapshots when the end of the list is reached and newer ones at its start
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

            if (scrollListenerDisabled)
                return

            // On an empty list both positions are RecyclerView.NO_POSITION (-1), and -1 equals
            // items.size - 1, so an empty list triggers a backward load.
            val lastVisible = (mRecyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            val firstVisible = (mRecyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

            Log.e(TAG, "lastvisible = $lastVisible itemSize = ${items.size} firstVisible = $firstVisible")

            if (lastVisible == items.size - 1 && !loading) {

                // Setting the flag here also skips the forward branch below in the same call when
                // both ends are visible, such as a list short enough that first is 0 and last is
                // size - 1.
                loading = true

                updateBackward {
                    for (item in it) {
                        items.add(PlaybackPreviewImageAdapter.PlaybackPreviewImageItem(cloudFormat.parse(item.create_date).time, item.snapshot_url))
                    }

                    // Example: 10 items plus 4 new ones gives a range starting at 14 - 4 = 10 with
                    // count 4.
                    notifyItemRangeInserted(items.size - it.size, it.size)
                    mOnPlaybackPreviewImageItemListener?.onSizeChanged(items.size)
                }
            }

            if (firstVisible == 0 && !loading) {

                loading = true

                updateForward {
                    for (item in it) {
                        // Inserting each entry at 0 reverses the response order, so the last
                        // response entry ends up at index 0.
                        items.add(0, PlaybackPreviewImageAdapter.PlaybackPreviewImageItem(cloudFormat.parse(item.create_date).time, item.snapshot_url))
                    }

                    notifyItemRangeInserted(0, it.size)
                    mOnPlaybackPreviewImageItemListener?.onSizeChanged(items.size)
                }
            }
        }
    }

    private val viewBinderHelper = ViewBinderHelper()
    init {
        viewBinderHelper.setOpenOnlyOne(true)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
        // Registered on attach and removed on detach, so scrolling drives fetches only while the
        // adapter is bound to this view.
        mRecyclerView.addOnScrollListener(scrollListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        mRecyclerView.removeOnScrollListener(scrollListener)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaybackPreviewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(com.zenlero.cloudmanager.R.layout.playback_preview_image_item, parent, false)

        return PlaybackPreviewHolder(v)
    }

    override fun onBindViewHolder(holder: PlaybackPreviewHolder, position: Int) {

        val item = items[position]
        val image = holder.view.findViewById<ImageView>(com.app.jagles.R.id.image)
        val date = holder.view.findViewById<TextView>(com.zenlero.cloudmanager.R.id.date)

        val params: ConstraintLayout.LayoutParams = image.layoutParams as ConstraintLayout.LayoutParams
        // The "W," prefix tells ConstraintLayout to derive the width from the height; any other
        // ratio type falls back to 16:9.
        when (ratioType) {
            RatioType.W16H9 -> params.dimensionRatio = "W,16:9"
            RatioType.W1H1 -> params.dimensionRatio = "W,1:1"
            else -> params.dimensionRatio = "W,16:9"
        }

        image.layoutParams = params


        // The tag records which item the view currently shows; the UI-thread check on it keeps a
        // recycled view from receiving a bitmap loaded for an earlier item.
        image.tag = item
        if (item.image == null) {
            image.setImageDrawable(null)
            doAsync {
                // Picasso's get() blocks, so it runs on the worker; caching the result in
                // item.image lets later binds of the same item skip the download.
                val preview = Picasso.with(context).load(item.imgPath).get()
                Log.e(TAG, "w = ${preview.width} h = ${preview.height}")
                item.image = preview
                context.runOnUiThread { if (image.tag == item) image.setImageBitmap(preview) }
            }
        } else {
            image.setImageBitmap(item.image)
        }

        // item.time is in epoch milliseconds and is shown as HH:mm:ss in the device's default time
        // zone.
        date.text = "${displayTimeFormat.format(item.time)}"

        holder.view.setOnClickListener({
            mOnPlaybackPreviewImageItemListener?.onClicked(item)
        })
        holder.view.setOnLongClickListener({
            mOnPlaybackPreviewImageItemListener?.onLongTouch(position, item)
            // Returning true consumes the long press.
            true
        })
    }

    override fun getItemCount(): Int = items.size

    /**
     * Replaces the list reference, so later fetch handlers add to the new list rather than the old
     * one.
     */
    fun setList(items: MutableList<PlaybackPreviewImageAdapter.PlaybackPreviewImageItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun updateSnapshots(time: Long) {
        setList(ArrayList<PlaybackPreviewImageAdapter.PlaybackPreviewImageItem>())
        startDate = time
        // The forward cursor starts one second before the chosen time, while the backward cursor
        // starts at it. Example: time T queries before T and after T - 1000.
        endDate = time - 1000

        // Muted so that scroll events caused by the inserts and the final scroll do not start
        // further loads before both steps finish.
        scrollListenerDisabled = true
        updateBackward {
            for (item in it) {
                items.add(PlaybackPreviewImageAdapter.PlaybackPreviewImageItem(cloudFormat.parse(item.create_date).time, item.snapshot_url))
            }

            notifyItemRangeInserted(items.size - it.size, it.size)
            mOnPlaybackPreviewImageItemListener?.onSizeChanged(items.size)

            // The forward fetch is nested in the backward handler, so it runs only after the
            // backward fetch succeeds.
            updateForward {
                for (item in it) {
                    items.add(0, PlaybackPreviewImageAdapter.PlaybackPreviewImageItem(cloudFormat.parse(item.create_date).time, item.snapshot_url))
                }

                notifyItemRangeInserted(0, it.size)
                mOnPlaybackPreviewImageItemListener?.onSizeChanged(items.size)

                // The n forward entries occupy indices 0..n-1, and the first response entry lands
                // at n-1, next to the backward block. Example: 3 entries scroll to 2; with none,
                // position 0 is the first backward entry.
                if (it.size - 1 >= 0)
                    (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(it.size - 1)
                else
                    (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(0)

                scrollListenerDisabled = false
            }
        }
    }

    override fun setOnPlaybackPreviewImageItemListener(onPlaybackPreviewImageItemListener: OnPlaybackPreviewImageItemListener) {
        mOnPlaybackPreviewImageItemListener = onPlaybackPreviewImageItemListener
    }

    /**
     * Always posts loading = false at the end, even on failure; callers that depend on loading
     * must set it themselves beforehand.
     */
    fun updateBackward(successHandler: (items: ArrayList<GetSnapshotsURLResponseData>) -> Unit) {

        val ed = cloudFormat.format(Date(startDate))

        val manager = CloudApiManager.getInstance(context)

        doAsync {
            try {
                // execute() blocks, which is why the request runs inside doAsync.
                val snapshotsURL = manager.zenleroAPI.getSnapshotsURLbefore(GetSnapshotsURL1WayDateRequest(cameraID, ed)).execute()
                if (snapshotsURL.isSuccessful) {
                    val snapshotsURLResponse = snapshotsURL.body()
                    // Only a non-null body with error_code 0 reaches the handler; every other
                    // outcome just logs, and the handler is never called.
                    if (snapshotsURLResponse != null && snapshotsURLResponse.error_code == 0) {
                        context.runOnUiThread({

                            // Empty data leaves startDate unchanged, so the next backward request
                            // repeats the same query.
                            if (snapshotsURLResponse!!.data.size > 0)
                                startDate = cloudFormat.parse(snapshotsURLResponse.data.last().create_date).time - 1000L

                            successHandler(snapshotsURLResponse.data)
                        })

                    } else {
                        // Failure paths clear the flag directly from the worker thread.
                        scrollListenerDisabled = false
                        Log.e(TAG, "failed " + snapshotsURLResponse?.error_code)
                    }
                } else {
                    scrollListenerDisabled = false
                    Log.e(TAG, "failed 2")
                }
            } catch (e: Exception) {
                scrollListenerDisabled = false
                Log.e(TAG, "failed 3 error = $e")
            }

            // Cleared on the UI thread after any posted result has been handled, whether it
            // succeeded or failed.
            context.runOnUiThread { loading = false }
        }
    }

    /**
     * Follows the same flow as updateBackward, except that onFailure (a no-op by default) is
     * invoked on the worker thread, not the UI thread.
     */
    fun updateForward(onFailure: () -> Unit = {}, successHandler: (items: ArrayList<GetSnapshotsURLResponseData>) -> Unit) {

        val ed = cloudFormat.format(Date(endDate))

        val manager = CloudApiManager.getInstance(context)

        doAsync {
            try {
                val snapshotsURL = manager.zenleroAPI.getSnapshotsURLafter(GetSnapshotsURL1WayDateRequest(cameraID, ed)).execute()
                if (snapshotsURL.isSuccessful) {
                    val snapshotsURLResponse = snapshotsURL.body()
                    if (snapshotsURLResponse != null && snapshotsURLResponse.error_code == 0) {
                        context.runOnUiThread({

                            if (snapshotsURLResponse!!.data.size > 0)
                                endDate = cloudFormat.parse(snapshotsURLResponse.data.last().create_date).time + 1000L

                            successHandler(snapshotsURLResponse.data)
                        })

                    } else {
                        scrollListenerDisabled = false
                        onFailure()
                        Log.e(TAG, "failed " + snapshotsURLResponse?.error_code)
                    }
                } else {
                    scrollListenerDisabled = false
                    onFailure()
                    Log.e(TAG, "failed 2")
                }
            } catch (e: Exception) {
                scrollListenerDisabled = false
                onFailure()
                Log.e(TAG, "failed 3 error = $e")
            }

            context.runOnUiThread { loading = false }
        }
    }

    /**
     * Tries the given index first and falls back to indexOf, which uses equals. Example: with [a,
     * b, c], (1, b) and the stale (0, b) both return c, and (2, c) returns null.
     */
    fun getNextItem(index: Int, item: PlaybackPreviewImageAdapter.PlaybackPreviewImageItem): PlaybackPreviewImageAdapter.PlaybackPreviewImageItem? {
        var index = index
        if (items.size > index && items[index] == item) {
            return if (items.size > index + 1) items[index + 1] else null
        }

        index = items.indexOf(item)
        return if (index >= 0 && items.size > index + 1) items[index + 1] else null
    }

    /**
     * Uses the same index-then-indexOf lookup as getNextItem. An item not in the list gives
     * indexOf -1, decremented to -2, so it returns null, as does the first item.
     */
    fun getPrevItem(index: Int, item: PlaybackPreviewImageAdapter.PlaybackPreviewImageItem): PlaybackPreviewImageAdapter.PlaybackPreviewImageItem? {

        var index = index
        if (index >= 0 && index < items.size && items[index] == item) {
            index--
            return if (index >= 0) items[index] else null
        }

        index = items.indexOf(item)
        index--
        return if (index >= 0) items[index] else null
    }

    /**
     * Returns a bitmap only from a view currently laid out for that item; it is null when item is
     * null, the item is not in the list, its row is off screen or the image has no drawable yet.
     */
    override fun getBitmap(item: PlaybackPreviewImageAdapter.PlaybackPreviewImageItem?): Bitmap? {
        if (item != null) {
            val manager = (mRecyclerView.layoutManager as LinearLayoutManager)
            val index = items.indexOf(item)
            if (index >= 0) {
                val v = manager.findViewByPosition(index)

                if (v != null) {
                    return (v.findViewById<ImageView>(com.app.jagles.R.id.image).drawable as BitmapDrawable?)?.bitmap

                }
            }
        }
        return null
    }

    /**
     * Scrolls to the first index whose time is below the given time. Example: times [50, 40, 30]
     * with 45 gives index 1; with 20 no index matches and nothing scrolls.
     */
    override fun syncTime(time: Long) {
        var index = -1
        for (i in 0 until items.size) {
            if (items[i].time < time) {
                index = i
                break
            }
        }

        if (index >= 0) {
            (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(index)
        }
    }

    /**
     * Empties the current list in place; startDate and endDate keep their values.
     */
    override fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    /**
     * callback runs on every path: immediately when a fetch is already pending, after the insert
     * on success, or through onFailure on the worker thread on failure.
     */
    override fun refreshForward(callback: () -> Unit) {

        if (!loading) {
            loading = true

            updateForward(onFailure = callback) {
                // Read before the inserts, because afterwards position 0 is a new entry; the list
                // jumps to the top only if the user was already there.
                val oldFirst = (mRecyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 0
                for (item in it) {
                    items.add(0, PlaybackPreviewImageAdapter.PlaybackPreviewImageItem(cloudFormat.parse(item.create_date).time, item.snapshot_url))
                }

                if (it.size > 0) {
                    notifyItemRangeInserted(0, it.size)
                    mOnPlaybackPreviewImageItemListener?.onSizeChanged(items.size)

                    if (oldFirst)
                        (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(0)
                }

                callback()
            }
        } else {
            callback()
        }
    }
}
