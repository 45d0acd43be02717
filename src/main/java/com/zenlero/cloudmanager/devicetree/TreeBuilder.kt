/*
 * Converts device trees between several forms: a JSON array held locally, lists of groups and
 * devices from an older database, and the cloud's directory listing, each turned into a TreeItem
 * hierarchy with an unnamed or cloud-named root. Each builder creates items, sets each child's
 * parent to the node that holds it and adds it to that node's children. serializeLocalTree writes
 * the same shape back out, which buildLocalTree(JSONArray) reads in again. mergeTrees adds items
 * from a second tree into the first, descending only into folders found in both. The Gson
 * exclusion strategy at the end drops the parent and children links that tie the tree into cycles.
 */
package com.zenlero.cloudmanager.devicetree

import android.util.Log
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.zenlero.cloudapi.json.CameraCloud
import com.zenlero.cloudapi.json.GetUserDeviceListDirContentResponse
import com.zenlero.cloudapi.json.ViewPresetDevice
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Device
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Group
import com.zenlero.cloudmanager.utils.macLongToStr
import java.util.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * Entry point for the stored local tree: the root only holds the top-level items and has no name
 * or parent of its own.
 */
fun buildLocalTree(json: JSONArray): TreeItem {
    val rootItem = TreeItem().apply {
        parent = null
        name = ""
    }

    return buildLocalTreePrivate(rootItem, json)
}

/**
 * Walks the array depth-first, so folder contents are built before the folder is added to its
 * parent. Objects whose "type" is not folder, device or view are skipped. A missing "type", "name"
 * or folder "children" key makes the org.json getters throw, and nothing here catches that.
 */
private fun buildLocalTreePrivate(rootItem: TreeItem, json: JSONArray): TreeItem {
    var obj: JSONObject
    var treeItem: TreeItem
    var viewItem: ViewItem
    val length = json.length()
    for (i in 0 until length) {
        obj = json.getJSONObject(i)
        when (obj.getString("type")) {
            "folder" -> {
                val fi = FolderItem().apply {
                    name = obj.getString("name")
                    parent = rootItem
                }
                treeItem = fi
                // The recursion fills fi's children and sorts them before fi joins rootItem.
                buildLocalTreePrivate(treeItem, obj.getJSONArray("children"))
                rootItem.children.add(fi)
            }
            "device" -> {
                val d = DeviceItem().apply {
                    name = obj.getString("name")
                    parent = rootItem
                    // Optional keys that are absent leave the DeviceItem's own defaults in place.
                    if (obj.has("addressIP"))
                        addressIP = obj.getString("addressIP")
                    if (obj.has("addressMAC"))
                        addressMAC = obj.getString("addressMAC")
                    if (obj.has("addressID"))
                        addressID = obj.getString("addressID")
                    if (obj.has("connectionType"))
                        connectionType = obj.getInt("connectionType")
                    if (obj.has("channels"))
                        channels = obj.getInt("channels")
                    // deviceType comes from channels rather than from the stored "deviceType" key,
                    // so channels must be set first. For example, 1 channel gives IPCAM, 16 gives
                    // DVR, and 0 or a missing key gives UNKNOWN.
                    deviceType = when {
                        channels == 1 -> DeviceType.IPCAM.type
                        channels > 1 -> DeviceType.DVR.type
                        else -> DeviceType.UNKNOWN.type
                    }
                    if (obj.has("login"))
                        login = obj.getString("login")
                    if (obj.has("password"))
                        password = obj.getString("password")
                    if (obj.has("mediaPort"))
                        mediaPort = obj.getInt("mediaPort")
                    if (obj.has("sdkType"))
                        sdkType = obj.getInt("sdkType")
                }
                rootItem.children.add(d)
            }
            "view" -> {
                // Gson fills every matching field of the view from its JSON text. The stored JSON
                // carries no parent, because the serializer clears it, so parent is set here.
                viewItem = Gson().fromJson(obj.toString(), ViewItem::class.java).apply {
                    parent = rootItem
                }
                rootItem.children.add(viewItem)
            }
        }
        rootItem.sort()
    }

    return rootItem
}

/**
 * A null root gives "{}", a JSON object, while any other root gives an array of its top-level
 * children. The root's own name is not written.
 */
fun serializeLocalTree(root: TreeItem?): String = when (root) {
    null -> "{}"
    else -> JSONArray().run {
        for (treeItem in root.children)
            put(serializeLocalTreePrivate(treeItem))

        toString()
    }
}

