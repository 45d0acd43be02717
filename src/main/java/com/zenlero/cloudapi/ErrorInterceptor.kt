/*
 * Checks each response for the session error code and, when found, logs in again with the current
 * account's stored credentials and then sends the original request once more. The body is only
 * peeked, so Retrofit can still read it. Any failure while parsing or logging in leaves the first
 * response as the result. relogin works through AppSettings and the old-server CloudApiManager
 * singleton, and marks the account as signed in only after a successful login.
 */
package com.zenlero.cloudapi

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.SecurityLoginRequest
import com.zenlero.cloudapi.json.SecurityLoginResponse
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudmanager.utils.AccountSettingsItem
import com.zenlero.cloudmanager.utils.AppSettings
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class ErrorInterceptor(val ctx: Context) : Interceptor {
    private val TAG = ErrorInterceptor::class.qualifiedName

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val response = chain.proceed(request)
        var retry = false

        try {
            // peekBody buffers the whole body and leaves it readable; a non-JSON body makes
            // fromJson throw, and the catch then returns the original response.
            val node = response.peekBody(Long.MAX_VALUE).string()

            Log.e(TAG, "intercept response ${response.request.url} code = ${response.code}")

            // 1001 - ошибка сессии
            val gson = Gson()
            val errorResponse =
                gson.fromJson<ErrorResponse>(node, object : TypeToken<ErrorResponse?>() {}.type)
            if (errorResponse != null) {
                if (errorResponse.error_code == CloudError.SESSION_1001_INVALID_SESSION.errorCode) {
                    // 1001 - сброшена сессия. нужно перелогиниться
                    if (relogin()) {
                        // повтор исходного запроса
                        response.close()
                        retry = true
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "error = $e")
        }

        if (retry) {
            // The retried response is returned without inspection. Cookies are attached further
            // down the chain, so the retry carries the new session cookie.
            return chain.proceed(chain.request())
        }

        return response
    }

    @Throws(IOException::class)
    private fun relogin(): Boolean {
        // Нужно перелогиниться. Ищем текущий аккаунт
        val appSettings = AppSettings.getInstance(ctx)
        var accountItem: AccountSettingsItem? = null;

        // Picks the first stored account whose login equals currentAccount; with no match relogin
        // returns false.
        for ( account in appSettings.accounts){
            if ( account.login == appSettings.currentAccount){
                accountItem = account
                break
            }
        }

        if ( accountItem != null){
            // сделаем попытку залогиниться
            appSettings.signedAccount = ""
            // signedAccount is cleared and saved first, so a failed login leaves no account marked
            // as signed in.
            appSettings.save()
            // Login always goes through the old-server instance, whichever server returned the
            // error; its cookies are cleared so no stale session cookie is sent.
            val cApi = CloudApiManager.getInstance(ctx)
            // подчистить куки
            cApi.clearCookies()
            val callLogin =  cApi.zenleroAPI.login(SecurityLoginRequest(accountItem.login,accountItem.password,false, appSettings.cloudApiKey))
            val responseLogin = callLogin.execute()

            if (responseLogin.isSuccessful) {
                val sr = responseLogin.body()

                if( sr != null){
                    // Only a body with the success code counts; an HTTP error, a missing body or
                    // any other code returns false.
                    if( sr.error_code == CloudError.SUCCESS.errorCode){
                        // Успешно
                        accountItem.rootID = sr.root_group_id
                        accountItem.error = false
                        accountItem.role = sr.user_role

                        appSettings.signedAccount = accountItem.login
                        appSettings.save()

                        return true
                    }
                }
            }

        }
        return false
    }

}
