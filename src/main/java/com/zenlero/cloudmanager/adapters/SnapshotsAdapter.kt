/*
 * Shows a camera's cloud snapshots in a RecyclerView as Image rows, with Divider rows where
 * neighbouring snapshots fall on different days, and pages them from the server in both
 * directions. Two time cursors drive the paging: startDate moves back through older snapshots
 * fetched by updateBackward, and endDate moves forward through newer ones fetched by
 * updateForward. updateSnapshots clears the list and runs a backward fetch, then a forward fetch,
 * around a chosen time. The scroll listener appends older pages at the bottom and calls
 * refreshForward at the top. Requests run on a background thread, while list edits and adapter
 * notifications happen in handlers posted to the UI thread, and the loading and
 * scrollListenerDisabled flags keep fetches and scroll handling from overlapping.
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

import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.GetSnapshotsURL1WayDateRequest
import com.zenlero.cloudapi.json.GetSnapshotsURLResponseData
import com.zenlero.cloudapi.utils.CLOUD_API_DATE_FORMAT
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.SnapshotsAbstractAdapter.OnSnapshotsItemListener
import com.zenlero.cloudmanager.adapters.SnapshotsAbstractAdapter.SnapshotsAdapterHolder
import com.zenlero.cloudmanager.adapters.SnapshotsAbstractAdapter.SnapshotsItem
import com.zenlero.cloudmanager.adapters.SnapshotsAbstractAdapter.SnapshotsItemType
import com.zenlero.cloudmanager.utils.RatioType
import com.zenlero.cloudmanager.utils.getTranslationByStringID
import com.zenlero.cloudmanager.views.SwipeRevealLayout
import com.zenlero.cloudmanager.views.ViewBinderHelper
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject

/**
 * items holds Image and Divider rows in display order, newest at the top. cameraID goes into every
 * request and ratioType into every new row.
 */