/**
 * Produces one JSON object per item, recursing through folders. The keys match the ones
 * buildLocalTreePrivate reads.
 */
private fun serializeLocalTreePrivate(treeItem: TreeItem): JSONObject =
        JSONObject().apply {
            put("name", treeItem.name)

            when (treeItem) {
                is FolderItem -> {
                    put("type", "folder")

                    put("children", JSONArray().apply {
                        for (ti in treeItem.children)
                            put(serializeLocalTreePrivate(ti))
                    })
                }
                is DeviceItem -> {
                    put("type", "device")
                    treeItem.apply {
                        put("addressIP", addressIP)
                        put("addressMAC", addressMAC)
                        put("addressID", addressID)
                        put("channels", channels)
                        put("connectionType", connectionType)
                        // deviceType is written out, but buildLocalTreePrivate recomputes it from
                        // channels on load.
                        put("deviceType", deviceType)
                        put("login", login)
                        put("password", password)
                        put("mediaPort", mediaPort)
                        put("sdkType", sdkType)
                    }
                }
                is ViewItem -> {
                    // parent is cleared during Gson serialization because the parent's children
                    // list contains this same view, and following that cycle would recurse without
                    // end. The link is restored right after.
                    val parent = treeItem.parent
                    treeItem.parent = null
                    val treeItemCopy = JSONObject(Gson().toJson(treeItem))
                    treeItem.parent = parent
                    treeItemCopy.put("type", "view")
                    // This returns from serializeLocalTreePrivate itself, since apply is inline.
                    // The Gson copy replaces the object that already held "name".
                    return treeItemCopy
                }
            }
        }

/**
 * Rebuilds the tree from the older database without recursion, using two parallel stacks: each
 * TreeItem popped from currentItems pairs with the group id popped from parentIDs at the same
 * step. The root pairs with -1, so groups whose parentId is -1 become top-level folders, and
 * devices whose groupId is -1 go directly under the root.
 */
fun createTreeItemFromOldDb(devices: List<Device>, groups: List<Group>): TreeItem {
    val root = TreeItem().apply {
        parent = null
        name = ""
    }

    var currentItem: TreeItem
    var id: Int?
    var parentId: Int

    val currentItems = ArrayDeque<TreeItem>().apply {
        push(root)
    }
    val parentIDs = ArrayDeque<Int?>().apply {
        push(-1)
    }

    while (!currentItems.isEmpty()) {
        currentItem = currentItems.pop()
        id = parentIDs.pop()

        var isFolder = false
        for (g in groups) {
            parentId = g.parentId
            // Every group whose parentId equals the current id becomes a folder. That folder is
            // pushed with the group's own id, so its subgroups and devices are handled when it is
            // popped.
            if (id != null && parentId == id) {
                val fi = FolderItem().apply {
                    name = g.name
                    parent = currentItem
                }
                currentItem.children.add(fi)
                currentItems.push(fi)
                parentIDs.push(g.id)
                isFolder = true
            }
        }

        // Let's check for duplicates.
        // If a group without subgroups contains devices with
        // the same address, the group's folder is replaced by
        // its unique devices, named after the group with
        // a serial number added.

        var devicesWithDuplicatedAddresses = false
        val deviceList = mutableListOf<Device>()
        for (d in devices) {
            val groupId = d.groupId
            if (id != null && groupId == id) {

                // Let's check for duplicates
                val duplicateFound = deviceList.any {
                    // A device counts as a duplicate only if an earlier kept device in the same
                    // group has the same address for the new device's connection type: IP for 1,
                    // MAC for 2, cloud id for 4. Other types never count as duplicates. The first
                    // device with a given address is kept and later ones are dropped.
                    when (d.connectionType) {
                        1 -> it.ip == d.ip
                        2 -> it.macAddress == d.macAddress
                        4 -> it.zenleroId == d.zenleroId
                        else -> false
                    }
                }

                if (duplicateFound) {
                    devicesWithDuplicatedAddresses = true
                } else {
                    deviceList += d
                }
            }
        }

        if (!isFolder && devicesWithDuplicatedAddresses && currentItem.parent != null) {
            val parent = currentItem.parent as TreeItem

            // The devices are moved to the parent in place of the group's folder,
            // so the folder is removed from the parent's children
            for (c in parent.children) {
                // This removes the first sibling folder with the same name. The loop breaks right
                // after remove so iteration does not continue over the list it just changed.
                if (c is FolderItem && c.name == currentItem.name) {
                    parent.children.remove(c)
                    break
                }
            }

            for (i in deviceList.indices) {
                val di = DeviceItem().apply {
                    // A lone remaining device takes the group name unchanged, without a number.
                    name = if (deviceList.size == 1) {
                        currentItem.name
                    } else {
                        currentItem.name + " #" + (i + 1)
                    }
                    this@apply.parent = parent
                    if (deviceList[i].ip != null) {
                        var ss = deviceList[i].ip!!.split(":")
                        addressIP = ss[0]
                        mediaPort = if (ss.size > 1)
                            ss[1].toInt()
                        else
                            deviceList[i].port
                    } else {
                        addressIP = ""
                        mediaPort = 0
                    }
                    addressMAC = macLongToStr(deviceList[i].macAddress)
                    addressID = deviceList[i].zenleroId ?: ""
                    login = deviceList[i].login
                    password = deviceList[i].password
                    sdkType = 1
                    // Connection type 4 from the old database is stored as 3. mergeTrees compares
                    // both 3 and 4 by addressID.
                    connectionType =  if (deviceList[i].connectionType == 4) 3
                    else deviceList[i].connectionType

                }
                parent.children.add(di)
            }
        } else {
            // This is the normal path: every kept device goes under its own group's folder (or the
            // root) with its database name.
            for (d in deviceList) {
                val di = DeviceItem().apply {
                    name = d.name
                    parent = currentItem
                    if (d.ip != null) {
                        val ss = d.ip!!.split(":")
                        addressIP = ss[0]
                        mediaPort = if (ss.size > 1) ss[1].toInt() else d.port
                    } else {
                        addressIP = ""
                        mediaPort = 0
                    }
                    addressMAC = macLongToStr(d.macAddress)
                    addressID = d.zenleroId ?: ""
                    login = d.login
                    password = d.password
                    sdkType = 1
                    connectionType =  if (d.connectionType == 4) 3 else d.connectionType
                }
                currentItem.children.add(di)
            }
        }
    }

    return root
}

