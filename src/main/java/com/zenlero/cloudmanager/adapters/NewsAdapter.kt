/*
 * Shows a list of news entries, each row giving a title and a formatted publication date. Clicking
 * a row, or pressing Enter or D-pad centre on it, opens NewsActivity with that entry's content,
 * date and title. updateItem only refreshes when news is enabled in AppSettings and a network is
 * connected. updateRss then pulls items from NewsManager and swaps them into the shared data list
 * on the UI thread, followed by notifyDataSetChanged.
 */
package com.zenlero.cloudmanager.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.zenlero.cloudmanager.NewsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.NewsManager
import com.zenlero.cloudmanager.utils.getCurrentLocale

import java.text.SimpleDateFormat

import org.jetbrains.anko.runOnUiThread

class NewsAdapter(
    val ctx: Context,
    data: ArrayList<NewsItem>
) : ArrayAdapter<NewsItem>(ctx, R.layout.news_item, data) {


    /**
     * This is the same list instance handed to ArrayAdapter, so clearing and refilling it in
     * place, then calling notifyDataSetChanged, is what changes the shown rows; assigning a new
     * list here would leave the superclass counting the old one.
     */
    var data: ArrayList<NewsItem> = data
    private var isNoMoreItemShowed = false
    private var isNoNetworkShowed = false

    val DATE_FORMAT = "E, d MMM yyyy"

    /**
     * Formats pubDate as abbreviated weekday, day of month, abbreviated month name and four-digit
     * year in the locale from getCurrentLocale; the same format feeds both the row and the date
     * extra.
     */
    val format = SimpleDateFormat(DATE_FORMAT, ctx.getCurrentLocale())
    var newsManager: NewsManager? = null

    init {
        newsManager = NewsManager.getInstance(ctx)
    }

    /**
     * Does nothing while news is disabled; with no connection it only records that state, and with
     * one it refreshes through updateRss and clears that record.
     */
    fun updateItem() {
        if (AppSettings.getInstance(ctx).newsEnabled) {
            if (isNetworkAvailable()) {
                updateRss()
                isNoNetworkShowed = false
            } else {
                if (!isNoNetworkShowed) {
                    isNoNetworkShowed = true
                }

            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater =
            ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Each call inflates a fresh row, so the listeners attached below are bound to this
        // position alone.
        val rowView = layoutInflater.inflate(R.layout.news_item, parent, false)
        val titleView = rowView.findViewById(R.id.titleNews) as TextView
        val dateView = rowView.findViewById(R.id.dateNews) as TextView
        titleView.text = data.get(position).title
        dateView.text = format.format(data.get(position).pubDate)
        // Sends content, formatted date and title as string extras under these key names; ctx must
        // be an Activity for the cast to succeed, and 300 is the request code that comes back in
        // onActivityResult.
        rowView.setOnClickListener {
            val intent = Intent(ctx, NewsActivity::class.java)
            val extras = Bundle()
            extras.putString("content_intent_name", data.get(position).content)
            extras.putString("date_intent_name", format.format(data.get(position).pubDate))
            extras.putString("title_intent_name", data.get(position).title)
            intent.putExtras(extras)
            (ctx as Activity).startActivityForResult(intent, 300)

        }
        // Opens the item only on key release, so one press launches NewsActivity once even though
        // the down event is consumed too.
        rowView.setOnKeyListener { v, keyCode, event ->
            if (event?.action == KeyEvent.ACTION_UP &&
                (event?.keyCode == KeyEvent.KEYCODE_ENTER ||
                event?.keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
            ) {
                val intent = Intent(ctx, NewsActivity::class.java)
                val extras = Bundle()
                extras.putString("content_intent_name", data.get(position).content)
                extras.putString("date_intent_name", format.format(data.get(position).pubDate))
                extras.putString("title_intent_name", data.get(position).title)
                intent.putExtras(extras)
                (ctx as Activity).startActivityForResult(intent, 300)

            }
            // Enter and D-pad centre are consumed; other keys are left to default handling.
            event?.keyCode == KeyEvent.KEYCODE_ENTER || event?.keyCode == KeyEvent.KEYCODE_DPAD_CENTER
        }

        return rowView
    }

    fun updateRss() {
        // getNews runs on whichever thread calls updateRss; only the list swap is posted to the UI
        // thread.
        val news = newsManager?.getNews()
        // A null or empty result leaves the current rows in place and only sets the flag.
        if (news == null || news.size == 0) {
            if (!isNoMoreItemShowed) {
                isNoMoreItemShowed = true
            }
        } else {
            isNoMoreItemShowed = false
            ctx.runOnUiThread {
                data.clear()
                data.addAll(news)
                notifyDataSetChanged()
            }
        }
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // False when there is no active network, and also when one exists but is not connected
        // yet.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Fetches news on a background thread; onPostExecute runs on the UI thread, so it can change
     * data directly, with the same empty-result handling as updateRss.
     */
    private inner class UpdateRssTask constructor() :
        AsyncTask<Void, Void, List<NewsItem>?>() {

        // Do the long-running work in here
        override fun doInBackground(vararg params: Void?): List<NewsItem>? {
            return newsManager?.getNews()
        }

        // This is called when doInBackground() is finished
        override fun onPostExecute(result: List<NewsItem>?) {
            if (result == null || result.size == 0) {
                if (!isNoMoreItemShowed) {
                    isNoMoreItemShowed = true
                }
            } else {
                isNoMoreItemShowed = false
                data.clear()
                data.addAll(result)
                notifyDataSetChanged()
            }
        }
    }

}
