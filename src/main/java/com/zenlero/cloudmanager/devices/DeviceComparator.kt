/*
 * Orders devices first by kind: DeviceWifiKit, DeviceRS, DeviceFUN, DeviceVSS, DeviceVirtual, then
 * any other type or null. Devices of the same kind are ordered by hash value.
 */
package com.zenlero.cloudmanager.devices

class DeviceComparator : Comparator<IDevice?> {
    override fun compare(d1: IDevice?, d2: IDevice?): Int {
        var type1 = 5;
        var type2 = 5;

        //0 - DeviceWifiKit
        //1 - DeviceRS
        //2 - DeviceFUN
        //3 - DeviceVSS
        //4 - DeviceVirtual
        //5 - UnknownDevice

        if(d1 is DeviceWifiKit) type1 = 0
        else if(d1 is DeviceRS) type1 = 1
        else if(d1 is DeviceFUN) type1 = 2
        else if(d1 is DeviceVSS) type1 = 3
        else if(d1 is DeviceVirtual) type1 = 4


        if(d2 is DeviceWifiKit) type2 = 0
        else if(d2 is DeviceRS) type2 = 1
        else if(d2 is DeviceFUN) type2 = 2
        else if(d2 is DeviceVSS) type2 = 3
        else if(d2 is DeviceVirtual) type2 = 4

        // Equal known ranks mean both devices are the same class, so the cast of d2 holds. A
        // DeviceRS against a DeviceVSS compares 1 with 3 and gives a negative result, so the
        // DeviceRS sorts first.
        return if(type1 == type2) {
            if(d1 is DeviceWifiKit) {
                d1.hashCode().compareTo((d2 as DeviceWifiKit).hashCode())
            }else  if(d1 is DeviceRS) {
                d1.hash().compareTo((d2 as DeviceRS).hash())
            }else  if(d1 is DeviceFUN) {
                d1.hash().compareTo((d2 as DeviceFUN).hash())
            }else  if(d1 is DeviceVSS) {
                d1.hash().compareTo((d2 as DeviceVSS).hash())
            }else  if(d1 is DeviceVirtual) {
                d1.hash().compareTo((d2 as DeviceVirtual).hash())
            }else {
                // Rank 5 covers null and unlisted types, and Kotlin's hashCode on a null reference
                // gives 0.
                d1.hashCode().compareTo(d2.hashCode())
            }
        }else type1.compareTo(type2)

    }
}