/**
 * Copies items from secondTree into originalTree and returns originalTree. Each pair on the stack
 * holds a node of the original and the node it matches in the second tree. A child of the second
 * tree is matched against the first child of the original node with the same fullName.
 */
fun mergeTrees(originalTree: TreeItem, secondTree: TreeItem?): TreeItem {
    if (secondTree == null) {
        return originalTree
    }
    val pendingTrees = ArrayDeque<Pair<TreeItem, TreeItem>>().apply {
        push(Pair(originalTree, secondTree))
    }

    while (!pendingTrees.isEmpty()) {
        val pair = pendingTrees.pop()
        val t1 = pair.first
        for (ti in pair.second.children) {
            var found = false
            for (tj in t1.children) {
                if (tj.fullName() != ti.fullName()) continue
                found = when (tj) {
                    is DeviceItem -> {
                        ti as DeviceItem
                        if (ti.connectionType != tj.connectionType) false
                        else
                        when (tj.connectionType) {
                            1 -> tj.addressIP == ti.addressIP && tj.mediaPort == ti.mediaPort
                            2 -> tj.addressMAC == ti.addressMAC
                            3, 4 -> tj.addressID == ti.addressID
                            else -> false
                        }
                    }
                    else -> true // Non-device items match by full name only
                }
                // Only matched folders are merged deeper. Other matched items are left as they are
                // in the original tree.
                if (found && tj is FolderItem) {
                    pendingTrees.push(Pair(tj, ti))
                }
                // The search stops at the first same-named item, even if it did not match. In that
                // case ti is added alongside it.
                break
            }
            if (!found) { // No matching item in the original tree
                // The item object from the second tree, with its subtree, is added directly to the
                // original node.
                t1.children.add(ti)
            }
        }
    }

    return originalTree
}

/**
 * Builds a one-level tree from the cloud response. The root and every item carry cloud ids, and
 * every item's parentCloudID is the listed group. Folders come first, then view presets, owned
 * devices and shared cameras, and the root is sorted at the end. If any step throws, the error is
 * logged and the partly filled, unsorted root is returned.
 */
