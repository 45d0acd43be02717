/*
 * Keeps a table of cloud connections keyed by device MAC, opened by asking the cloud API for
 * access to a device and closed through the same API. initConnection takes a per-MAC lock and
 * returns success at once if the MAC already has an entry. Otherwise it runs a blocking request
 * that stores the returned server address, port and connection id. closeConnection takes the same
 * lock, sends an asynchronous close request for NEW_CLOUD entries and drops the entry. freeAll
 * sets a stop flag, cancels the latest call and then closes every stored MAC on background tasks.
 */
package com.zenlero.cloudmanager.utils

import android.content.Context
import android.util.Log
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devices.getSdkDefaultPort
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.locks.ReentrantLock

class MacResolver private constructor(val ctx: Context) {
    private val TAG = MacResolver::class.qualifiedName

    /**
     * An entry is added only when accessDevice gets error_code 0.
     */
    private val connections = ConcurrentHashMap<String, Connection>()

    /**
     * Calls for the same MAC run one at a time, while different MACs can be opened concurrently.
     */
    private val lockers = ConcurrentHashMap<String, ReentrantLock>()

    val globalLock = ReentrantLock()

    enum class MacResolverType(var type: Int) {
        OLD_DM(0),
        NEW_CLOUD(1)
    }

    enum class MacResolverError(var type: Int) {
        SUCCESS(0),
        DEVICE_IS_OFFLINE(4001)
    }

    data class Connection(var ip: String, var port: Int, var connectionID: String, var connectionType: MacResolverType)

    /**
     * Only the most recent call from accessDevice or closeConnectionAccessDevice is kept here, for
     * freeAll to cancel.
     */
    @Volatile private var lastRetrofitCall: Any? = null
    private var lastConnection: HttpURLConnection? = null
    private var lastFuture: Any? = null

    /**
     * Returns 0 on success, otherwise the server's error_code, or 4001 when the stop flag is set,
     * the response is not successful, the body is null or an exception is thrown.
     */
    fun initConnection(
        mac: String,
        channels: Int = 1,
        sdkType: SdkType = SdkType.FUN
    ): Int {
        var connectionResult = MacResolverError.DEVICE_IS_OFFLINE.type
        val port = getSdkDefaultPort(sdkType)

        createLockerIfNeed(mac)

        lockers[mac]?.lock()

        // Checked after the lock is taken, so a caller that was waiting behind another gives up
        // while freeAll is running.
        if (stopConnection) {
            Log.e(TAG, "CANCELED ${System.currentTimeMillis()}")
            lockers[mac]?.unlock()
            return connectionResult
        }

        // A repeated call for an already opened MAC reports success without sending a new request.
        if (connections.containsKey(mac)) {
            Log.e(TAG, "INIT CONNECTION ALREADY HAS THE MAC $mac time: ${System.currentTimeMillis()}")
            lockers[mac]?.unlock()
            return MacResolverError.SUCCESS.type
        }

        try {
            Log.e(TAG, "INIT CONNECTION $mac time: ${System.currentTimeMillis()}")

            // This early return still releases the lock through the finally block.
            if (stopConnection) {
                return connectionResult
            }
            connectionResult = accessDevice(mac, channels, port)
            if (connectionResult != MacResolverError.SUCCESS.type
                && connections.containsKey(mac)
            ) {
                connections.remove(mac)
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        } finally {
            lockers[mac]?.unlock()
        }

        return connectionResult
    }


    /**
     * call.execute() blocks the calling thread. With a body whose error_code is 0, server_addr and
     * server_port become a NEW_CLOUD Connection stored under mac and 0 is returned.
     */
    private fun accessDevice(
        mac: String,
        channels: Int = 1,
        port: Int = 34567
    ): Int {
        val call = CloudApiManager.getNewInstance(ctx).zenleroNewAPI.accessDevice(macStrToLong(mac), port.toLong(), channels.toLong())
        lastRetrofitCall = call

        var result = MacResolverError.DEVICE_IS_OFFLINE.type

        val response = call.execute()
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                val error = body.error_code
                result = error
                if (error == 0) {
                    val connectionID = body.conn_id
                    val ip = body.server_addr
                    // This shadows the port parameter, so the stored port is the server's, not the
                    // SDK default that was sent.
                    val port = body.server_port
                    val connection = Connection(ip, port, connectionID, MacResolverType.NEW_CLOUD)
                    connections[mac] = connection
                }
            }
        }

        return result
    }

    /**
     * The entry is removed right after the close request is queued, whatever that request's
     * outcome turns out to be.
     */
    fun closeConnection(mac: String?) {
        if (mac == null) {
            return
        }

        createLockerIfNeed(mac)

        lockers[mac]?.lock()
        Log.e(TAG, "closeConnection start $mac")
        if (connections.containsKey(mac)) {
            val connectionType = connections[mac]?.connectionType
            if (connectionType == MacResolverType.NEW_CLOUD) {
                closeConnectionAccessDevice(mac)
            }

            connections.remove(mac)
        }
        Log.e(TAG, "closeConnection end $mac")
        lockers[mac]?.unlock()
    }

    private fun closeConnectionAccessDevice(mac: String) {
        // The connection id is read before closeConnection removes the entry. An empty string is
        // sent if there is none.
        val call = CloudApiManager.getNewInstance(ctx).zenleroNewAPI.accessDeviceClose(
            macStrToLong(mac),
            connections[mac]?.connectionID ?: ""
        )
        lastRetrofitCall = call

        call.enqueue(object : Callback<ErrorResponse> {
            override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                Log.e(TAG, "accessDeviceClose $mac failed")
            }

            override fun onResponse(call: Call<ErrorResponse>, response: Response<ErrorResponse>) {
                val body = response.body()
                Log.e(TAG, "accessDeviceClose $mac success error = ${body?.error_code}")
            }
        })
    }


    fun getConnection(mac: String): Connection? {
        if (connections.containsKey(mac)) {
            return connections[mac]
        } else {
            return null
        }
    }


    companion object {
        @Volatile private var INSTANCE: MacResolver? = null

        /**
         * Uses double-checked locking, so the Context from the first call is kept and later ones
         * are ignored.
         */
        fun getInstance(ctx: Context): MacResolver = INSTANCE ?: synchronized(this) {
            INSTANCE ?: MacResolver(ctx).also {
                INSTANCE = it
            }
        }
    }

    @Volatile private var stopConnection = false

    /**
     * The 500 ms sleep lets cancelled work and callers queued on per-MAC locks see the stop flag
     * before it is cleared. Each remaining MAC is then closed on a background task.
     */
    fun freeAll() {
        try {
            stopConnection = true

            lastConnection?.disconnect()

            (lastRetrofitCall as? Call<*>)?.cancel()
            (lastFuture as? Future<*>)?.cancel(true)

            Thread.sleep(500)

            stopConnection = false
            for (mac in connections.keys) {
                doAsync {
                    closeConnection(mac)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "freeAll error: $e")
        } finally {
            stopConnection = false
        }
    }

    /**
    creates the per-MAC lock under globalLock if it doesn't exist yet
     */
    private fun createLockerIfNeed(mac: String) {
        // Without this lock, two threads could each put a different lock for the same MAC and both
        // enter the guarded section.
        globalLock.lock()
        if (!lockers.containsKey(mac)) {
            lockers[mac] = ReentrantLock()
        }
        globalLock.unlock()
    }
}
