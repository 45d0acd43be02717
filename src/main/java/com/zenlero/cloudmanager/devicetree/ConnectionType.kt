package com.zenlero.cloudmanager.devicetree

/**
 * How a device is reached, stored as type in DeviceItem.connectionType. The numbers follow the
 * old database (dbimporter.Entities.ConnectionType: IP 1, MAC 2), whose id type 4 the importer
 * stores as 3; cloud devices, reached by their hardware MAC, get 2.
 */
enum class ConnectionType(var type: Int) {
    IP(1),
    MAC(2),
    ID(3)
}
