/*
 * Node of a serializable device tree of folders, devices and views, linked downward through
 * children and upward through parent. Paths come from fullName, which returns the cached
 * cloudFullPath for cloud items and otherwise walks parent links. uniqueName adds the sibling
 * index so that equal names can be told apart. getNamesMap, findChild and findIdConnectedDevice
 * walk the tree with an ArrayDeque used as a stack and descend only into FolderItem children, so
 * parent links must be set for paths and indexes to come out right.
 */
package com.zenlero.cloudmanager.devicetree

import com.zenlero.cloudmanager.devices.SdkType
import java.io.Serializable
import java.util.ArrayDeque

open class TreeItem : Serializable {
    /**
     * Zero or less marks an item without a cloud id; fullName then builds the path from parent
     * links instead of using cloudFullPath.
     */
    var cloudID: Long = 0
    var name: String = ""
    var parentCloudID: Long = 0
    var children = mutableListOf<TreeItem>()
    // cached copy of full path name, used by fullName() for items with cloud id > 0
    var cloudFullPath: String = ""

    /**
     * Back link read by fullName and uniqueName; nothing in this class sets it when children
     * change, so callers set it when attaching an item.
     */
    var parent: TreeItem? = null

    fun isEmpty(): Boolean {
        return children.size == 0
    }

    // we use # and index to divide same names
    fun uniqueName(): String {

        // Example: a local item "Cam" at index 2 under folder "Home" under an unnamed root gives
        // "/Home/Cam#2"; a cloud item also gets its name appended after the index.
        var res = fullName()
        if (parent != null) {
            res = "$res#${parent!!.children.indexOf(this)}"
        }
        if (cloudID > 0) {
            res += name
        }
        return res
    }

    // full item path, starting from top folder
    fun fullName(): String {
        // if cloud id > 0 item has proper path
        if (cloudID > 0) {
            // Assigned by buildLocalTree to the shown folder and its child folders.
            return cloudFullPath
        } else {
            if (this !is CloudDeviceItem) {
                var res = name
                var parent = this.parent
                // Each ancestor name is prefixed in turn; an unnamed root adds an empty segment,
                // so paths under it start with "/".
                while (parent != null) {
                    res = "${parent.name}/$res"
                    parent = parent.parent
                }
                // for top level items we need to add "/"
                if (res == "") {
                    res = "/"
                }
                return res
            } else {
                // cloud device items are appended to the parent's path
                return "${this.parent?.fullName()}/$name".replace("//", "/")
            }
        }
    }

    /**
     * Keys are uniqueName values and the map holds this item plus every FolderItem reachable
     * through folders; non-folder children never get an entry because they are never pushed.
     */
    fun getNamesMap(): Map<String, ListBoxItem> {

        val result = HashMap<String, ListBoxItem>()
        val queue = ArrayDeque<TreeItem>()

        // push and pop both work at the head of the ArrayDeque, so the walk is depth-first.
        queue.push(this)
        while(!queue.isEmpty()) {
            var item = queue.pop()
            val uniqueName = item.uniqueName()
            result[uniqueName] = ListBoxItem(item.fullName(), item)

            for (child in item.children) {
                // only folder items are traversed
                if (child is FolderItem) {
                    queue.push(child)
                }
            }

        }

        return result
    }

    /**
     * Finds the node in this subtree whose uniqueName matches item, or returns null when none
     * does.
     */
    fun findChild(item: TreeItem): TreeItem? {
        // cloud-connected items are returned as is
        if ((item.cloudID > 0) || (item is CloudDeviceItem
                    || item is TuyaDeviceItem)
                    || item is CloudViewItem ) {
            return item
        }
        // for new items use unique name (path and index) as selector
        if ( item.uniqueName() == uniqueName() ) {
            return this
        }
        // iterate the tree with a queue instead of recursion
        val queue = ArrayDeque<TreeItem>()

        queue.push(this)
        while(!queue.isEmpty()) {
            var item2 = queue.pop()

            // Every child is compared, but only FolderItem children are descended into, so matches
            // nested under other nodes are not found.
            for (child in item2.children) {
                when {
                    (child.uniqueName() == item.uniqueName()) -> return child
                }
                if (child is FolderItem) {
                    queue.push(child)
                }
            }
        }
        return null
    }

    /**
     * Linear scan of direct children by uniqueName, returning -1 when absent.
     */
    fun getItemIndex(item: TreeItem): Int {
        for (idx in 0..children.size - 1) {
            if (children[idx].uniqueName() == item.uniqueName()) {
                return idx
            }
        }
        return -1
    }

