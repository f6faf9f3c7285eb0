/*
 * Stores and clears login tokens, reports errors, opens other apps and dialogs, and supplies
 * device details, all through static helpers in a companion object. Tokens go into
 * PreferencesTrueID, and root tokens can also live in a shared token file managed by FileSDK when
 * write-external-storage permission is granted. setPreferenceToken and clearSession are the write
 * and erase paths for that state, and isSelf decides whether the shared file is touched at all.
 * Error helpers turn a raw error code into a uniform JSON shape using errorCode.json merged with
 * the bundled sdk_error.json.
 */
package com.vellelia.truelifelogin.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.vellelia.truelifelogin.R
import com.vellelia.truelifelogin.httpclient.SDKHttpServices
import com.vellelia.truelifelogin.internal.JWTUtilsSDK
import com.vellelia.truelifelogin.models.Events
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit

class UtilsSDK {

  companion object {
    /**
     * Log tag taken from the class's simple name.
     */
    private val TAG = UtilsSDK::class.java.simpleName

    @JvmStatic
    fun setPreferenceToken(jsonObj: JSONObject, context: Context) {
      Logcat.d(TAG, "Set preference after create session.")
      try {
        val pf = PreferencesTrueID(context)
        val expiresIn = jsonObj.getInt("expires_in")
        // The stored root tokens are the starting values, so a response without root tokens keeps
        // the ones saved earlier.
        var rootATToken = pf.access_token_root
        var rootRFToken = pf.refresh_token_root

        if (jsonObj.has("root_access_token")) rootATToken = jsonObj.getString("root_access_token")
        if (jsonObj.has("root_refresh_token")) rootRFToken = jsonObj.getString("root_refresh_token")

        val clientATToken = jsonObj.getString("access_token")
        val clientRFToken = jsonObj.getString("refresh_token")

        //Root tokens stored in the shared token file take precedence
        val ft = FileSDK.getFileToken(context)
        val isWriteExternalStoragePermission = isWriteExternalPermission(context)

        // When the shared file exists, its root tokens replace both the stored and the response
        // values; if the file lacks either key, the catch is reached before anything is stored.
        if (isWriteExternalStoragePermission && ft.exists()) {
          val str = FileSDK.readFile(context, ft)
          val obj = JSONObject(str)
          rootATToken = obj.getString("root_access_token")
          rootRFToken = obj.getString("root_refresh_token")
        }

        pf.access_token_root = rootATToken
        pf.refresh_token_root = rootRFToken
        pf.access_token_client = clientATToken
        pf.refresh_token_client = clientRFToken

        pf.token_expires_second = expiresIn
        // Runs after the tokens are saved, so if the JWT body can't be parsed the tokens stay
        // written but the shared file is not created.
        setExpTime(pf.access_token_client, pf)

        //Create the shared token file if it doesn't exist yet
        createFileToken(context)

      } catch (e: JSONException) {
        e.printStackTrace()
        Logcat.e(TAG, e.toString())
      }

    }

    @Throws(JSONException::class)
    private fun setExpTime(access_token_client: String, pf: PreferencesTrueID) {
      // Reads the exp claim from the client token's body; without an exp claim cache_timestamp
      // keeps its old value.
      val body = JWTUtilsSDK.getBody(access_token_client)
      val json = JSONObject(body)
      if (json.has("exp")) {
        val exp = json.getLong("exp")
        pf.cache_timestamp = JWTUtilsSDK.getExpTime(exp)
      }
    }

    private fun createFileToken(context: Context) {
      val pf = PreferencesTrueID(context)
      // When isSelf is set, no shared token file is ever written.
      if (pf.isSelf) {
        // SDK internal
        return
      }

      val fileToken = FileSDK.getFileToken(context)
      if (!fileToken.exists()) {
        //First Time for file
        FileSDK.writeFileToken(context, fileToken)
      }
    }

    @JvmStatic
    fun launchApplication(context: Context, packageName: String): Boolean {
      val intent = context.packageManager.getLaunchIntentForPackage(packageName)
      return intent != null
    }

    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun isTrueIDv4(context: Context): Boolean {
      val trueID = "com.vellelia.trueidapp"
      val isTrueIDInstalled = launchApplication(context, trueID)

      if (!isTrueIDInstalled) return false

      val packageInfo = context.packageManager.getPackageInfo(trueID, 0)
      val versionCode = packageInfo.versionCode
      Logcat.w(TAG, "trueId is version $versionCode")

      return versionCode >= 240000
    }

    @JvmStatic
    fun openApplicationByScheme(activity: Activity, schemeSDK: String) {
      val deepLink = "trueid://?referral=$schemeSDK"
      val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
      intent.data = android.net.Uri.parse(deepLink)
      intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION

      activity.startActivity(intent)
    }

    @JvmStatic
    fun openInternetDialog(activity: Activity, language: String) {
      // The English text is chosen for "en" in any letter case; every other language value gets
      // the other message.
      val dialogMessage = if (language.equals("en", true)) {
        "Something went wrong, Internet connection problem."
      } else {
        "\u0e1e\u0e1a\u0e1b\u0e31\u0e0d\u0e2b\u0e32\u0e43\u0e19\u0e01\u0e32\u0e23\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e15\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15"
      }

      val dialog = android.app.AlertDialog.Builder(activity)
      dialog.setMessage(dialogMessage)
      dialog.setPositiveButton(activity.getString(android.R.string.ok)) { dialog, _ -> dialog.dismiss() }
      dialog.show()
    }

    @JvmStatic
    fun openStoreDialog(activity: Activity, uriString: String) {
      val alert_package = activity.getString(R.string.trueid_install_app)

      val dialog = AlertDialog.Builder(activity)
      dialog.setMessage(alert_package)
      dialog.setNegativeButton(activity.getString(android.R.string.cancel)) { dialog, _ -> dialog.dismiss() }
      // The dialog is dismissed before the view intent starts, so the store link opens from a
      // closed dialog.
      dialog.setPositiveButton(activity.getString(android.R.string.ok)) { dialog, _ ->
        dialog.dismiss()
        openIntentActionView(activity, uriString)
      }
      dialog.show()
    }

    @JvmStatic
    fun openIntentActionView(activity: Activity, uriString: String) {
      // startActivity throws if no installed activity can handle the URI.
      val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
      intent.data = android.net.Uri.parse(uriString)
      intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION

      activity.startActivity(intent)
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun findJsonError(context: Context, errorCode: String): JSONObject {
      val nameJson = "errorCode.json"
      // Without errorCode.json, and also when the code has no entry, the result is only {"code":
      // errorCode}.
      if (!FileSDK.isPresentJsonFile(context, nameJson)) return JSONObject().put("code", errorCode)

      val str = FileSDK.readJsonFile(context, nameJson)
      val obj = try {
        val json = JSONObject(str)
        json.getJSONObject(errorCode)
      } catch (e: JSONException) {
        e.printStackTrace()
        JSONObject().put("code", errorCode)
      }

      return obj
    }

    /**
     * @param errorCode : error string, the code is the part after "#"
     */
    @JvmStatic
    fun getErrorObjectFromCode(context: Context, errorCode: String): JSONObject {
      // Wraps the part after "#" as {"code": ...} and resolves it with getErrorObject.
      val dataError = getErrorCode(errorCode)
      return getErrorObject(context, dataError)
    }

    @JvmStatic
    fun getErrorCode(error: String): JSONObject {
      val json = JSONObject()
      // substringAfter returns the whole string when there is no "#", so "E#401" gives "401" and
      // "401" stays "401".
      val resultError = error.substringAfter("#")
      json.put("code", resultError)
      return json
    }

    /**
     * @param dataError : error format return {"code":"100", "message":"xxx", "messages":{"en":"xxx", "th":"xxx"}}
     */
    @JvmStatic
    fun getErrorObject(context: Context, dataError: JSONObject): JSONObject {
      try {

        // With no errorCode.json the raw error itself is reshaped, without any lookup.
        if (!FileSDK.isPresentJsonFile(context, "errorCode.json")) {
          return this.parsingRawData(dataError)
        }

        val codeError = dataError.getString("code")
        val strData = FileSDK.readJsonFile(context, "errorCode.json")
        var obj = JSONObject(strData)
        // Entries from sdk_error.json are added after the file is read, so a bundled entry wins
        // over a file entry with the same service_code.
        obj = insertSDKError(context, obj)

        val objResult: JSONObject
        if (obj.has(codeError)) {
          objResult = obj.getJSONObject(codeError)
        } else {
          //Case not match code inject default.
          objResult = parsingRawData(dataError)
        }

        return objResult
      } catch (e: Exception) {
        e.printStackTrace()
      }

      return parsingRawData(dataError)
    }

    @Throws(JSONException::class)
    private fun insertSDKError(context: Context, errorObject: JSONObject): JSONObject {

      val strErrorSDK = FileSDK.readJsonAssets(context, "sdk_error.json")
      val jsonSDKErrors = JSONArray(strErrorSDK)
      // Each bundled error is keyed by its own service_code, so duplicates in the array leave the
      // last one.
      for (sdkError in 0 until jsonSDKErrors.length()) {
        val obj = jsonSDKErrors.getJSONObject(sdkError)
        val sercive_code = obj.getString("service_code")
        errorObject.put(sercive_code, obj)
      }

      return errorObject
    }

    /**
     * @param dataError : error format return {"code":"100", "message":"xxx", "messages":{"en":"xxx", "th":"xxx"}}
     */
    private fun parsingRawData(dataError: JSONObject): JSONObject {
      var objResult = JSONObject()
      try {

        //format error
        objResult.put("service", "SSO")
        // Expects code, message and messages.en/messages.th; if any is missing the catch builds a
        // reduced "True SDK" object.
        objResult.put("service_code", dataError.get("code"))
        objResult.put("message_default", dataError.get("message"))
        objResult.put("message_en", dataError.getJSONObject("messages").get("en"))
        objResult.put("message_th", dataError.getJSONObject("messages").get("th"))

      } catch (e: JSONException) {
        Logcat.e(TAG, e.toString())

        // Starts from a fresh object so fields already put before the failure are dropped.
        objResult = JSONObject()
        objResult.put("service", "True SDK")
        objResult.put("service_code", dataError.get("code"))
        objResult.put("message_default", "Something error, please try again.")
      }

      return objResult
    }

    /**
     * Builds the event text from either the reason list or the status-code list, never both; when
     * both are filled or both empty the message is "".
     */
    fun getEvents(objAction: Actions, isSuccess: Boolean): Events {
      val category = objAction.category
      val name = objAction.name

      val listReason = objAction.arrayList_reason
      val listRawCode = objAction.arrayList_status_code


      try {
        //With two entries, the first is used on success and the second on failure
        if (listReason.size != 0 && listRawCode.size == 0) {

          // With reasons ["ok","failed"] and isSuccess false the message is "failed"; a single
          // reason is used whatever the outcome.
          val msg: String = if (listReason.size > 1) {
            if (isSuccess) objAction.arrayList_reason[0] else objAction.arrayList_reason[1]
          } else {
            objAction.arrayList_reason[0]
          }

          return Events(category, name, msg)
        }

        if (listReason.size == 0 && listRawCode.size != 0) {
          val msg: String
          val code: String
          if (listRawCode.size > 1) {
            code = if (isSuccess) objAction.arrayList_status_code[0].code else objAction.arrayList_status_code[1].code
            msg = if (isSuccess) objAction.arrayList_status_code[0].msg else objAction.arrayList_status_code[1].msg
          } else {
            code = objAction.arrayList_status_code[0].code
            msg = objAction.arrayList_status_code[0].msg
          }
          // A status code "200" with message "OK" becomes "200,OK".
          return Events(category, name, "$code,$msg")
        }


      } catch (e: Exception) {
        e.printStackTrace()
      }

      return Events(category, name, "")
    }


    @JvmStatic
    fun clearCookie(context: Context) {
      // On Lollipop and later one asynchronous call removes every cookie; older versions need a
      // sync manager started, cleared and flushed by hand.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        CookieSyncManager.createInstance(context)

        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
      } else {
        val cookieSyncMngr = CookieSyncManager.createInstance(context);
        cookieSyncMngr.startSync();

        val cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();

        // Sync is stopped and then forced once more, so the removals are written out before
        // returning.
        cookieSyncMngr.stopSync();
        cookieSyncMngr.sync();
      }
    }

    @JvmStatic
    fun clearSession(context: Context) {
      clearCookie(context)
      // Permission is read first so the file deletion below uses the same check that gated reading
      // the file in setPreferenceToken.
      val isWriteExternalStoragePermission = isWriteExternalPermission(context)

      //Clean data on pref
      val pf = PreferencesTrueID(context)
      pf.refresh_token_client = ""
      pf.refresh_token_root = ""
      pf.access_token_client = ""
      pf.access_token_root = ""
      // root_refresh_token is cleared as a separate field alongside the four token fields.
      pf.root_refresh_token = ""

      FileSDK.deleteJsonFile(context, "profile_server.json")
      FileSDK.deleteJsonFile(context, "storage.json")

      //The shared token file is removed only when writing to external storage is allowed
      if (!pf.isSelf && isWriteExternalStoragePermission) {
        FileSDK.deleteFile(FileSDK.getFileToken(context))
      }
    }

    private fun isAutoDateTime(context: Context): Boolean {
      // AUTO_TIME lives in Settings.Global from API 17 and in Settings.System before that; a
      // missing value is read as off.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        return Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 0) == 1
      }
      return Settings.System.getInt(context.contentResolver, Settings.System.AUTO_TIME, 0) == 1
    }

