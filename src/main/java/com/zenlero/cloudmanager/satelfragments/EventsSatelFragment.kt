/*
 * Shows the alarm panel's events and troubles as two child pages in a ViewPager2, linked to a
 * TabLayout that sits in the host activity's layout rather than in this fragment's view. Each
 * SatelConfig update is stored, passed to every child page through the adapter's sync, and decides
 * whether the tab bar is shown. onViewCreated builds the adapter, the tab mediator, the custom tab
 * views and a selection listener. onDestroyView detaches the mediator and removes the listener, so
 * recreating the view does not add a second set. hwid and onCloudAPIError must be set before the
 * view is created, because initViewPager copies them into the children.
 */
package com.zenlero.cloudmanager.satelfragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.zenlero.cloudapi.json.SatelConfig
import com.zenlero.cloudmanager.CloudSatelActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.satelfragments.eventsatelfragments.DefectsSatelChildFragments
import com.zenlero.cloudmanager.satelfragments.eventsatelfragments.EventsSatelChildFragment
import com.zenlero.cloudmanager.satelfragments.eventsatelfragments.SatelEventsAbstractFragment
import com.zenlero.cloudmanager.utils.setTintColorListCompat

import java.util.ArrayList

class EventsSatelFragment : SatelAbstractFragment() {
    /**
     * Copied into each child page only when initViewPager runs, so a later change does not reach
     * pages that already exist.
     */
    var hwid: Long = 0
    /**
     * The default ignores the error code; like hwid, it is passed to the children only when the
     * pages are built.
     */
    var onCloudAPIError: ((code:Int) -> Unit) = { code-> }

    inner class ViewPagerEventsFragmentAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        /**
         * List order fixes page positions: 0 is events and 1 is defects. The tab icon, colour and
         * title lists rely on this same order.
         */
        var arrayList = ArrayList<SatelEventsAbstractFragment>()
        override fun getItemCount(): Int {
            return arrayList.size
        }

        /**
         * Returns the instance already held in the list instead of creating a new fragment for the
         * position.
         */
        override fun createFragment(position: Int): SatelEventsAbstractFragment {
            return arrayList[position]
        }

        fun sync( satelConfig: SatelConfig) {
            arrayList.forEach { fragment -> fragment.satelConfigUpdated(satelConfig) }
        }
    }

    private var viewPagerEventsFragmentAdapter: ViewPagerEventsFragmentAdapter? = null

    private var tabLayoutMediator: TabLayoutMediator? = null

    private var tabSelectedListener: TabLayout.OnTabSelectedListener? = null

    var satelConfig: SatelConfig = SatelConfig()

    /**
     * Keeps the latest config for setupActivity, then pushes it to any existing pages.
     */
    override fun satelConfigUpdated(satelConfig: SatelConfig) {
        this.satelConfig = satelConfig
        viewPagerEventsFragmentAdapter?.sync(satelConfig)
        (activity as? Activity)?.apply {
            // Needs both a resumed fragment and at least one trouble. For example, 2 troubles
            // while the fragment is not resumed still gives GONE.
            findViewById<TabLayout>(R.id.events_tab_layout).visibility = if (isResumed && satelConfig.troubles.size > 0) {
                View.VISIBLE
            }  else {
                View.GONE
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    private val TAG = PartitionListSatelFragment::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.events_satel_fragment, container, false)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.apply {
            initViewPager()
        }
    }

    override fun onDestroyView() {
        // The mediator holds the ViewPager2 of the view being destroyed, so it is detached and
        // dropped before the view goes away.
        tabLayoutMediator?.detach()
        tabLayoutMediator = null
        // The TabLayout belongs to the activity and outlives this view, so without this removal
        // each view recreation would stack another listener.
        tabSelectedListener?.let { activity?.findViewById<TabLayout>(R.id.events_tab_layout)?.removeOnTabSelectedListener(it) }
        tabSelectedListener = null
        super.onDestroyView()
    }

    fun initViewPager() {
        activity?.apply {
            // A new adapter is built for every view, and its children take the fragment's hwid and
            // callback at this moment.
            viewPagerEventsFragmentAdapter = ViewPagerEventsFragmentAdapter(this@EventsSatelFragment).apply {
                arrayList = arrayListOf(
                    EventsSatelChildFragment().apply {
                        hwid = this@EventsSatelFragment.hwid
                        onCloudAPIError = this@EventsSatelFragment.onCloudAPIError
                    },
                    DefectsSatelChildFragments().apply {
                        hwid = this@EventsSatelFragment.hwid
                        onCloudAPIError = this@EventsSatelFragment.onCloudAPIError
                    }
                )
            }
            requireView().findViewById<ViewPager2>(R.id.events_view_pager).adapter = viewPagerEventsFragmentAdapter

            // The tab configuration lambda is empty because tab content comes from the custom
            // views set below. attach creates one tab per adapter item.
            tabLayoutMediator = TabLayoutMediator(
                findViewById(R.id.events_tab_layout),
                requireView().findViewById<ViewPager2>(R.id.events_view_pager)
            ) { tab, position -> }.also { it.attach() }
            // The icons, colours and titles are read by tab index, so each list needs at least as
            // many entries as the TabLayout has tabs.
            val iconsList = arrayListOf<Int>(
                R.drawable.satel_events,
                R.drawable.satel_defects,
            )
            val colorsList = arrayListOf<Int>(
                R.color.event_tab_color_states,
                R.color.defect_tab_color_states
            )
            val titlesList = arrayListOf<String>(
                getString(R.string.devices_settings_external_devices_satel_events),
                getString(R.string.devices_settings_external_devices_satel_troubles)
            )
            // Each tab gets a custom view with its own icon, title and color states
            repeat (this.findViewById<TabLayout>(R.id.events_tab_layout).tabCount) { index ->
                val inflater = LayoutInflater.from(this)
                val tabNode = inflater.inflate(R.layout.custom_events_tab_item,null) as LinearLayout
                val title = tabNode.findViewById<AppCompatTextView>(R.id.tab_text)
                val icon = tabNode.findViewById<AppCompatImageView>(R.id.tab_image)
                val colorStateList = ContextCompat.getColorStateList(this, colorsList[index])
                title.text = titlesList[index]
                title.setTextColor(colorStateList)
                icon.setImageResource(iconsList[index])
                setTintColorListCompat(icon, colorStateList!!)
                this.findViewById<TabLayout>(R.id.events_tab_layout).getTabAt(index)?.apply {
                    customView = tabNode
                }
            }
            this.findViewById<TabLayout>(R.id.events_tab_layout).addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Position 1 (defects) gets the defect colour. Every other position, and a
                    // null tab, gets the event colour.
                    val color = ContextCompat.getColor(this@apply, if (tab?.position == 1) R.color.defect_tab_color else R.color.event_tab_color)
                    findViewById<TabLayout>(R.id.events_tab_layout).setSelectedTabIndicatorColor(color)
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

            }.also { tabSelectedListener = it })
        }
    }

    /**
     * Unlike satelConfigUpdated, this shows the tab bar based only on the trouble count, without
     * checking whether the fragment is resumed. It also always hides the info button.
     */
    override fun setupActivity(act: CloudSatelActivity) {
        act.apply {
            findViewById<TabLayout>(R.id.events_tab_layout).visibility = if (satelConfig.troubles.size > 0) {
                View.VISIBLE
            }  else {
                View.GONE
            }
            findViewById<AppCompatImageView>(R.id.info_button).visibility = View.GONE
        }
    }
}
