/*
 * Shows an array of integers as plain text rows, each inflated from text_menu_item, with the
 * number written into its text view through toString.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.zenlero.cloudmanager.R

class TextMenuAdapter(val ctx: Context, var data: Array<Int>) : ArrayAdapter<Int>(ctx, R.layout.text_menu_item, data) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A recycled convertView is reused when supplied; otherwise a new row is inflated without
        // attaching it.
        val view = convertView ?: inflater.inflate(R.layout.text_menu_item, parent, false)

        (view.findViewById<View>(R.id.text) as TextView).text = data[position].toString()

        return view
    }
}
