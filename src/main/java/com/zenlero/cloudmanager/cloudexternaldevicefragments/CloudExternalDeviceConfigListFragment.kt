/*
 * Lists configuration names in a vertical RecyclerView and reports the tapped name through
 * listener. The adapter is built from configList in onViewCreated, so the list's contents should
 * be in place by then.
 */
package com.zenlero.cloudmanager.cloudexternaldevicefragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenlero.cloudmanager.CloudExternalDeviceConfigActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.ChooseSimpleTextAdapter

class CloudExternalDeviceConfigListFragment : CloudExternalDeviceAbstractFragment() {
   private val TAG = CloudExternalDeviceConfigListFragment::class.qualifiedName
    /**
     * May stay null; a tap is then silently dropped.
     */
    var listener : OnConfigSelectedListener? = null
    var configList = mutableListOf<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):View? {
        val rootView = inflater.inflate(R.layout.cloud_external_device_config_list_fragment, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        // Without a CloudExternalDeviceConfigActivity host the RecyclerView is left with no layout
        // manager or adapter.
        val ctx = activity as CloudExternalDeviceConfigActivity? ?: return

        requireView().findViewById<RecyclerView>(R.id.config_list).apply {
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(ctx)
            // The adapter receives this fragment's own configList instance.
            val adapter = ChooseSimpleTextAdapter(ctx, configList)
            adapter.setOnChooseStringItemListener(object : ChooseSimpleTextAdapter.OnChooseStringItemListener{
                override fun onMenuClicked(configName : String) {
                    listener?.onSelected(configName)
                }

            })
            this.adapter = adapter

        }


    }
    /**
     * Implemented by the owner to receive the chosen configuration name as reported by
     * ChooseSimpleTextAdapter.
     */
    interface OnConfigSelectedListener {
        fun onSelected(configName : String)
    }
}