    /**
     * Returns the first DeviceItem, ViewItem or CloudViewItem after index, wrapping to the start
     * and ending at index itself, or null for an out-of-range index. Example: for children
     * [Folder, D1, Folder, D2] and index 3, nothing follows 3, so the scan wraps and returns D1.
     */
    fun getPrevDev(index: Int): TreeItem? {
        if (index in 0..children.size-1) {
            for (idx in (index+1)..children.size - 1) {
                if (children[idx] is DeviceItem) {
                    return children[idx] as DeviceItem
                } else if (children[idx] is ViewItem) {
                    return children[idx] as ViewItem
                } else if (children[idx] is CloudViewItem) {
                    return children[idx] as CloudViewItem
                }
            }
            for (idx in 0..index) {
                if (children[idx] is DeviceItem) {
                    return children[idx] as DeviceItem
                } else if (children[idx] is ViewItem) {
                    return children[idx] as ViewItem
                } else if (children[idx] is CloudViewItem) {
                    return children[idx] as CloudViewItem
                }
                if (idx == index) {
                    break;
                }
            }
        }

        return null
    }
    /**
     * Scans from index-1 down to 0, then wraps from the last child down to index. Example: for
     * children [D1, Folder, D2] and index 0, the first range is empty and D2 is returned.
     */
    fun getNextDev(index: Int): TreeItem? {
        if (index in 0..children.size-1) {

            for (idx in (index - 1) downTo 0) {
                if (children[idx] is DeviceItem) {
                    return children[idx] as DeviceItem
                } else if (children[idx] is ViewItem) {
                    return children[idx] as ViewItem
                } else if (children[idx] is CloudViewItem) {
                    return children[idx] as CloudViewItem
                }
            }
            for (idx in (children.size-1) downTo index) {
                if (children[idx] is DeviceItem) {
                    return children[idx] as DeviceItem
                } else if (children[idx] is ViewItem) {
                    return children[idx] as ViewItem
                } else if (children[idx] is CloudViewItem) {
                    return children[idx] as CloudViewItem
                }
                if (idx == index) {
                    break
                }
            }
        }
        return null
    }

    /**
     * Sorts children in place by type rank, then by case-sensitive name: folders and unknown types
     * 0, views and cloud views 1, DVR 3, IP cameras 4, other devices 100.
     */
    fun sort() {

        children.sortWith( { a, b ->

            val compareType = fun(type: TreeItem): Int {
                // FolderItem is tested first; device subclasses such as TuyaDeviceItem rank by
                // their deviceType.
                when {
                    type is FolderItem -> { return 0 }
                    type is ViewItem -> { return 1 }
                    type is CloudViewItem -> { return 1 }
                    type is DeviceItem -> {
                        when (type.deviceType) {
                            DeviceType.DVR.type   -> { return 3 }
                            DeviceType.IPCAM.type -> { return 4 }
                            else -> { return 100 }
                        }
                    }
                    else -> { return 0 }
                }
            }
            var typeA = compareType(a)
            var typeB = compareType(b)
            if (typeA == typeB) {
                a.name.compareTo(b.name)
            } else {
                typeA - typeB
            }
        }
        )

    }

    /**
     * Direct children only; no recursion.
     */
    fun getFolderList(): List<TreeItem> {
        val result = mutableListOf<TreeItem>()

        for (child in children) {
            if (child is FolderItem) {
                result.add(child)
            }
        }

        return result
    }

    /**
     * Views are left out, and child order is kept.
     */
    fun getDeviceAndFolderList(): List<TreeItem> {
        val result = mutableListOf<TreeItem>()

        for (child in children) {
            if ((child is FolderItem) || (child is DeviceItem)) {
                result.add(child)
            }

        }
        return result
    }


    /**
     * Copies identity and placement only; children and cloudFullPath are untouched, and parent is
     * shared by reference without adding this item to that parent's children.
     */
    open fun copyFrom(item: TreeItem) {

        name = item.name
        parentCloudID = item.parentCloudID
        cloudID = item.cloudID
        parent = item.parent

    }

    /**
     * Depth-first search through folders for the first device with ID connection and FUN SDK type;
     * only descendants are tested, not this item.
     */
    fun findIdConnectedDevice(): DeviceItem? {
        val queue = ArrayDeque<TreeItem>()

        queue.push(this)
        while(!queue.isEmpty()) {
            var item = queue.pop()

            for (child in item.children) {
                if (child is DeviceItem) {
                    val device = child as DeviceItem
                    if (device.connectionType == ConnectionType.ID.type &&
                        device.sdkType == SdkType.FUN.type
                    ) {
                        return child
                    }
                }
                // only folder items are traversed
                if (child is FolderItem) {
                    queue.push(child)
                }
            }
        }
        return null
    }


}
