/*
 * Lists country names so the user can pick one, and reports the pick through
 * OnCountrySelectedListener. The host sets countriesList and listener. onViewCreated hands the
 * list to ChooseSimpleTextAdapter once, and a tap on a row forwards its string to the listener.
 */
package com.zenlero.cloudmanager.cloudmonitoringfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.CloudMonitoringConfigActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.ChooseSimpleTextAdapter

class CloudMonitoringCountryListFragment : CloudMonitoringAbstractFragment() {

    private val TAG = CloudMonitoringCountryListFragment::class.qualifiedName
    /**
     * Read on every tap, so it can be set or swapped after the view exists; while it is null, taps
     * are ignored.
     */
    var listener: OnCountrySelectedListener? = null
    /**
     * Given to the adapter when the view is created, so assigning a new list afterwards does not
     * change the rows shown.
     */
    var countriesList: List<String> = ArrayList()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cloud_monitoring_country_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returns without building the list when not attached; a host of another type fails the
        // cast.
        val activity = activity as CloudMonitoringConfigActivity? ?: return

        requireView().findViewById<RecyclerView>(com.zenlero.cloudmanager.R.id.country_list)
            .apply {
                setHasFixedSize(false)
                layoutManager = LinearLayoutManager(activity)

                val adapter = ChooseSimpleTextAdapter(activity, countriesList).apply {
                    setOnChooseStringItemListener(object :
                        ChooseSimpleTextAdapter.OnChooseStringItemListener {
                        override fun onMenuClicked(country: String) {
                            this@CloudMonitoringCountryListFragment.listener?.onSelected(country)
                        }
                    })
                }

                // Looks up the same RecyclerView that apply already runs on and attaches the
                // adapter to it.
                requireView(). findViewById<RecyclerView>(com.zenlero.cloudmanager.R.id.country_list).adapter =
                    adapter
            }

    }

    /**
     * Receives the string the adapter reports for the tapped row.
     */
    interface OnCountrySelectedListener {
        fun onSelected(country: String)
    }

}
