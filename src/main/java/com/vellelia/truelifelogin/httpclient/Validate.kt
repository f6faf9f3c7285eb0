/*
 * Decides whether the device can really reach the internet: it first asks ConnectivityManager
 * whether an active network is connected, and only then makes a blocking HTTP request that must
 * return an empty 204. A missing Context is logged through printNull and counted as no access.
 */
package com.vellelia.truelifelogin.httpclient

import android.content.Context
import android.net.ConnectivityManager
import com.vellelia.truelifelogin.utils.APIs
import com.vellelia.truelifelogin.utils.Logcat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal class Validate {
    companion object {
        private val TAG = Validate::class.java.simpleName

        /*
        * Checks that a network is connected and that the internet can be reached.
        * Logs and returns false when no Context is given.
        */
        @JvmStatic fun hasInternetAccess(context: Context?): Boolean {
            // The return inside apply leaves the whole method, so the elvis branch runs only when
            // context is null, and that path ends at the final false.
            context?.apply {
                val connectivityManager = getSystemService(
                        Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                val activeNetwork = connectivityManager.activeNetworkInfo
                val isConnected = activeNetwork?.isConnected
                // isConnected is null when there is no active network, which counts as offline.
                return if (isConnected != null && isConnected)
                    checkInternetAccess()
                else false
            } ?: printNull("Context >> hasInternetAccess")
            return false
        }

        /**
         * Logs that the named argument is null.
        */
        fun printNull(name: String) {
            Logcat.e(TAG, "Argument '$name' is null")
        }

        private fun checkInternetAccess(): Boolean {
            var hasInternet = false
            try {
                val url = URL(APIs.url_google_204) // expects an empty HTTP 204 response
                val urlc = url.openConnection() as HttpURLConnection

                urlc.setRequestProperty("User-Agent", "Android")
                urlc.setRequestProperty("Connection", "close")
                urlc.connectTimeout = 1500
                urlc.connect()
                // Both checks must hold, so a redirect or any response body gives false. An
                // IOException, such as a connect timeout after 1500 ms, leaves the initial false.
                hasInternet = urlc.responseCode == 204 && urlc.contentLength == 0
            } catch (e: IOException) {
                e.printStackTrace()
                Logcat.e(TAG, "ERROR IOException : " + e.message)
            }

            return hasInternet
        }
    }
}
