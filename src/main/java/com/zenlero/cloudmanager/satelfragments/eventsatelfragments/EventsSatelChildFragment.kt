package com.zenlero.cloudmanager.satelfragments.eventsatelfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.GetDeviceEventsRequest
import com.zenlero.cloudapi.json.GetDeviceEventsResponse
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.SatelEventAdapter
import com.zenlero.cloudapi.json.SatelConfig
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The panel's event log, read from the cloud a page at a time as the list is scrolled to its end.
 */
class EventsSatelChildFragment : SatelEventsAbstractFragment() {
    private val PAGE_SIZE = 20L
    private var satelEventAdapter: SatelEventAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.events_satel_child_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        satelEventAdapter = SatelEventAdapter(requireContext()).apply {
            onUpdateNeeded = { count -> loadEvents(count.toLong()) }
        }
        view.findViewById<RecyclerView>(R.id.event_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = satelEventAdapter
        }
    }

    /** The first page is read again each time the page comes to the front, so events made since show. */
    override fun onResume() {
        super.onResume()
        loadEvents(0)
    }

    /**
     * The first page replaces the list, later pages are appended.
     */
    private fun loadEvents(start: Long) {
        val ctx = context ?: return
        CloudApiManager.getInstance(ctx).zenleroAPI.getDeviceEvents(GetDeviceEventsRequest(hwid, start, PAGE_SIZE))
            .enqueue(object : Callback<GetDeviceEventsResponse> {
                override fun onResponse(call: Call<GetDeviceEventsResponse>, response: Response<GetDeviceEventsResponse>) {
                    val body = response.body()
                    if (body == null || body.error_code != 0) {
                        onCloudAPIError(body?.error_code ?: CloudError.UNKNOWN.errorCode)
                        return
                    }
                    if (start == 0L) satelEventAdapter?.setList(body.satelEvents.events)
                    else satelEventAdapter?.addItems(body.satelEvents.events)
                }

                override fun onFailure(call: Call<GetDeviceEventsResponse>, t: Throwable) {
                    onCloudAPIError(CloudError.UNKNOWN.errorCode)
                }
            })
    }

    /**
     * The panel state is polled often; the log is read only when the page comes to the front and
     * on scrolling, so a poll neither repeats the request nor moves the list.
     */
    override fun satelConfigUpdated(satelConfig: SatelConfig) = Unit
}
