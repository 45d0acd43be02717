/*
 * Settings page that shows the caller-supplied menus list in a vertical RecyclerView. Taps go to
 * settingsAppItemAdapterListener through SimpleMenuSettingsAppAdapter. The list and the listener
 * are read only in onViewCreated, so the caller must assign them before the view is created. Rows
 * are separated by a solid divider whose height scales with screen density. onNext returns false.
 */
package com.zenlero.cloudmanager.applicationsettingsfragments

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.SettingsAppItem
import com.zenlero.cloudmanager.adapters.SettingsAppItemAdapterListener
import com.zenlero.cloudmanager.adapters.SimpleMenuSettingsAppAdapter

class ApplicationSettingsSimpleMenuFragment : ApplicationSettingsAbstractFragment() {

    private val TAG = this::class.qualifiedName

    /**
     * Passed to the adapter once, so reassigning it after onViewCreated does not update the shown
     * list.
     */
    var menus: List<SettingsAppItem> = ArrayList()
    /**
     * Defaults to a listener that ignores taps, so the adapter always has one.
     */
    var settingsAppItemAdapterListener: SettingsAppItemAdapterListener = object : SettingsAppItemAdapterListener {
        override fun onTap(item: SettingsAppItem) {}
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.application_settings_simple_menu_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.menu_list).layoutManager = layoutManager

        // set Adapter class
        requireView().findViewById<RecyclerView>(R.id.menu_list).adapter = SimpleMenuSettingsAppAdapter(
            requireActivity(),
            menus,
            settingsAppItemAdapterListener
        )

        // The divider follows the layout manager's orientation, which here is vertical.
        val dividerItemDecoration = DividerItemDecoration(
            requireView().findViewById<RecyclerView>(R.id.menu_list).context,
            layoutManager.orientation
        )
        // Both gradient stops use the same color, so the divider is drawn as a solid line.
        val drawable = GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(
                ContextCompat.getColor(requireActivity(), R.color.main_separator_color),
                ContextCompat.getColor(requireActivity(), R.color.main_separator_color)
            )
        )
        // Divider height is one pixel per density unit, at least one pixel
        val density = activity?.resources?.displayMetrics?.density?.toInt() ?: 1
        // A width of -1 gives the drawable no intrinsic width. Truncation decides the height:
        // density 2.75 gives 2 pixels, and density 0.75 truncates to 0, which becomes 1.
        drawable.setSize(-1, if (density > 0) density else 1)
        dividerItemDecoration.setDrawable(drawable)
        requireView().findViewById<RecyclerView>(R.id.menu_list).addItemDecoration(dividerItemDecoration)

    }

    /**
     * Overrides the base default of true.
     */
    override fun onNext(): Boolean {
        return false
    }

}
