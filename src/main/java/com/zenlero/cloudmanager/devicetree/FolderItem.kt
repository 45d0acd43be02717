package com.zenlero.cloudmanager.devicetree

/**
 * A folder of the device tree: the only kind of item whose children the tree walks into.
 */
class FolderItem : TreeItem()
