package com.zenlero.cloudmanager.views

/**
 * Keeps the open or closed state of swipe rows by item id, so a recycled row shows its own item's
 * state. With openOnlyOne, opening a row closes every other bound row.
 */
class ViewBinderHelper {
    private val openIds = HashSet<String>()
    private val layouts = HashMap<String, SwipeRevealLayout>()
    private var openOnlyOne = false

    fun setOpenOnlyOne(openOnlyOne: Boolean) {
        this.openOnlyOne = openOnlyOne
    }

    fun bind(swipeLayout: SwipeRevealLayout, id: String) {
        // A recycled row may still be registered under the id of its previous item.
        layouts.values.remove(swipeLayout)
        layouts[id] = swipeLayout
        swipeLayout.onStateChanged = {}
        if (id in openIds) swipeLayout.open(false) else swipeLayout.close(false)
        swipeLayout.onStateChanged = { opened ->
            if (opened) {
                if (openOnlyOne) {
                    openIds.clear()
                    layouts.filter { it.key != id }.values.forEach { it.close(true) }
                }
                openIds.add(id)
            } else {
                openIds.remove(id)
            }
        }
    }
}