    /**
     * Returns the current time in seconds; 0 when it can't be trusted.
     */
    @JvmStatic
    fun getBestCurrentTime(context: Context?): Long {
      try {
        if (null == context) {
          return 0
        }
        // Device clock in whole seconds, used unchanged when automatic time is on.
        var utCurrent = System.currentTimeMillis() / 1000

        if (this.isAutoDateTime(context)) {
          Logcat.d(TAG, "Local Time : $utCurrent")
        } else {
          val utServer = SDKHttpServices(context).serverTimeNTP()
          Logcat.d(TAG, "Server Time : $utServer")
          // The difference, treated as seconds, is scaled to milliseconds and truncated to whole
          // hours; a 5-hour-59-minute gap gives 5 and keeps server time.
          val diffHr = TimeUnit.MILLISECONDS.toHours((utServer - utCurrent) * 1000)
          Logcat.d(TAG, "diffHr : $diffHr")
          // Only differences under 6 hours accept the server time; anything larger returns 0.
          utCurrent = if (diffHr < 6) utServer else 0
        }

        return utCurrent
      } catch (e: Exception) {
        e.printStackTrace()
        Logcat.e(TAG, "Exception : $e")
      }

      return 0
    }

    @JvmStatic
    fun isWriteExternalPermission(context: Context?): Boolean {
      // A null context always reports the permission as missing.
      val isWriteExternalStoragePermission = if (null != context) {
        (context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
      } else {
        false
      }

      return isWriteExternalStoragePermission
    }


    /**
     * Stores the JWT URL, Android key id and token API URL in the preferences.
     * @param _jwtUrl
     * @param _kidAndroid
     * @param _apiGetToken
     */
    @JvmStatic
    fun bindPrefsFireBase(context: Context?, _jwtUrl: String, _kidAndroid: String, _apiGetToken: String) {
      // Does nothing without a context, leaving earlier stored values in place.
      if (null == context) return
      val pf = PreferencesTrueID(context)
      pf.setJWTUrl(_jwtUrl)
      pf.setKIDAndroid(_kidAndroid)
      pf.apiGetTokenUrl = _apiGetToken
    }

    /**
     * Get Device IPAddress.
     */
    @JvmStatic
    fun getIPAddress(): String {
      var result: String
      var IPv4 = "127.0.0.1"
      try {
        // Scans all interfaces and their addresses in order; the labelled break exits both loops
        // at the first non-loopback IPv4 address.
        loop@ for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
          for (address in Collections.list(networkInterface.inetAddresses)) {
            if (!address.isLoopbackAddress && address is Inet4Address) {
              IPv4 = address.hostAddress.toString()
              break@loop
            }
          }
        }
        result = IPv4
      } catch (ex: Exception) {
        ex.printStackTrace()
        // On any failure the loopback default or the address already found is returned.
        result = IPv4
      }

      return result
    }

