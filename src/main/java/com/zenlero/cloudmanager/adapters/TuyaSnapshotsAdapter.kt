/*
 * Shows one device's camera snapshots, fetched as Tuya messages, in a RecyclerView list with the
 * newest at the top and a divider row before each day's images. updateSnapshots clears the list
 * around a chosen time: a backward query fills in messages at or before that time, then a forward
 * query adds newer ones above them. While scrolling, showing the last row pulls the next older
 * page and showing the first row pulls newer messages through refreshForward. The query window is
 * kept in startDate and endDate, in seconds, and the loading and scrollListenerDisabled flags stop
 * scroll-driven loads from starting while another load is under way.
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
import com.zenlero.cloudmanager.views.SwipeRevealLayout
import com.zenlero.cloudmanager.views.ViewBinderHelper
import com.squareup.picasso.Picasso
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.sdk.api.ITuyaDataCallback
import com.tuya.smart.sdk.bean.message.MessageBean
import com.tuya.smart.sdk.bean.message.MessageListBean
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * items holds both image and divider rows; every load path changes this list in place and then
 * notifies only the inserted range, so the list passed in must stay mutable.
 */
class TuyaSnapshotsAdapter(
    val context: Context,
    var items: MutableList<SnapshotsItem>,
    val deviceID: String,
    val ratioType: RatioType
) :
    SnapshotsAbstractAdapter() {
    /**
     * One day in seconds, so the first window covers the last 24 hours before the adapter was
     * created.
     */
    val diffTime = 86400
    // Query bounds for the message list, in seconds
    var startDate: Long = (Date().time / 1000) - diffTime
    /**
     * Forward queries ask for messages newer than this value, up to the current time.
     */
    var endDate: Long = (Date().time / 1000)
    /**
     * Both formats use the default locale and time zone and take millisecond values, which is why
     * the second-based message times are multiplied by 1000 first.
     */
    val displayTimeFormat = SimpleDateFormat("HH:mm:ss dd MMM yyyy")
    val displayDividerTimeFormat = SimpleDateFormat("dd MMM yyyy")
    /**
     * True while a scroll-driven or refresh load is waiting for its SDK callback; a second load is
     * not started while it is set.
     */
    private var loading = false
    private val TAG = TuyaSnapshotsAdapter::class.qualifiedName
    /**
     * In milliseconds, updated from the first visible row on each scroll event.
     */
    override var currentTopDate: Long = Date().time
    private var mOnSnapshotsItemListener: OnSnapshotsItemListener? = null
    override var isLandscape: Boolean = false

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // mRecyclerView is only assigned here, so getBitmap, the scroll listener and the load
        // callbacks that read it need the adapter to be attached first.
        mRecyclerView = recyclerView
        recyclerView.addOnScrollListener(scrollListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // The listener is removed before super runs, so the detached list stops triggering loads.
        mRecyclerView.removeOnScrollListener(scrollListener)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    lateinit var mRecyclerView: RecyclerView
    var scrollListenerDisabled = false

    override fun setOnPlaybackPreviewImageItemListener(onSnapshotsItemListener: OnSnapshotsItemListener) {
        mOnSnapshotsItemListener = onSnapshotsItemListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SnapshotsAdapterHolder {
        // viewType is the id returned by getItemViewType, so it maps back to the row's item type.
        val itemType: SnapshotsItemType = SnapshotsItemType.fromId(viewType)
        val itemView: View = when (itemType) {
            SnapshotsItemType.Image -> LayoutInflater.from(parent.context)
                .inflate(R.layout.snapshots_list_item, parent, false)
            SnapshotsItemType.Divider -> LayoutInflater.from(parent.context)
                .inflate(R.layout.snapshots_devider_list_item, parent, false)
        }
        return SnapshotsAdapterHolder(itemView)
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type.id
    }

    override fun onBindViewHolder(
        holder: SnapshotsAdapterHolder,
        position: Int
    ) {
        val item = items[position]
        // Holders are reused, so each branch sets every view and listener again instead of relying
        // on a previous bind.
        when (SnapshotsItemType.fromId(item.type.id)) {
            SnapshotsItemType.Divider -> {
                val divider = holder.view.findViewById<View>(com.zenlero.pro.R.id.divider)
                val dividerDate = holder.view.findViewById<TextView>(R.id.title)
                // The divider line is hidden on the first row, so the list does not open with a
                // separator above its first date.
                divider.visibility = if (position == 0) View.GONE else View.VISIBLE
                dividerDate?.text = displayDividerTimeFormat.format(item.imageDate)
            }
            SnapshotsItemType.Image -> {
                val swipeRevealLayout =
                    holder.view.findViewById<SwipeRevealLayout>(R.id.swipe_reveal_layout)
                val imgPlayBackPreview = holder.view.findViewById<ImageView>(com.app.jagles.R.id.image)
                val date = holder.view.findViewById<TextView>(R.id.date)
                val title = holder.view.findViewById<TextView>(R.id.title)
                val share = holder.view.findViewById<ImageView>(R.id.share)
                val download = holder.view.findViewById<ImageView>(R.id.download)
                val mSnapshotItem = holder.view.findViewById<ConstraintLayout>(R.id.snapshot_item)
                val imgPlayBackPreviewLayoutParams =
                    imgPlayBackPreview.layoutParams as ConstraintLayout.LayoutParams
                // The ratio comes from the item's own imageType, not the adapter's ratioType; any
                // type other than the two listed falls back to 16:9.
                when (item.imageType) {
                    RatioType.W16H9 -> imgPlayBackPreviewLayoutParams.dimensionRatio = "W,16:9"
                    RatioType.W1H1 -> imgPlayBackPreviewLayoutParams.dimensionRatio = "W,1:1"
                    else -> imgPlayBackPreviewLayoutParams.dimensionRatio = "W,16:9"
                }
                // The changed params are assigned back so the view picks up the new ratio.
                imgPlayBackPreview.layoutParams = imgPlayBackPreviewLayoutParams
                Picasso.with(context).load(item.imgPath).into(imgPlayBackPreview)
                date.text = displayTimeFormat.format(item.imageDate)
                title.text =
                    context.getString(R.string.notifications_cam_motion_event_title)
                // Each action first tells the listener, if one is set, and then closes the swipe
                // layout, so the row does not stay swiped open after use.
                mSnapshotItem.setOnClickListener {
                    if (mOnSnapshotsItemListener != null) {
                        mOnSnapshotsItemListener!!.onClicked(item)
                    }
                    swipeRevealLayout.close(true)
                }
                mSnapshotItem.setOnLongClickListener { v: View? ->
                    if (mOnSnapshotsItemListener != null) {
                        mOnSnapshotsItemListener!!.onLongClicked(item)
                    }
                    swipeRevealLayout.close(true)
                    // Returning true consumes the long press, so no normal click follows it.
                    true
                }
                share.setOnClickListener { view: View? ->
                    if (mOnSnapshotsItemListener != null) {
                        mOnSnapshotsItemListener!!.onShare(item)
                    }
                    swipeRevealLayout.close(true)
                }
                download.setOnClickListener { v: View? ->
                    if (mOnSnapshotsItemListener != null) {
                        mOnSnapshotsItemListener!!.onDownload(item)
                    }
                    swipeRevealLayout.close(true)
                }
                // The date title is hidden first because a reused holder may still show it from a
                // row bound earlier.
                holder.view.findViewById<TextView?>(com.zenlero.pro.R.id.date_title)?.visibility = View.GONE
                // When the next row is a divider, this image is the last of its day, and the title
                // shows this image's day.
                if (position + 1 < items.size && items[position + 1].type == SnapshotsItemType.Divider) {
                    val dateTitle = holder.view.findViewById<TextView>(com.zenlero.pro.R.id.date_title)
                    if (dateTitle != null) {
                        dateTitle.text = displayDividerTimeFormat.format(item.imageDate)
                        dateTitle.visibility = View.VISIBLE
                    }
                }
                // The swipe state is keyed by the image path.
                viewBinderHelper.bind(swipeRevealLayout, item.imgPath)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Replaces the list reference and redraws everything, unlike the load paths, which insert into
     * the current list.
     */
    fun setList(items: MutableList<SnapshotsItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun updateSnapshots(time: Long) {
        // The cleared list must be in place before either query answers, because both callbacks
        // add rows to it.
        setList(ArrayList())
        startDate = time / 1000
        // The forward query takes what is after the chosen time, up to now, while the backward
        // query covers everything at or before it, so no alarm is listed twice.
        endDate = startDate
        // Scroll events from the insertions below would otherwise start more loads; the flag is
        // cleared again after the forward pass or in the empty and error paths of the queries.
        scrollListenerDisabled = true
        // Forward runs once backward is answered, also when backward finds nothing.
        val forward = { updateForward { dataForward ->
            var dividersCount = 0
            // Rows are added at index 0 from oldest to newest, so each new message ends up above
            // the previous one; before crossing into a new day, a divider labelled with the day of
            // the current top row goes above that row.
            for (mediaItem in dataForward) {
                val date = mediaItem.time * 1000
                if (items.isNotEmpty() && !isSameDay(items.first().imageDate, date)) {
                    items.add(
                        0, SnapshotsItem(
                            SnapshotsItemType.Divider, "", "", ratioType,
                            items.first().imageDate
                        )
                    )
                    dividersCount++
                }
                addItem(mediaItem, 0)
            }
            // The inserted count is the messages plus the dividers added in this pass, all at the
            // top.
            notifyItemRangeInserted(0, dataForward.size + dividersCount)
            // The scroll lands on the oldest newly added row when no dividers were inserted, for
            // example position 2 after three newer messages; dividers shift that row further down.
            // With no forward results it scrolls to the top.
            if(dataForward.size - 1 >= 0) {
                (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(dataForward.size - 1)
            } else {
                (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(0)
            }
            scrollListenerDisabled = false
        } }
        updateBackward(onEmpty = forward) { dataBackward ->
            var dividersCount = 0
            // Older messages are appended at the bottom; a day change first appends a divider
            // labelled with the new message's day, so each divider sits above the images of its
            // own day.
            for (mediaItem in dataBackward) {
                val date = mediaItem.time * 1000
                if (items.isNotEmpty() && !isSameDay(items.last().imageDate, date)) {
                    items.add(
                        SnapshotsItem(
                            SnapshotsItemType.Divider, "", "",
                            ratioType,
                            date
                        )
                    )
                    dividersCount++
                }
                addItem(mediaItem, items.size)
            }
            // The new rows are the last ones in the list, so the range starts at the size minus
            // the number just added.
            notifyItemRangeInserted(
                items.size - (dataBackward.size + dividersCount), dataBackward.size + dividersCount
            )
            // Forward is started only after the backward rows are in place, so its top insertions
            // and scroll position are applied after them.
            forward()
        }


    }

    // Loads older snapshots at the bottom and newer ones at the top while scrolling
    private val scrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // firstVisibleItem is used as an index below, so the empty list is skipped before
                // any lookup.
                if (scrollListenerDisabled || items.isEmpty()) {
                    return
                }
                val lastVisibleItem =
                    (mRecyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                val firstVisibleItem =
                    (mRecyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                // Logs the visible range on each scroll event.
                Log.e(
                    TAG,
                    "lastvisible = $lastVisibleItem itemSize = ${items.size} firstVisible = $firstVisibleItem"
                )
                // The first visible row may be a divider; dividers carry a date too, so
                // currentTopDate still gets a valid value.
                mOnSnapshotsItemListener?.onCurrentTopChanged(items[firstVisibleItem])
                currentTopDate = items[firstVisibleItem].imageDate
                // Showing the last row starts the next older page, at most one at a time.
                if (lastVisibleItem == items.size - 1 && !loading) {
                    loading = true
                    // Each page continues below the oldest message kept so far, since
                    // updateBackward moves startDate to one second before it.
                    updateBackward { data ->
                        var addingProgress = 0
                        for (mediaItem in data) {
                            val date = mediaItem.time * 1000
                            if (items.isNotEmpty() && !isSameDay(
                                    items.last().imageDate, date
                                )
                            ) {
                                items.add(
                                    SnapshotsItem(
                                        SnapshotsItemType.Divider, "", "",
                                        ratioType,
                                        date
                                    )
                                )
                                addingProgress++
                            }

                            addItem(mediaItem, items.size)
                        }
                        // Notifies only the appended tail, counting messages and dividers
                        // together.
                        notifyItemRangeInserted(
                            items.size - (data.size + addingProgress), data.size + addingProgress
                        )
                    }
                }
                // Reaching the top asks for newer messages; refreshForward itself does nothing new
                // while loading is set.
                if (firstVisibleItem == 0) {
                    refreshForward()
                }
            }
        }

    /**
     * onEmpty runs only when a successful answer has no usable message; the error path does not
     * call it.
     */
    fun updateBackward(
        onEmpty: () -> Unit = {},
        successHandler: (data: List<MessageBean>) -> Unit
    ) {
        // startDate is in seconds, so it is scaled to milliseconds only for the log line.
        Log.e(TAG, "startTime = ${displayTimeFormat.format(startDate * 1000)}")
        // The window passed here runs from 0 up to startDate, so every message at or before the
        // current lower bound is a candidate.
        TuyaHomeSdk.getMessageInstance().getMessageList(0, 200, 0, startDate,
            object : ITuyaDataCallback<MessageListBean?> {
                override fun onSuccess(result: MessageListBean?) {
                    result?.let {
                        if (it.datas.size > 0) {
                            // The SDK answer is filtered again: only this device's messages that
                            // have pictures and are not newer than startDate are kept.
                            val newData = it.datas.filter {
                                it.msgSrcId == deviceID && !it.attachPics.isNullOrEmpty() &&
                                        it.time <= startDate
                            }
                            for (mediaItem in newData)
                                Log.e(
                                    TAG,
                                    "updateBackward = ${displayTimeFormat.format(mediaItem.time * 1000)} ${mediaItem.attachPics}"
                                )
                            if (newData.isNotEmpty()) {
                                // The next backward query ends one second before the last kept
                                // message, so that message is not fetched again; for a last
                                // message at 90000 s, startDate becomes 89999.
                                startDate = newData.last().time - 1
                                successHandler(newData)
                            } else {
                                Log.e(TAG, "updateBackward empty2")
                                loading = false
                                scrollListenerDisabled = false
                                onEmpty()
                            }
                        } else {
                            loading = false
                            scrollListenerDisabled = false
                            Log.e(TAG, "updateBackward empty")
                            onEmpty()
                        }
                    }
                    // Runs after every successful answer, including the ones that called
                    // successHandler.
                    loading = false
                }

                override fun onError(errorCode: String, errorMessage: String) {
                    Log.e(TAG, "failed $errorCode $errorMessage")
                    loading = false
                    scrollListenerDisabled = false
                }
            }
        )
    }

    fun updateForward(
        onEmpty: () -> Unit = {},
        successHandler: (data: List<MessageBean>) -> Unit
    ) {
        // Logs the lower bound of the forward window in readable form.
        Log.e(TAG, "endTime = ${displayTimeFormat.format(endDate * 1000)}")
        // The window runs from endDate up to the current time in seconds.
        TuyaHomeSdk.getMessageInstance().getMessageList(
            0,
            200,
            endDate,
            Date().time / 1000,
            object : ITuyaDataCallback<MessageListBean?> {
                override fun onSuccess(result: MessageListBean?) {
                    result?.let {
                        if (it.datas.size > 0) {
                            // Only this device's messages with pictures that are strictly newer
                            // than endDate are kept, so a message exactly at endDate, which the
                            // backward query already covered, is left out.
                            val newData = it.datas.filter {
                                it.msgSrcId == deviceID && !it.attachPics.isNullOrEmpty() &&
                                        it.time > endDate
                            }
                            for (mediaItem in newData)
                                Log.e(
                                    TAG,
                                    "updateForward = ${displayTimeFormat.format(mediaItem.time * 1000)} ${mediaItem.attachPics}"
                                )
                            if (newData.isNotEmpty()) {
                                // The first kept message becomes the new lower bound; the list is
                                // reversed before it is handed on, and the callers insert each
                                // item at index 0, so this first message ends up as the top row.
                                endDate = newData.first().time
                                successHandler(newData.reversed())
                            } else {
                                Log.e(TAG, "updateForward empty2")
                                loading = false
                                scrollListenerDisabled = false
                                onEmpty()
                            }
                        } else {
                            loading = false
                            scrollListenerDisabled = false
                            Log.e(TAG, "updateForward empty")
                            onEmpty()
                        }
                        // Sits inside the let block, so it only runs when the answer is not null.
                        loading = false
                    }
                }

                override fun onError(errorCode: String, errorMessage: String) {
                    Log.e(TAG, "failed $errorCode $errorMessage")
                    loading = false
                    scrollListenerDisabled = false
                    // Unlike updateBackward, an error here still calls onEmpty, so a caller
                    // waiting on the forward pass is always told it has finished.
                    onEmpty()
                }
            }
        )
    }


    /**
     * Both values are in milliseconds and are compared in the default time zone by day of year and
     * year; the year check keeps, for example, day 10 of two different years apart.
     */
    private fun isSameDay(date1: Long, date2: Long): Boolean {
        val calendar1 = Calendar.getInstance()
        val calendar2 = Calendar.getInstance()
        calendar1.timeInMillis = date1
        calendar2.timeInMillis = date2

        val sameDay = calendar1[Calendar.DAY_OF_YEAR] == calendar2[Calendar.DAY_OF_YEAR]
        val sameYear = calendar1[Calendar.YEAR] == calendar2[Calendar.YEAR]
        return sameDay && sameYear
    }

    /**
     * Returns the bitmap Picasso has already put in the row's image, or null when the item is not
     * in the list, its row is not laid out or the image has no drawable yet.
     */
    override fun getBitmap(item: SnapshotsItem): Bitmap? {
        var bitmap: Bitmap? = null
        val layoutManager = mRecyclerView.layoutManager as LinearLayoutManager
        val index = items.indexOf(item)
        if (index >= 0) {
            // findViewByPosition only finds rows that currently have a view.
            val view = layoutManager.findViewByPosition(index)
            if (view != null) {
                val imgPlayBackPreview = view.findViewById<ImageView>(com.app.jagles.R.id.image)
                val drawable = imgPlayBackPreview.drawable as BitmapDrawable?
                if (drawable != null) {
                    bitmap = drawable.bitmap
                }
            }
        }
        return bitmap
    }

    /**
     * Kotlin runs property initializers and init blocks in source order, so this declaration must
     * stay above the init block that configures it.
     */
    private val viewBinderHelper = ViewBinderHelper()

    init {
        // Configured once here, before any row is bound.
        viewBinderHelper.setOpenOnlyOne(true)
    }

    /**
     * Converts the message time from seconds to milliseconds and stores the picture string as the
     * image path; dividers are added by the callers, not here.
     */
    fun addItem(message: MessageBean, position: Int) {
        val date = message.time * 1000
        items.add(
            position,
            SnapshotsItem(
                SnapshotsItemType.Image,
                "",
                message.attachPics, ratioType,
                date,
                null,
            )
        )
    }

    override fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    /**
     * Only one load runs at a time, and the callback is called on success, on an empty answer and
     * on a failed request.
     */
    override fun refreshForward(callback: () -> Unit) {
        if (!loading) {
            loading = true
            updateForward(onEmpty = callback) { data ->
                val layoutManager = mRecyclerView.layoutManager as LinearLayoutManager
                // Checked before inserting, so the view only jumps to the new top rows if the user
                // was already at the top.
                val scroll = layoutManager.findFirstVisibleItemPosition() == 0
                var addingProgress = 0
                // Inserts at the top in the same way as the forward pass of updateSnapshots,
                // adding a divider above the current top row before crossing into a new day.
                for (mediaItem in data) {
                    val date = mediaItem.time * 1000
                    if (items.isNotEmpty() && !isSameDay(items.first().imageDate, date)) {
                        items.add(
                            0, SnapshotsItem(
                                SnapshotsItemType.Divider, "", "", ratioType,
                                items.first().imageDate
                            )
                        )
                        addingProgress++
                    }
                    addItem(mediaItem, 0)
                }
                // updateForward only calls this with at least one message, so the check only keeps
                // an empty range from being notified.
                if (data.size > 0) {
                    notifyItemRangeInserted(
                        0,
                        data.size + addingProgress,
                    )
                    if (scroll) {
                        (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(0)
                    }
                }
                // Called after the rows are inserted, so the caller sees the new top rows.
                callback()
            }
        } else {
            // The callback still runs when a load is already in flight, so the refresh goes on.
            callback()
        }
    }
}
