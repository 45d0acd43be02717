/*
 * Displays the news list. The adapter is created once with an empty list and filled on a
 * background thread, and then the listener is told on the UI thread that loading is done. The
 * adapter outlives view recreation, so returning to the fragment reuses the loaded items.
 */
package com.zenlero.cloudmanager

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.zenlero.cloudmanager.adapters.NewsAdapter
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread

class NewsFragment : Fragment() {
    private var newsAdapter: NewsAdapter? = null
    private val TAG: String? = NewsFragment::class.qualifiedName

    var onNewsReadyListener: OnNewsReadyListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Builds the adapter only on the first view creation; context!! throws if the fragment is
        // detached.
        if (newsAdapter == null)
            initNews(context!!)

        requireView().findViewById<ListView>(R.id.news_list).adapter = newsAdapter
    }

    fun initNews(ctx: Context) {
        newsAdapter = NewsAdapter(ctx, ArrayList())
        doAsync {
            newsAdapter?.updateItem()
            ctx.runOnUiThread {
                // A listener assigned after loading completes is never notified.
                onNewsReadyListener?.onNewsReady()
            }
        }
    }


    interface OnNewsReadyListener {
        fun onNewsReady()
    }

}
