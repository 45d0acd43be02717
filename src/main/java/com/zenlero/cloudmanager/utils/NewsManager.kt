package com.zenlero.cloudmanager.utils

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.NewsItem
import org.apache.commons.lang3.StringUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A single process-wide instance. The feed URL is built once at construction, so later settings
 * changes are not seen.
 */
class NewsManager private constructor(ctx: Context) {

    private val TAG = NewsManager::class.qualifiedName

    private var currentNewsIndex = 0

    private var rssServerUrl: String = ""

    private val ctx: Context

    /**
     * Holds the page fetched while the index was zero. Unread counting reads only this list.
     */
    private var firstTenNews: MutableList<NewsItem>? = null

    companion object {

        @Volatile
        private var INSTANCE: NewsManager? = null

        val NEWS_TO_UPDATE = 10

        val CONNECTION_TIMEOUT = 10000

        var DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz"
        var ITEM_RSS_TAG = "item"
        var LINK_RSS_TAG = "link"
        var TITLE_RSS_TAG = "title"
        var PUBDATE_RSS_TAG = "pubDate"
        var CONTENT_RSS_TAG = "content:encoded"
        var DATE_PREFERENCE = "last_date"

        /**
         * The volatile read skips the lock once the instance is set. The second check inside the
         * lock stops two threads from each building one. Only the first caller's context is kept.
         */
        fun getInstance(ctx: Context): NewsManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: NewsManager(ctx).also { INSTANCE = it }
            }
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun readRss(parser: XmlPullParser): MutableList<NewsItem>? {
        var newsList = mutableListOf<NewsItem>()
        var eventType = parser.eventType
        var tmpItem: NewsItem? = null
        // True only between an item's start and end tags, so the feed's own title and link are not
        // copied into an item.
        var needToAdd: Boolean = false
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    if (StringUtils.equalsIgnoreCase(parser.name, ITEM_RSS_TAG)) {
                        tmpItem = NewsItem()
                        needToAdd = true
                    } else if (StringUtils.equalsIgnoreCase(parser.name, TITLE_RSS_TAG)) {
                        if (needToAdd) {
                            tmpItem?.title = parser.nextText()
                        }
                    } else if (StringUtils.equalsIgnoreCase(parser.name, LINK_RSS_TAG)) {
                        if (needToAdd) {
                            tmpItem?.link = parser.nextText()
                        }
                    } else if (StringUtils.equalsIgnoreCase(parser.name, CONTENT_RSS_TAG)) {
                        if (needToAdd) {
                            tmpItem?.content = parser.nextText()
                        }
                    } else if (StringUtils.equalsIgnoreCase(parser.name, PUBDATE_RSS_TAG)) {
                        // A pubDate that fails to parse is logged. The item is still added,
                        // without that date.
                        try {
                            if (needToAdd) {
                                val pubDateTxt = parser.nextText()
                                Log.e(TAG, pubDateTxt)
                                tmpItem?.pubDate = formatter.parse(pubDateTxt)
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, Log.getStackTraceString(e))
                        }
                    }
                }

                XmlPullParser.END_TAG -> {
                    if (StringUtils.equalsIgnoreCase(parser.name, ITEM_RSS_TAG)) {
                        newsList.add(tmpItem!!)
                        needToAdd = false
                    }
                }
            }
            eventType = parser.next()
        }
        return newsList
    }

    /**
     * Any network or parse failure is logged and yields null, not an empty list.
     */
    private fun rssQuery(from: Int, to: Int): MutableList<NewsItem>? {
        val newsList: MutableList<NewsItem>? = null
        Log.e(TAG, String.format(rssServerUrl, from, to))
        try {
            // Only spaces are escaped. Other characters pass into the URL unchanged.
            val url = URL(rssServerUrl.replace(" ", "%20"))
            val pullParserFactory = XmlPullParserFactory.newInstance()
            // With namespaces off, the parser reports "content:encoded" with its prefix, which is
            // the exact name CONTENT_RSS_TAG matches.
            pullParserFactory.isNamespaceAware = false

            val parser = pullParserFactory.newPullParser()
            val connection = url.openConnection()
            connection.connectTimeout = CONNECTION_TIMEOUT
            connection.readTimeout = CONNECTION_TIMEOUT
            connection.getInputStream().use {
                parser.setInput(it, null)
                return readRss(parser)
            }
        } catch (e: Exception) {
            Log.e(TAG, Log.getStackTraceString(e))
        }
        return newsList
    }

    /**
     * Paging advances by the number of items actually returned. For example, 10 items from index 0
     * make the next call start at 10. A null result leaves the index unchanged.
     */
    fun getNews() : MutableList<NewsItem>? {
        val from = currentNewsIndex
        val to = currentNewsIndex + NEWS_TO_UPDATE
        val rssResult = rssQuery(from, to)
        if (currentNewsIndex == 0) {
            firstTenNews = rssResult
        }
        currentNewsIndex += rssResult?.size ?: 0
        return rssResult
    }

    /**
     * Resets paging only. firstTenNews stays until the next fetch at index 0 replaces it.
     */
    fun clear() {
        this.currentNewsIndex = 0
    }

    /**
     * An English locale lets day and month names in RSS dates parse whatever the device language
     * is.
     */
    private val formatter = SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH)

    private var lastDate: Date? = null

    /**
     * With nothing saved this gives the epoch, so every dated item counts as unread.
     */
    private fun loadLastDate(): Date {
        val preferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        return Date(preferences.getLong(DATE_PREFERENCE, 0))
    }

    // Counts the leading news items published after the last saved date
    fun getUnreadNewsCount(): Int {
        val news = firstTenNews
        // -1 means no first page is held.
        if (news == null) {
            return -1
        } else {
            val lastLoadedDate = loadLastDate()
            var count = 0
            for (item in news) {
                // Counting stops at the first item not newer than the saved date, so the feed is
                // expected newest first.
                if (!lastLoadedDate.before(item.pubDate)) {
                    break
                }
                count += 1
            }
            if (news.size > 0) {
                // The newest date is only remembered here. saveLastDate persists it.
                lastDate = news[0].pubDate
            }
            return count
        }
    }

    /**
     * Does nothing until getUnreadNewsCount has seen a non-empty first page.
     */
    fun saveLastDate() {
        val lastDate = this.lastDate
        if (lastDate != null) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(ctx)
            preferences.edit().putLong(DATE_PREFERENCE, lastDate.time).apply()
        }
    }


    init {
        this.ctx = ctx
        rssServerUrl = "${AppSettings.getInstance(ctx).newsServerUrl}/${ctx.getString(R.string.app_news_postfix)}"
        Log.e(TAG, "rssServerUrl: $rssServerUrl")
    }
}
