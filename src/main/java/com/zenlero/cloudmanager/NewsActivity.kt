/*
 * Shows one news item passed through Intent extras. The title and body are put into text views,
 * and then web links and phone numbers in the body are made tappable. Both the up button and a
 * right swipe just finish the activity.
 */
package com.zenlero.cloudmanager

import android.os.Bundle
import android.text.util.Linkify
import android.view.MenuItem
import android.widget.TextView
import java.util.regex.Pattern

class NewsActivity : SwipeRightActivity() {

    companion object {
        /**
         * Matches an http or https prefix followed by non-space characters, so a link ends at the
         * first whitespace.
         */
        private const val LINKIFY_RULE = "(http:|https:)\\/\\/\\S+"
        /**
         * Matches a plus sign, then digits, parentheses or spaces, ending on a digit, as in +44
         * (20) 123.
         */
        private const val LINKIFY_TEL_RULE = "\\+[0-9() ]+\\d"
        private const val WEB_SCHEME = "http"
        private const val TEL_SCHEME = "tel://"
    }

    var contentStr: String? = null
    var titleStr: String? = null
    var dateStr: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Without extras the fields stay null and the views show empty text.
        intent.extras?.let {
            contentStr = it.getString("content_intent_name")
            dateStr = it.getString("date_intent_name")
            titleStr = it.getString("title_intent_name")
        }

        findViewById<TextView>(R.id.content_news).text = contentStr
        findViewById<TextView>(R.id.title_news).text = titleStr
        // The text must be set first, because Linkify scans the view's current text.
        Linkify.addLinks(findViewById<TextView>(R.id.content_news), Pattern.compile(LINKIFY_RULE), WEB_SCHEME)
        Linkify.addLinks(findViewById<TextView>(R.id.content_news), Pattern.compile(LINKIFY_TEL_RULE), TEL_SCHEME)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSwipedRight() {
        finish()
    }

}