class SnapshotsAdapter(
    val context: Context,
    var items: MutableList<SnapshotsItem>,
    val cameraID: Long,
    val ratioType: RatioType
) : SnapshotsAbstractAdapter() {
    /**
     * Creation date of the row at the top of the visible area, updated by the scroll listener; it
     * starts at the current time.
     */
    override var currentTopDate: Long = Date().time
    /**
     * Chooses the separator placed before the mask text in onBindViewHolder: a newline when true,
     * ". " otherwise.
     */
    override var isLandscape = false
    private var mOnSnapshotsItemListener: OnSnapshotsItemListener? = null
    /**
     * Set in onAttachedToRecyclerView. The fetch handlers, getBitmap and the scroll listener all
     * read it, so the adapter must be attached first or the lateinit access throws.
     */
    internal lateinit var mRecyclerView: RecyclerView

    /**
     * Set by updateSnapshots while it rebuilds the list. It is cleared when its forward step
     * finishes or when either fetch fails.
     */
    internal var scrollListenerDisabled = false
    /**
     * Guards against overlapping page requests. A scroll-triggered backward fetch and
     * refreshForward both set it, and it is cleared after each fetch returns.
     */
    internal var loading = false
    internal val TAG = SnapshotsAdapter::class.qualifiedName
    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
     */
    val diffTime = 1000 * 60 * 60 * 24
    /**
     * Cursor for older snapshots: updateBackward asks for snapshots before this time. It starts
     * one day before the adapter is created.
     */
    var startDate = Date().time - diffTime
    /**
     * Cursor for newer snapshots: updateForward asks for snapshots after this time.
     */
    var endDate = Date().time
    val displayTimeFormat = SimpleDateFormat("HH:mm:ss dd MMM yyyy")
    val displayDividerTimeFormat = SimpleDateFormat("dd MMM yyyy")
    /**
     * Parses the create_date strings from the server and formats the cursor times sent back to it.
     */
    val cloudFormat = SimpleDateFormat(CLOUD_API_DATE_FORMAT)

    // Loads older snapshots when the end of the list is reached and newer ones at the top
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Set while updateSnapshots rebuilds the list. An empty list has no visible
            // position to index items by.
            if (scrollListenerDisabled || items.isEmpty()) {
                return
            }
            // Both are adapter positions that count Dividers too, so they index items directly.
            val lastVisibleItemPosition =
                (mRecyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            val firstVisibleItemPosition =
                (mRecyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            Log.e(
                TAG,
                "lastvisible = $lastVisibleItemPosition itemSize = ${items.size} firstVisible = $firstVisibleItemPosition"
            )

            // The top row may be a Divider, whose imageDate is a time within the day it labels.
            mOnSnapshotsItemListener?.onCurrentTopChanged(items[firstVisibleItemPosition])
            currentTopDate = items[firstVisibleItemPosition].imageDate

            // Runs only when the final row is on screen and no other fetch holds the loading flag.
            if (lastVisibleItemPosition == items.size - 1 && !loading) {
                loading = true
                // The handler runs on the UI thread with the next older page. Each entry is
                // appended, preceded by a Divider dated with the entry's time whenever its day
                // differs from the current last row.
                updateBackward {
                    var incrementalIndex = 0
                    for (data in it) {
                        val time = cloudFormat.parse(data.create_date).time
                        if (items.isNotEmpty()) {
                            if (!isSameDay(items.last().imageDate, time)) {
                                items.add(
                                    SnapshotsItem(
                                        type = SnapshotsItemType.Divider,
                                        title = "",
                                        imgPath = "",
                                        imageType = ratioType,
                                        imageDate = time
                                    )
                                )
                                incrementalIndex++
                            }
                        }
                        addItem(data, items.size)
                    }
                    // The range covers the fetched entries plus the Dividers added with them. For
                    // example, with 10 rows, 3 entries and 1 new Divider, items grows to 14 and
                    // rows 10 to 13 are announced.
                    notifyItemRangeInserted(items.size - (it.size + incrementalIndex), it.size + incrementalIndex)
                }
            }
            // Fires on every scroll event while the first row is visible; refreshForward drops the
            // call while loading is set.
            if (firstVisibleItemPosition == 0) {
                refreshForward()
            }
        }
    }
    /**
     * Shared by all Image rows; onBindViewHolder registers each row's SwipeRevealLayout with it
     * under the row's imgPath.
     */
    private val viewBinderHelper = ViewBinderHelper()

    init {
        viewBinderHelper.setOpenOnlyOne(true)
    }

    /**
     * Stores the single listener that receives top-row changes and row actions. Calls to it are
     * skipped while it is null.
     */
    override fun setOnPlaybackPreviewImageItemListener(onSnapshotsItemListener: OnSnapshotsItemListener) {
        mOnSnapshotsItemListener = onSnapshotsItemListener
    }

    /**
     * Keeps the RecyclerView for later layout manager lookups and starts scroll-driven paging.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
        recyclerView.addOnScrollListener(scrollListener)
    }

    /**
     * Removes the listener from the stored view, which is the one it was added to on attach.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        mRecyclerView.removeOnScrollListener(scrollListener)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * viewType is the item type id returned by getItemViewType, mapped back with fromId to choose
     * the row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SnapshotsAdapterHolder {
        val view = when (SnapshotsItemType.fromId(viewType)) {
            SnapshotsItemType.Image ->
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.snapshots_list_item, parent, false)
            SnapshotsItemType.Divider ->
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.snapshots_devider_list_item, parent, false)
        }
        return SnapshotsAdapterHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type.id
    }


    /**
     * Image rows get the picture, date, title, optional face-detection text, action handlers and a
     * day heading. Divider rows get only their day label.
     */
    override fun onBindViewHolder(holder: SnapshotsAdapterHolder, position: Int) {
        val item = items[position]
        when (SnapshotsItemType.fromId(item.type.id)) {
            SnapshotsItemType.Image -> {
                val swipeLayout = holder.view.findViewById<SwipeRevealLayout>(R.id.swipe_reveal_layout)
                val imageView = holder.view.findViewById<ImageView>(R.id.image)
                val dateView = holder.view.findViewById<TextView>(R.id.date)
                val titleView = holder.view.findViewById<TextView>(R.id.title)
                val shareView = holder.view.findViewById<ImageView>(R.id.share)
                val downloadView = holder.view.findViewById<ImageView>(R.id.download)
                val viewLayout = holder.view.findViewById<ConstraintLayout>(R.id.snapshot_item)
                val layoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
                // The "W," prefix makes ConstraintLayout derive the width from the height. W16H9
                // gives 16:9, W1H1 gives 1:1, and any other type falls back to 16:9.
                when (item.imageType) {
                    RatioType.W16H9 -> {
                        layoutParams.dimensionRatio = "W,16:9"
                    }
                    RatioType.W1H1 -> {
                        layoutParams.dimensionRatio = "W,1:1"
                    }
                    else -> {
                        layoutParams.dimensionRatio = "W,16:9"
                    }
                }
                imageView.layoutParams = layoutParams
                // Picasso loads the snapshot URL into the ImageView asynchronously.
                Picasso.with(context).load(item.imgPath).into(imageView)
                dateView.text = displayTimeFormat.format(item.imageDate)
                titleView.text = item.title
                // dataJson is the "data" string taken from the snapshot description in addItem.
                // When it is null or empty, the data views are cleared instead.
                if (item.dataJson != null && (item.dataJson?.isNotEmpty() == true)) {
                    val dataTitleView = holder.view.findViewById<TextView>(R.id.data)
                    val dataView = holder.view.findViewById<TextView>(R.id.data2)
                    val dataJson = JSONObject(item.dataJson!!)
                    val name = if (dataJson.has("name")) {
                        when {
                            dataJson.getString("name").isNotEmpty() -> {
                                "${context.getString(R.string.devices_settings_alarms_events_face_detection_event_name)} ${dataJson.getString("name")}"
                            }
                            else -> {
                                ""
                            }
                        }
                    } else {
                        ""
                    }
                    val temperature = if (dataJson.has("temperature")) {
                        when {
                            dataJson.getString("temperature").isNotEmpty() -> {
                                // The value is rounded to one decimal: 36.66 × 10 = 366.6, which
                                // rounds to 367, and ÷ 10.0 gives 36.7.
                                val temperature = dataJson.getDouble("temperature")
                                "${context.getString(R.string.devices_settings_alarms_events_face_detection_event_temperature)} ${temperature.times(10).roundToInt().div(10.0)}"
                            }
                            else -> {
                                ""
                            }
                        }
                    } else {
                        ""
                    }
                    // Separator is only added when the mask flag is present
                    val wearMask = if (dataJson.has("wore_mask")) {
                        when {
                            dataJson.getString("wore_mask").isNotEmpty() -> {
                                val wearMaskText = "${context.getString(R.string.devices_settings_alarms_events_face_detection_event_wore_mask)} ${when {
                                    dataJson.getBoolean("wore_mask") -> context.getString(R.string.common_buttons_yes)
                                    else -> context.getString(R.string.common_buttons_no)
                                }}"
                                if (isLandscape) "\n$wearMaskText" else ". $wearMaskText"
                            }
                            else -> {
                                ""
                            }
                        }
                    } else {
                        ""
                    }
                    // The result text is appended with no separator after the temperature and mask
                    // text.
                    val info =
                        if (dataJson.has("result")){
                            "$temperature$wearMask${dataJson.getString("result")}"}
                        else {
                            "$temperature$wearMask"
                        }

                    dataTitleView.text =  name
                    dataView.text = info

                    // Only the name view is hidden when its text is empty; data2 keeps its
                    // visibility.
                    dataTitleView.visibility = if (name.isEmpty()) View.GONE else View.VISIBLE
                } else {
                    // Recycled holders may still show text from another row, so both views are
                    // reset.
                    holder.view.findViewById<TextView>(R.id.data).apply {
                        text = ""
                        visibility = View.GONE
                    }
                    holder.view.findViewById<TextView>(R.id.data2).text = ""
                }


                // Every row action passes the bound item to the listener and then closes the swipe
                // layout.
                viewLayout.setOnClickListener {
                    mOnSnapshotsItemListener?.onClicked(item)
                    swipeLayout.close(true)
                }
                viewLayout.setOnLongClickListener {
                    mOnSnapshotsItemListener?.onLongClicked(item)
                    swipeLayout.close(true)
                    true
                }
                shareView.setOnClickListener {
                    mOnSnapshotsItemListener?.onShare(item)
                    swipeLayout.close(true)
                }

                downloadView.setOnClickListener {
                    mOnSnapshotsItemListener?.onDownload(item)
                    swipeLayout.close(true)
                }
                // The heading is hidden first because holders are recycled. It then shows this
                // image's day only when the next row is a Divider, that is, when this is the last
                // image before a day change.
                holder.view.findViewById<TextView?>(R.id.date_title)?.visibility = View.GONE
                if (position + 1 < items.size) {
                    val dateDividerView = holder.view.findViewById<TextView?>(R.id.date_title)
                    dateDividerView?.let {
                        if (items[position + 1].type == SnapshotsItemType.Divider) {
                            it.text = displayDividerTimeFormat.format(item.imageDate)
                            it.visibility = View.VISIBLE
                        }
                    }
                }
                // Keyed by imgPath, so rows with the same URL share one key.
                viewBinderHelper.bind(swipeLayout, item.imgPath)
            }
            SnapshotsItemType.Divider -> {
                val dividerView = holder.view.findViewById<View>(R.id.divider)
                val title = holder.view.findViewById<TextView?>(R.id.title)
                // The Divider's line is hidden when it is the first row, leaving only the date
                // label.
                dividerView.visibility = if (position == 0) View.GONE else View.VISIBLE
                title?.text = displayDividerTimeFormat.format(item.imageDate)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Replaces the list reference rather than copying into it, then redraws all rows.
     */
    fun setList(items: MutableList<SnapshotsItem>) {
        this.items = items
        this.notifyDataSetChanged()
    }

    /**
     * Rebuilds the list around time. startDate = time fetches older snapshots, while endDate =
     * time - 1000 fetches from one second earlier, so the two steps can overlap; updateForward
     * drops entries that are not newer than the current top image.
     */
    override fun updateSnapshots(time: Long) {
        setList(mutableListOf())
        startDate = time
        endDate = time - 1000
        scrollListenerDisabled = true
        // The forward fetch starts only from inside the backward handler, so it runs after the
        // older page is in place and prepends to it.
        updateBackward {
            var incrementalIndex = 0
            it.forEach {
                val time = cloudFormat.parse(it.create_date).time
                if (items.isNotEmpty()) {
                    if (!isSameDay(items.last().imageDate, time)) {
                        items.add(
                            SnapshotsItem(
                                type = SnapshotsItemType.Divider,
                                title = "",
                                imgPath = "",
                                imageType = ratioType,
                                imageDate = time
                            )
                        )
                        incrementalIndex++
                    }
                }
                addItem(it, items.size)
            }
            notifyItemRangeInserted(items.size - (it.size + incrementalIndex), it.size + incrementalIndex)
            // Each newer entry goes to index 0, so later entries in the response end up above
            // earlier ones. A Divider dated from the previous top row goes in first whenever the
            // days differ.
            updateForward {
                incrementalIndex = 0
                it.forEach {
                    val time = cloudFormat.parse(it.create_date).time
                    if (items.isNotEmpty()) {
                        if (!isSameDay(items.first().imageDate, time)) {
                            items.add(0,
                                SnapshotsItem(
                                    type = SnapshotsItemType.Divider,
                                    title = "",
                                    imgPath = "",
                                    imageType = ratioType,
                                    imageDate = items.first().imageDate
                                )
                            )
                            incrementalIndex++
                        }
                    }
                    addItem(it, 0)
                }
                notifyItemRangeInserted(0, it.size + incrementalIndex)
                // The position counts only fetched entries, not Dividers: with 3 newer entries it
                // scrolls to 2, and with none it scrolls to 0.
                if (it.size - 1 >= 0) {
                    (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(it.size - 1)
                } else {
                    (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(0)
                }
                // This is the only place that re-enables the scroll listener on success; a failed
                // backward or forward fetch clears the flag in its error path.
                scrollListenerDisabled = false
            }
        }
    }

    /**
     * Requests one page of snapshots before startDate for cameraID. The blocking execute() runs
     * inside doAsync, and on success with error_code 0 the cursor advance and successHandler run
     * on the UI thread. Any HTTP failure, null body, non-zero error_code or exception only logs
     * and clears scrollListenerDisabled, and successHandler is not called.
     */
    fun updateBackward(successHandler: (list: ArrayList<GetSnapshotsURLResponseData>) -> Unit) {
        // The cursor is read and formatted on the calling thread, before the background work
        // starts.
        val formTime = cloudFormat.format(Date(startDate))
        val cloudManager = CloudApiManager.getInstance(context)
        doAsync {
            try {
                val response =
                    cloudManager.zenleroAPI.getSnapshotsURLbefore(GetSnapshotsURL1WayDateRequest(cameraID, formTime))
                        .execute()
                if (response.isSuccessful) {
                    response.body()?.let {
                        if (it.error_code == 0) {
                            context.runOnUiThread {
                                if (it.data.size > 0) {
                                    // The next request starts one second before the last entry: if
                                    // it was created at 12:00:05, the next page is requested from
                                    // 12:00:04. An empty page leaves startDate unchanged.
                                    startDate = cloudFormat.parse(it.data.last().create_date).time - 1000
                                }
                                successHandler(it.data)
                            }
                        } else {
                            scrollListenerDisabled = false
                            Log.e(TAG, "failed ${it.error_code}")
                        }
                    } ?: run {
                        scrollListenerDisabled = false
                        Log.e(TAG, "failed null")
                    }
                } else {
                    scrollListenerDisabled = false
                    Log.e(TAG, "failed 2")
                }
            } catch (e: Exception) {
                scrollListenerDisabled = false
                Log.e(TAG, "failed 3 error = $e")
            }
            // Posted after the success handler, so loading is cleared on the UI thread only once
            // the page has been inserted. It is also cleared on every failure path.
            context.runOnUiThread { loading = false }
        }
    }

    /**
     * Follows the same request flow as updateBackward, but against the "after" endpoint using
     * endDate, and calls onFailure on every failure path.
     */
    fun updateForward(onFailure: () -> Unit = {}, successHandler: (list: ArrayList<GetSnapshotsURLResponseData>) -> Unit) {
        val formTime = cloudFormat.format(Date(endDate))
        val cloudManager = CloudApiManager.getInstance(context)
        doAsync {
            try {
                val response =
                    cloudManager.zenleroAPI.getSnapshotsURLafter(GetSnapshotsURL1WayDateRequest(cameraID, formTime))
                        .execute()
                if (response.isSuccessful) {
                    response.body()?.let {
                        if (it.error_code == 0) {
                            context.runOnUiThread {
                                if (it.data.size > 0) {
                                    // Moves the cursor one second past the last entry, so 12:00:05
                                    // becomes 12:00:06.
                                    endDate = cloudFormat.parse(it.data.last().create_date).time + 1000
                                }
                                // The refresh and updateSnapshots' own step may both ask from one
                                // endDate: what the list already shows is not added again.
                                val newest = items.firstOrNull { item -> item.type == SnapshotsItemType.Image }?.imageDate ?: Long.MIN_VALUE
                                successHandler(ArrayList(it.data.filter { data -> cloudFormat.parse(data.create_date).time > newest }))
                            }

                        } else {
                            scrollListenerDisabled = false
                            onFailure()
                            Log.e(TAG, "failed ${it.error_code}")
                        }
                    } ?: run {
                        scrollListenerDisabled = false
                        onFailure()
                        Log.e(TAG, "failed null")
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
            loading = false
        }
    }

    /**
     * Compares days in the default time zone, and both day of year and year must match: day 1 of
     * two different years is not the same day.
     */
    internal fun isSameDay(date1: Long, date2: Long): Boolean {
        val calendar1 = Calendar.getInstance()
        val calendar2 = Calendar.getInstance()
        calendar1.timeInMillis = date1
        calendar2.timeInMillis = date2
        return calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR) &&
                calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
    }

    /**
     * Reads the bitmap already shown on screen instead of reloading it. It returns null when the
     * item is not in items or its row is not currently laid out.
     */
    override fun getBitmap(item: SnapshotsItem): Bitmap? {
        val layoutManager = mRecyclerView.layoutManager as LinearLayoutManager
        val index = items.indexOf(item)
        if (index >= 0) {
            val vh = layoutManager.findViewByPosition(index)
            val image = vh?.findViewById<ImageView>(R.id.image)
            return (image?.drawable as BitmapDrawable?)?.bitmap
        } else {
            return null
        }
    }

    /**
     * Builds an Image row from a server entry and inserts it at position. description is parsed as
     * a JSON object: its optional "source" picks the title, and its optional "data" string is kept
     * for onBindViewHolder.
     */
    internal fun addItem(data: GetSnapshotsURLResponseData, position: Int) {
        val time = cloudFormat.parse(data.create_date).time
        val descrJson = JSONObject(data.description)
        val source = if (descrJson.has("source")) descrJson.getString("source") else ""
        val dataJson = if (descrJson.has("data")) descrJson.getString("data") else ""
        // The lookup key is built from the lowercased source, so source "Motion" gives
        // "notifications_motion_title". When no translation is found, the raw source is shown.
        val title = getTranslationByStringID(
            context, "notifications_${source.lowercase(Locale.ROOT)}_title"
        ) ?: run {
            source
        }
        items.add(
            position,
            SnapshotsItem(
                SnapshotsItemType.Image,
                title,
                data.snapshot_url,
                ratioType,
                time,
                dataJson
            )
        )
    }

    /**
     * True only when no rows at all are held, Dividers included.
     */
    override fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    /**
     * Fetches snapshots newer than endDate and prepends them, unless a fetch already holds
     * loading, in which case callback runs at once. callback also runs after a successful insert
     * and, passed as onFailure, after a failed request.
     */
    override fun refreshForward(callback: () -> Unit) {
        if (!loading) {
            loading = true
            updateForward(onFailure = callback) { list ->
                val isAtTop = (mRecyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 0
                var incrementalIndex = 0
                for (data in list) {
                    val time = cloudFormat.parse(data.create_date).time
                    if (items.isNotEmpty()) {
                        // Before each prepend, a Divider carrying the current top row's date goes
                        // to index 0 when the new entry falls on another day, so it heads the
                        // older day's rows.
                        if (!isSameDay(items.first().imageDate, time)) {
                            items.add(
                                0,
                                SnapshotsItem(
                                    type = SnapshotsItemType.Divider,
                                    title = "",
                                    imgPath = "",
                                    imageType = ratioType,
                                    imageDate = items.first().imageDate
                                )
                            )
                            incrementalIndex++
                        }
                    }
                    addItem(data, 0)
                }
                if (list.size > 0) {
                    notifyItemRangeInserted(0, list.size + incrementalIndex)
                    if (isAtTop) {
                        (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(0)
                    }
                }
                callback()
            }
        } else {
            callback()
        }
    }
}
