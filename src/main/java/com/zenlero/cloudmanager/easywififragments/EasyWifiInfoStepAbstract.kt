package com.zenlero.cloudmanager.easywififragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/**
 * A step that only shows its instructions, text and picture; the host's next button moves on.
 */
abstract class EasyWifiInfoStepAbstract(@LayoutRes private val layoutId: Int) : EasyWifiAbstractFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(layoutId, container, false)
    }
}