    /**
     * Get Device ID.
     */
    @JvmStatic
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context?): String {
      var uid = ""
      try {
        // A null context passes a null resolver; an absent ANDROID_ID becomes "" and triggers the
        // derived id.
        uid = Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

        if (uid.isEmpty()) {
          //No ANDROID_ID: derive an id from build properties and the serial
          val m_szDevIDShort = "" + Build.BOARD.length % 10 + Build.BRAND.length % 10 +
              Build.DEVICE.length % 10 + Build.MANUFACTURER.length % 10 +
              Build.MODEL.length % 10 + Build.PRODUCT.length % 10
          // SERIAL is read through reflection as a static field, hence the null receiver.
          val serial: String = Build::class.java.getField("SERIAL").get(null).toString()
          val m_szAndroidID = m_szDevIDShort.hashCode().toLong()
          val m_szLongID = serial.hashCode().toLong()
          // The digit string's hash becomes the high 64 bits and the serial's hash the low 64
          // bits, so the same build and serial always give the same UUID.
          val uuid = UUID(m_szAndroidID, m_szLongID)
          uid = uuid.toString()
        }
        return uid
      } catch (e: Exception) {
        e.printStackTrace()
        Logcat.e(TAG, "Exception : " + e)
      }

      return uid
    }

  }


}
