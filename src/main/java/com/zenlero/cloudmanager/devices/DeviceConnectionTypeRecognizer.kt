/*
 * Classifies a typed connection address and writes the result into a device item: its connection
 * type and the matching address field. Patterns are tried in a fixed order and the first match
 * wins, so a 16-hex-digit ID is tested before the 12-digit MAC and a plain host before host:port.
 * The DeviceItem overload treats anything unmatched as a host name. The CloudDeviceItem overload
 * knows only the MAC and RTSP forms.
 */
package com.zenlero.cloudmanager.devices

import android.util.Log
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.ConnectionType
import com.zenlero.cloudmanager.devicetree.DeviceItem
import java.util.regex.Pattern

class DeviceConnectionTypeRecognizer {
    private val TAG = DeviceConnectionTypeRecognizer::class.qualifiedName

    fun recognize(connectionAddress: String, device: DeviceItem){
        val str = connectionAddress.trim()
        val p1 : Pattern = Pattern.compile("^[a-fA-F0-9]{16}$")
        if(p1.matcher(str).matches())
        {
            Log.e(TAG, "MATCHES 1 SERIAL = " + str)
            // IDs are stored in lower case, so ABCDEF0123456789 becomes abcdef0123456789.
            device.addressID = str.lowercase()
            device.connectionType = ConnectionType.ID.type
            return
        }

        val p2 : Pattern = Pattern.compile("^[a-fA-F0-9]{12}$")
        if(p2.matcher(str).matches())
        {
            var mac2 = ""
            // Puts a colon after each pair except the last, so 001122AABBCC becomes
            // 00:11:22:AA:BB:CC, keeping the letter case.
            for (i in 0..10 step 2) {
                val oct = str.subSequence(i, i+ 2)
                mac2+=oct
                if(i!=10)mac2+=":"
            }
            device.addressMAC = mac2
            device.connectionType = ConnectionType.MAC.type
            Log.e(TAG, "MATCHES 2 MAC = " + mac2)
            return
        }


        // Accepts one or two hex digits per group, so 0:1:2:a:b:c is stored as typed, without
        // padding.
        val p3 : Pattern = Pattern.compile("^([a-fA-F0-9]{1,2}:){5}[a-fA-F0-9]{1,2}$")
        if(p3.matcher(str).matches())
        {
            Log.e(TAG, "MATCHES 3 MAC = " + str)
            device.addressMAC = str
            device.connectionType = ConnectionType.MAC.type
            return
        }




        // Only digit counts are checked, so each part may be 0 to 999; mediaPort is reset to 0
        // when no port is given.
        val p4 : Pattern = Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")
        if(p4.matcher(str).matches())
        {
            Log.e(TAG, "MATCHES 4 IP = " + str)
            device.addressIP = str
            device.mediaPort = 0
            device.connectionType = ConnectionType.IP.type
            return
        }


        val p5 : Pattern = Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}$")
        if(p5.matcher(str).matches())
        {
            val ip = str.split(":")[0]
            val port = str.split(":")[1].toInt()
            device.addressIP = ip
            device.mediaPort = port
            device.connectionType = ConnectionType.IP.type
            Log.e(TAG, "MATCHES 5 IP:PORT = " + ip + " " + port)
            return
        }



        // Needs at least three characters before a final dot and a last label of two or more
        // letters, as in cam.example.com; \p{L} also admits non-Latin letters.
        val p6 : Pattern = Pattern.compile("^[\\p{L}0-9][\\p{L}0-9-.]{1,61}[\\p{L}0-9]\\.[\\p{L}]{2,}$")
        if(p6.matcher(str).matches())
        {
            device.addressIP = str
            device.mediaPort = 0
            device.connectionType = ConnectionType.IP.type
            Log.e(TAG, "MATCHES 6 Domain = " + str)
            return
        }





        val p7 : Pattern = Pattern.compile("^[\\p{L}0-9][\\p{L}0-9-.]{1,61}[\\p{L}0-9]\\.[\\p{L}]{2,}:\\d{1,5}$")
        if(p7.matcher(str).matches())
        {
            val ip = str.split(":")[0]
            val port = str.split(":")[1].toInt()
            device.addressIP = ip
            device.mediaPort = port
            device.connectionType = ConnectionType.IP.type
            Log.e(TAG, "MATCHES 7 Domain:PORT = " + ip + " " + port)
            return
        }

        // Anything else, such as localhost, is kept as a host name with port 0.
        device.addressIP = str
        device.mediaPort = 0
        device.connectionType = ConnectionType.IP.type
        Log.e(TAG, "MATCHES 9 Domain = " + str)
    }



    fun recognize(connectionAddress: String, device: CloudDeviceItem){
        val str = connectionAddress.trim()

        // This overload has no 16-digit ID check, so such an input reaches the final branch.
        val p2 : Pattern = Pattern.compile("^[a-fA-F0-9]{12}$")
        if(p2.matcher(str).matches())
        {
            var mac2 = ""
            for (i in 0..10 step 2) {
                val oct = str.subSequence(i, i+ 2)
                mac2+=oct
                if(i!=10)mac2+=":"
            }
            device.addressMAC = mac2
            device.connectionType = ConnectionType.MAC.type
            Log.e(TAG, "MATCHES 2 MAC = " + mac2)
            return
        }


        val p3 : Pattern = Pattern.compile("^([a-fA-F0-9]{1,2}:){5}[a-fA-F0-9]{1,2}$")
        if(p3.matcher(str).matches())
        {
            Log.e(TAG, "MATCHES 3 MAC = " + str)
            device.addressMAC = str
            device.connectionType = ConnectionType.MAC.type
            return
        }

        val p8 : Pattern = Pattern.compile("^rtsp://.+")
        if(p8.matcher(str).matches())
        {
            // Only stream is set here; connectionType and addressMAC keep their earlier values.
            device.stream = str
            Log.e(TAG, "MATCHES 8 RTSP = " + str)
            return
        }
        else {
            // The typed text is not stored in this branch: the MAC and stream are cleared and the
            // type is set to IP.
            device.connectionType = ConnectionType.IP.type
            device.addressMAC = ""
            device.stream = ""
            Log.e(TAG, "MATCHES failed")

        }
    }
}
