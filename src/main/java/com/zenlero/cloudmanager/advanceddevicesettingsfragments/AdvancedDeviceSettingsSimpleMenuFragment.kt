/*
 * Shows a list of settings entries in a RecyclerView with dividers and forwards taps to a
 * replaceable listener. Callers set menus, settingsItemAdapterListener, errorCode and
 * showReconnectButton before the view is created, because onViewCreated reads them once. A nonzero
 * errorCode makes showError embed a connection-error fragment into the error_block container.
 * showError can also be called later from any thread, since it posts its work to the UI thread.
 */
package com.zenlero.cloudmanager.advanceddevicesettingsfragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.SettingsItem
import com.zenlero.cloudmanager.adapters.SettingsItemAdapterListener
import com.zenlero.cloudmanager.adapters.SimpleMenuSettingsAdapter

class AdvancedDeviceSettingsSimpleMenuFragment: AdvancedDeviceSettingsFragmentAbstract() {
	private val TAG = this::class.qualifiedName

	/**
	 * The list is handed to the adapter in onViewCreated, so assigning a new list after that does
	 * not change what is shown.
	 */
	var menus: List<SettingsItem> = ArrayList()
	/**
	 * The default listener ignores taps, so replace it before the view is created for entries to
	 * react.
	 */
	var settingsItemAdapterListener: SettingsItemAdapterListener = object : SettingsItemAdapterListener{
		override fun onTap(item: SettingsItem) {
		}
	}

	/**
	 * Zero means no error. Any other value is passed to the error fragment as its stringId and
	 * makes onViewCreated call showError.
	 */
	var errorCode: Int = 0
	var showReconnectButton = true

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		return inflater.inflate(R.layout.advanced_device_settings_simple_menu_fragmnet, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// One layout manager is shared with the divider below, so the dividers run in the same
		// orientation as the list, which is vertical by default.
		val manager = LinearLayoutManager(activity!!)
		requireView().findViewById<RecyclerView>(R.id.menu_list).also{
			it.layoutManager = manager
		}
		requireView().findViewById<RecyclerView>(R.id.menu_list).also{
			it.adapter = SimpleMenuSettingsAdapter(activity as Context, menus, settingsItemAdapterListener)
		}

		requireView().findViewById<RecyclerView>(R.id.menu_list).also{
			val dividerItemDecoration = DividerItemDecoration(it.context, manager.orientation)
			it.addItemDecoration(dividerItemDecoration)
		}

		if (errorCode != 0){
			showError()
		}
	}

	fun showError() {
		// Returns without showing anything when the fragment is not attached to an
		// AdvancedDeviceSettingsActivity.
		val activity = activity as AdvancedDeviceSettingsActivity? ?: return
		val fragment = this

		activity.runOnUiThread {
			// The view is checked inside the posted block because it may be destroyed between the
			// call and the block running.
			if (this@AdvancedDeviceSettingsSimpleMenuFragment.view == null) return@runOnUiThread
			val layout = fragment.requireView().findViewById<FrameLayout>(R.id.error_block)
			val fm = activity.supportFragmentManager
			val fragmentTransaction = fm.beginTransaction()
			val errorFragment = AdvancedDeviceSettingsConnectionErrorFragment()
			errorFragment.stringId = this.errorCode
			errorFragment.showButton = this.showReconnectButton
			// The error fragment draws a divider only when there are menu entries above it.
			errorFragment.showDivider = !this.menus.isEmpty()
			fragmentTransaction.replace(com.zenlero.pro.R.id.error_block, errorFragment)
			layout.visibility = View.VISIBLE
			// Allows the commit after the activity has saved its state; the error fragment may
			// then be missing after a restore.
			fragmentTransaction.commitAllowingStateLoss()
		}
	}

	override fun onNext(): Boolean {
		return false
	}
}
