/*
 * Shows time zones in a RecyclerView, marks the current one and filters them by a text pattern.
 * The host CloudTimezoneSettingsActivity feeds it through setList and filterList, which may run
 * before the view exists. The list, the current zone and the pattern are therefore kept in fields
 * and replayed onto the adapter in onStart. Picking an entry saves it through the activity,
 * switches back to the timezone fragment and hides the keyboard.
 */
package com.zenlero.cloudmanager.cloudtimezonefragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.CloudTimezoneSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.TimezoneListAdapter
import com.zenlero.cloudmanager.utils.hideKeyboard

class CloudTimezoneListFragment() : Fragment() {
    private val TAG = CloudTimezoneListFragment::class.qualifiedName
    /**
     * Null until initList runs from onViewCreated; earlier setList or filterList calls only update
     * the fields below.
     */
    private var timezoneListAdapterItem : TimezoneListAdapter? = null
    private var pattern : String = ""
    private var timezones : MutableList<String> = arrayListOf()
    private var currentTimezone : String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cloud_timezone_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initList()
    }

    override fun onStart() {
        super.onStart()
        // Marks each entry equal to currentTimezone; for example, Europe/Berlin among three zones
        // gives one true flag and two false.
        timezoneListAdapterItem?.setList(timezones.map{
            TimezoneListAdapter.TimezoneListItem(it, it == currentTimezone)
        }.toMutableList())
        timezoneListAdapterItem?.filter(pattern)
        timezoneListAdapterItem?.scrollTo(currentTimezone)
    }

    private fun initList() {
        val ctx = activity as CloudTimezoneSettingsActivity? ?:return
        timezoneListAdapterItem = TimezoneListAdapter(ctx)
        requireView().findViewById<RecyclerView>(R.id.timezone_list).also {
            it.setHasFixedSize(false)
            // The layout manager comes from the adapter rather than being built here.
            it.layoutManager = timezoneListAdapterItem?.layoutManager
        }!!

        timezoneListAdapterItem?.setOnTimezoneListItemClicked(object : TimezoneListAdapter.OnTimezoneListItemClicked{
            override fun onClicked(item: TimezoneListAdapter.TimezoneListItem) {
                ctx.setTimezoneSettings(item.name)
                ctx.setTimezoneFragment(item.name)
                this@CloudTimezoneListFragment.hideKeyboard()
            }
        })

        requireView().findViewById<RecyclerView>(R.id.timezone_list).adapter = timezoneListAdapterItem
    }

    fun filterList(pattern: String) {
        this.pattern = pattern
        timezoneListAdapterItem?.filter(pattern)
    }

    fun setList(values: List<String>, currentItem: String) {
        currentTimezone = currentItem
        // Copies values, so later changes to the caller's list do not reach this fragment; the
        // stored pattern is reapplied only in onStart.
        timezones = ArrayList(values)
        timezoneListAdapterItem?.setList(timezones.map{
            TimezoneListAdapter.TimezoneListItem(it, it == currentTimezone)
        }.toMutableList())

        timezoneListAdapterItem?.scrollTo(currentTimezone)
    }
}
