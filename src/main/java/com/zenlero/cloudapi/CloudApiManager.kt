/*
 * Builds Retrofit clients for the cloud API and keeps one per server: getInstance uses the old
 * server URL from AppSettings, getNewInstance the new one. Each instance wires an OkHttp client
 * with a cookie jar over its own CookieManager, the session-error interceptor and header logging,
 * plus a Gson with custom deserializers for monitoring stations and external devices. The URL is
 * read only when an instance is first created, so later changes in AppSettings do not reach an
 * existing instance. ErrorInterceptor calls clearCookies on the old-server instance before logging
 * in again.
 */
package com.zenlero.cloudapi

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.reflect.TypeToken
import com.zenlero.cloudapi.json.ExternalDeviceItem
import com.zenlero.cloudapi.json.ExternalDeviceItemDeserializer
import com.zenlero.cloudapi.json.monitoring_services.MonitoringStationItem
import com.zenlero.cloudapi.json.monitoring_services.MonitoringStationItemDeserializer
import com.zenlero.cloudmanager.utils.AppSettings
import java.net.CookieManager
import java.util.concurrent.TimeUnit
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Менеджер для работы с API облака
 *
 * Синглтоны для старого (getInstance) и нового (getNewInstance) сервера
 */
class CloudApiManager private constructor(cloudServerUrl: String, val ctx: Context) {
    private var mRetrofit: Retrofit? = null
    /**
     * In-memory cookie store behind the client's cookie jar; it holds the session cookie set by
     * login until clearCookies empties it.
     */
    val cookieHandler: CookieManager

    init {
        val interceptor = ErrorInterceptor(ctx)
        val logging = HttpLoggingInterceptor()
        // HEADERS logs request and response lines and headers but no bodies; the redacted headers
        // would otherwise print session cookies and credentials.
        logging.level = HttpLoggingInterceptor.Level.HEADERS
        logging.redactHeader("Cookie")
        logging.redactHeader("Set-Cookie")
        logging.redactHeader("Authorization")

        cookieHandler = CookieManager()

        val httpClient = OkHttpClient.Builder()
                .cookieJar(JavaNetCookieJar(cookieHandler))
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)

        // Added first, the error interceptor sits outside the logging one, so a retried request is
        // logged as well.
        httpClient.interceptors().add(interceptor)
        httpClient.interceptors().add(logging)

        val gsonBuilder = GsonBuilder()
        val ser: JsonDeserializer<MonitoringStationItem> = MonitoringStationItemDeserializer()
        gsonBuilder.registerTypeAdapter(object : TypeToken<MonitoringStationItem?>() {}.type, ser)
        val ser2: JsonDeserializer<ExternalDeviceItem> = ExternalDeviceItemDeserializer()
        gsonBuilder.registerTypeAdapter(object : TypeToken<ExternalDeviceItem?>() {}.type, ser2)
        val gson = gsonBuilder.create()

        // Retrofit rejects a base URL that does not end with a slash, and endpoint paths starting
        // with a slash resolve against the host root.
        mRetrofit = Retrofit.Builder()
                .baseUrl(cloudServerUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient.build())
                .build()
    }

    /**
     * Every read creates a new proxy, but all proxies share one client and one cookie store.
     */
    val zenleroAPI: ZenleroCloudOldRestAPI get() {
        return mRetrofit!!.create(ZenleroCloudOldRestAPI::class.java)
    }

    val zenleroNewAPI: ZenleroCloudNewRestAPI get() {
        return mRetrofit!!.create(ZenleroCloudNewRestAPI::class.java)
    }

    fun clearCookies() {
        cookieHandler.getCookieStore().removeAll()
    }

    companion object {
        @Volatile
        private var INSTANCE_OLD: CloudApiManager? = null

        @Volatile
        private var INSTANCE_NEW: CloudApiManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * both factories lock the same companion object.
         */
        fun getInstance(ctx: Context): CloudApiManager {
            var manager = INSTANCE_OLD
            return if (manager == null) {
                synchronized(this) {
                    val cloudServerURL = AppSettings.getInstance(ctx).cloudServerURL
                    manager = INSTANCE_OLD
                    if (manager == null) {
                        manager = CloudApiManager(cloudServerURL, ctx)
                        INSTANCE_OLD = manager
                    }
                    manager!!
                }
            } else manager!!
        }

        fun getNewInstance(ctx: Context): CloudApiManager {
            var manager = INSTANCE_NEW
            return if (manager == null) {
                synchronized(this) {
                    val cloudServerNewURL = AppSettings.getInstance(ctx).cloudServerNewURL
                    manager = INSTANCE_NEW
                    if (manager == null) {
                        manager = CloudApiManager(cloudServerNewURL, ctx)
                        INSTANCE_NEW = manager
                    }
                    manager!!
                }
            } else manager!!
        }
    }
}
