/*
 * Lists the three smart relay variants for the add-device wizard and records the tapped one as the
 * device type on EasyWifiAddDeviceActivity. A tap on the 12V, 12V x2 or 220V row stores
 * SMARTRELAY12V_EZ, SMARTRELAY12V_2X2_EZ or SMARTSWITCH and then advances the wizard with the
 * bottom card shown. The step stays on screen only when the activity's current type is SMARTSWITCH
 * or SMARTRELAY12V_EZ. For any other type, onViewCreated skips straight to the next fragment. For
 * those same two types, onStart hides the bottom card until a choice is made.
 */
package com.zenlero.cloudmanager.easywififragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.ChooseDeviceTypeAdapter
import com.zenlero.cloudmanager.adapters.ChooseDeviceTypeAdapterListener
import com.zenlero.cloudmanager.adapters.ChooseDeviceTypeItem

class EasyWifiChooseRelayTypeStep2_3 : EasyWifiAbstractFragment() {

    private val TAG = EasyWifiChooseRelayTypeStep2_3::class.qualifiedName



    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val rootView: View = inflater.inflate(R.layout.easywifi_choose_relay_type_step2_3, container, false)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity as EasyWifiAddDeviceActivity

        with(requireView().findViewById<RecyclerView>(R.id.relay_list_type)) {
            setHasFixedSize(

                    false
            )
            layoutManager = LinearLayoutManager(activity)
        }

        // The list order is the display order, and each row's label string ID is the key that
        // onTap matches.
        val items = arrayListOf<ChooseDeviceTypeItem>()

        items.add(ChooseDeviceTypeItem(R.string.wizards_wirelessconnect_smart_relay_smart_relay12v, R.drawable.relay4))
        items.add(ChooseDeviceTypeItem(R.string.wizards_wirelessconnect_smart_relay_smart_relay12v_x2, R.drawable.relay_2x2))
        items.add(ChooseDeviceTypeItem(R.string.wizards_wirelessconnect_smart_relay_smart_relay220v, R.drawable.smart_switch))

        val adapter = ChooseDeviceTypeAdapter(
                activity,
                items,
                object : ChooseDeviceTypeAdapterListener {
                    override fun onTap(textID: Int) {
                        // SMARTRELAY12V_EZ stays as the fallback for an ID that matches none of
                        // the three branches.
                        var type = EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMARTRELAY12V_EZ

                        when (textID) {
                            R.string.wizards_wirelessconnect_smart_relay_smart_relay12v -> {
                                type = EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMARTRELAY12V_EZ
                            }
                            R.string.wizards_wirelessconnect_smart_relay_smart_relay12v_x2 -> {
                                type = EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMARTRELAY12V_2X2_EZ
                            }
                            // The 220V row maps to SMARTSWITCH rather than to a relay type, so
                            // tapping the third row stores SMARTSWITCH.
                            R.string.wizards_wirelessconnect_smart_relay_smart_relay220v -> {
                                type = EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMARTSWITCH
                            }

                        }

                        // Storing the type before next() means the activity already holds the
                        // choice when it advances.
                        activity.setDeviceType(type)

                        activity.next()
                        activity.showBottomCardView(true)
                    }
                })

        requireView().findViewById<RecyclerView>(R.id.relay_list_type)
                .adapter = adapter

        // SMARTRELAY12V_2X2_EZ is not in this list, so a current type of SMARTRELAY12V_2X2_EZ
        // skips this step just like unrelated types do.
        if (!arrayOf(EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMARTSWITCH, EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMARTRELAY12V_EZ).contains(activity.currentDeviceType))
        {
            activity.showBottomCardView(true)
            activity.nextFragment()
        }
    }

    override fun onStart() {
        super.onStart()
        val activity = activity as EasyWifiAddDeviceActivity

        // This list matches the one in onViewCreated, so the bottom card is hidden only for the
        // types that keep this step visible.
        if (arrayOf(EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMARTSWITCH, EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMARTRELAY12V_EZ).contains(activity.currentDeviceType))
        {
            activity.showBottomCardView(false)
        }
    }

    /**
     * Always returns true, because the selection is applied in onTap.
     */
    override fun onNext(): Boolean {

        return true
    }

}