fun buildLocalTree(responseUser: GetUserDeviceListDirContentResponse): TreeItem {
    val root = TreeItem()

    try {
        root.parent = null
        root.name = responseUser.cameras_group_name
        root.cloudID = responseUser.cameras_group_id
        root.parentCloudID = responseUser.cameras_group_root_id
        root.cloudFullPath = responseUser.cameras_group_full_path

        // Groups as a folders
        responseUser.cameras_groups.forEach {
            (FolderItem().apply {
                name = it.name
                parent = root
                cloudID = it.id
                parentCloudID = responseUser.cameras_group_id
                // The paths are joined with "/" and any doubled slash is collapsed. For example, a
                // root path "/" and the group "Office" give "//Office", which becomes "/Office".
                cloudFullPath = "${root.cloudFullPath}/${it.name}".replace("//", "/")
            }).run {
                root.children.add(this)
            }
        }

        // View presets
        responseUser.view_presets.forEach {
            (CloudViewItem().apply {
                cloudID = it.view_preset_id
                name = it.view_preset_name
                parent = root
                parentCloudID = responseUser.cameras_group_id
            }).run {
                // Preset devices are ordered by camera_position before they go into devs. Their
                // parent is the root rather than the view item.
                it.view_preset_devices.sortedWith(compareBy(ViewPresetDevice::camera_position)).forEach {
                    val device = it.device
                    (CloudDeviceItem().apply {
                        name = when {
                            // A null or empty device name falls back to the first camera's name. A
                            // device with no cameras then throws, and the outer catch ends the
                            // whole build.
                            device.device_name != null && device.device_name.length > 0 ->
                                device.device_name
                            else -> device.device_cameras[0].camera_name
                        }
                        parent = root
                        cloudID = device.device_id
                        parentCloudID = responseUser.cameras_group_id
                        addressMAC = macLongToStr(device.device_hwid)
                        sdkType = device.device_udid
                        // Every cloud device is stored with connection type 2.
                        connectionType = 2
                        login = device.device_login
                        password = device.device_password
                        channels = device.device_cameras.size
                        deviceType = device.device_type
                        cameras = device.device_cameras
                        isOnline = device.is_online
                        timezone = device.device_tzname
                        stream = device.stream
                    }).run {
                        devs.add(this)
                    }
                }
                root.children.add(this)
            }
        }

        // Devices
        responseUser.user_devices.forEach {
            (CloudDeviceItem().apply {
                name = when {
                    it.device_name != null && it.device_name.length > 0 ->
                        it.device_name
                    else -> it.device_cameras[0].camera_name
                }
                parent = root
                cloudID = it.device_id
                parentCloudID = responseUser.cameras_group_id
                addressMAC = macLongToStr(it.device_hwid)
                sdkType = it.device_udid
                connectionType = 2
                login = it.device_login
                password = it.device_password
                channels = it.device_cameras.size
                deviceType = it.device_type
                cameras = it.device_cameras
                isOnline = it.is_online
                timezone = it.device_tzname
                stream = it.stream
            }).run {
                root.children.add(this)
            }
        }
        // Cameras (from 'shared_access' section of the response)
        responseUser.shared_access.forEach {
            (CloudDeviceItem().apply {
                name = it.camera_name
                parent = root
                cloudID = it.camera_id
                parentCloudID = responseUser.cameras_group_id
                addressMAC = macLongToStr(0L)
                sdkType = SdkType.VIRTUAL.type
                connectionType = 2
                channels = 1
                deviceType = DeviceType.IPCAM.type
                isShared = true
                timezone = it.device_tzname
                cameras = arrayListOf(CameraCloud().apply {
                    camera_id = it.camera_id
                    camera_name = it.camera_name
                    camera_channel = 1
                    camera_has_cloud_recording = true
                })
                isOnline = it.is_online
            }).run {
                root.children.add(this)
            }
        }

        root.sort()
    } catch (e: Exception) {
        Log.e("TreeBuilder.kt", e.toString())
    }

    return root
}

/**
 * For Gson: this skips only the parent and children fields declared on TreeItem itself. Fields of
 * the same name declared in subclasses are still serialized.
 */
val skipRecursiveFieldsStrategy: ExclusionStrategy = object : ExclusionStrategy {
    override fun shouldSkipField(field: FieldAttributes): Boolean {
        return field.declaringClass == TreeItem::class.java &&
                (field.name == "parent" || field.name == "children")
    }

    // No whole type is excluded; only the two fields above are.
    override fun shouldSkipClass(clazz: Class<*>): Boolean {
        return false
    }
}
