/*
 * Holds one news entry's title, content, publication date and link.
 */
package com.zenlero.cloudmanager.adapters

import java.util.Date

class NewsItem {
    var title: String = ""
    var content: String = ""
    var pubDate: Date = Date()
    var link: String = ""
}
