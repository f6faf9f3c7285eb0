/*
 * Keeps marker files per package and an encrypted token file under an environment-specific folder
 * in shared external storage, plus plain JSON files in the app's internal files directory. Marker
 * and token contents pass through encrypt before writing and through decrypt after reading. Both
 * use a symmetric key derived from a string resource. The folder depends on the environment stored
 * in PreferencesTrueID, so changing that setting moves every path that pathRoot and pathData
 * produce. getFilesDirectory also prunes marker files whose package no longer qualifies.
 */
package com.vellelia.truelifelogin.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.util.Base64
import com.vellelia.truelifelogin.R
import com.vellelia.truelifelogin.constants.SDKEnvironment
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class FileSDK {
    companion object {

        private val TAG = FileSDK::class.java.simpleName

        /**
         * The cipher and digest names come from resources, so encrypt and decrypt stay compatible
         * only while those resources and the secret string stay unchanged.
         */
        private fun getSecreteKey(context: Context): SecretKey {
            val mK = context.getString(R.string.file_key_secret)
            val mKAlgo = context.getString(R.string.file_key_alg_md)
            val mCAlgo = context.getString(R.string.file_key_alg_secret)

            val sha: MessageDigest = MessageDigest.getInstance(mKAlgo)
            // copyOf(24) truncates the digest to 24 bytes, or zero-pads it if the digest is
            // shorter, so the key length is fixed whatever digest is configured.
            val key: ByteArray = sha.digest(mK.toByteArray()).copyOf(24)
            return SecretKeySpec(key, mCAlgo)
        }

        private fun encrypt(context: Context, msg: String): String {
            val mCAlgo = context.getString(R.string.file_key_transformation)
            val cipher: Cipher = Cipher.getInstance(mCAlgo)
            cipher.init(Cipher.ENCRYPT_MODE, getSecreteKey(context))
            // Base64.DEFAULT inserts line breaks into long output, and decrypt decodes with the
            // same flag, which accepts them.
            return String(Base64.encode(cipher.doFinal(msg.toByteArray()), Base64.DEFAULT))
        }

        private fun decrypt(context: Context, msgEncrypt: String): String {
            val msgEncrypt = msgEncrypt.toByteArray()
            val decodeByte: ByteArray = Base64.decode(msgEncrypt, Base64.DEFAULT)
            val mCAlgo = context.getString(R.string.file_key_transformation)
            val cipher = Cipher.getInstance(mCAlgo)
            cipher.init(Cipher.DECRYPT_MODE, getSecreteKey(context))
            return String(cipher.doFinal(decodeByte))
        }

        /**
         * On KitKat and later, files go under the public Documents directory, and on older
         * versions under the external storage root. Missing folders are created on every call, so
         * callers can write straight away.
         */
        private fun getDirectory(path: String): File {
            val dir =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), path
                ) else File(Environment.getExternalStorageDirectory(), path)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return dir
        }

        @JvmStatic
        fun getFilePath(context: Context, packageName: String): File =
            File(getDirectory(pathData(context)), "$packageName")

        @JvmStatic
        fun getFileToken(context: Context): File = File(getDirectory(pathRoot(context)), ".token")

        /**
         * Get all existing in the package directory and remove if package not installed.
         * @param context Context
         * @return ArrayList of package names
         */
        @JvmStatic
        fun getFilesDirectory(context: Context): ArrayList<String> {
            val path = pathData(context)
            val listPackage = arrayListOf<String>()
            try {
                // A null listing, when the directory cannot be read, returns the empty list.
                val files = getDirectory(path).listFiles() ?: return listPackage
                for (file in files) {
                    val packageName = file.name // Get the name excluding the path.
                    // Only the file name is passed on, because each marker file is named after its
                    // package.
                    val isInstalled = UtilsSDK.launchApplication(context, packageName)
                    if (isInstalled) {
                        listPackage.add(packageName)
                    } else {
                        // Any package for which launchApplication returns false loses its marker
                        // file, so this call has a side effect as well as listing.
                        deleteFile(getFilePath(context, packageName))
                    }
                }
                Logcat.i(TAG, "getFilesDirectory Size : ${listPackage.size}")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return listPackage
        }

        /**
         * Returns the first install time in whole seconds, or "" when the package info cannot be
         * found. For example, 1234567 ms becomes "1234".
         */
        private fun currentTimeInstall(context: Context): String {
            var mInstallTime: String = ""
            try {
                val packageInfo =
                    context.packageManager.getPackageInfo(context.packageName, 0)
                packageInfo.firstInstallTime?.let {
                    mInstallTime = ((it / 1000).toString())
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return mInstallTime
        }

        @JvmStatic
        fun writeFile(context: Context, file: File) {
            try {
                // The marker content is this app's encrypted install time, so any reader needs the
                // same key resources to decrypt it.
                val time = currentTimeInstall(context)
                val encrypt = encrypt(context, time)
                file.writeText(encrypt)
                Logcat.i(TAG, "writeFile \"${file.name}\" is created")
            } catch (e: Exception) {
                Logcat.e(TAG, "writeFile Exception : $e")
            }
        }

        @JvmStatic
        fun deleteFile(file: File) {
            file.delete()
            Logcat.i(TAG, "deleteFile \"${file.name}\" is deleted")
        }

        /**
         * Put as format JsonObject.
         * {
         *   "package_name": "app.package.name",
         *   "client_id": "true id client id",
         *   "expires_in": 1588230199,
         *   "root_access_token": "root token",
         *   "root_refresh_token": "root refresh token"
         * }
         * @param context Context
         * @param file File to write the encrypted token into
         */
        fun writeFileToken(context: Context, file: File) {
            try {
                val preference = PreferencesTrueID(context)

                val jToken = JSONObject()
                jToken.put("package_name", preference.package_name)
                jToken.put("client_id", preference.client_id)
                jToken.put("expires_in", preference.token_expires_second)
                jToken.put("root_access_token", preference.access_token_root)
                jToken.put("root_refresh_token", preference.refresh_token_root)

                // The JSON is encrypted as a whole. Any failure, including missing preference
                // values or cipher errors, is only logged and leaves the file untouched.
                val encrypt = encrypt(context, jToken.toString())
                file.writeText(encrypt)
            } catch (e: Exception) {
                Logcat.e(TAG, "writeFileToken Exception : $e")
            }
        }

        /**
         * On success this returns the decrypted text. If decryption fails, it returns the raw
         * encrypted text already read. If reading fails, it returns "".
         */
        @JvmStatic
        fun readFile(context: Context, file: File): String {
            var fileEncrypt = ""
            try {
                fileEncrypt = file.readText()
                return decrypt(context, fileEncrypt)
            } catch (e: FileNotFoundException) {
                Logcat.e(TAG, "readFile FileNotFoundException : $e")
            } catch (e: IOException) {
                Logcat.e(TAG, "readFile IOException : $e")
            } catch (e: Exception) {
                Logcat.e(TAG, "readFile Exception : $e")
            }
            return fileEncrypt
        }

        /* JSON Files */
        private fun getJsonPath(context: Context, fileName: String?): String {
            // The name is not checked, so a null fileName yields a path ending in "null".
            return context.filesDir.absolutePath + "/" + fileName
        }

        @JvmStatic
        fun isPresentJsonFile(context: Context, fileName: String?): Boolean {
            return File(getJsonPath(context, fileName)).exists()
        }

        @JvmStatic
        fun createJsonFile(context: Context, fileName: String, json: String?) {
            // A null json writes nothing and keeps any existing file. Otherwise the file is
            // overwritten from the start.
            if (json == null) return
            val fos: FileOutputStream
            try {
                fos = FileOutputStream(File(getJsonPath(context, fileName)))
                fos.write(json.toByteArray())
                fos.close()
                Logcat.d(this.TAG, "Created " + fileName + " File Success")
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun deleteJsonFile(context: Context, fileName: String) {
            // This builds the same path as getJsonPath, so the two must stay in step.
            val filePath: String = context.filesDir.absolutePath + "/" + fileName
            File(filePath).delete()
            Logcat.d(TAG, "Deleted $fileName File Success")
        }

        @JvmStatic
        fun readJsonFile(context: Context, fileName: String): String {
            try {
                return File(getJsonPath(context, fileName)).bufferedReader().use {
                    it.readText()
                }
            } catch (e: FileNotFoundException) {
                Logcat.e(TAG, "readJsonFile FileNotFoundException : $e")
            } catch (e: IOException) {
                Logcat.e(TAG, "readJsonFile IOException : $e")
            } catch (e: Exception) {
                Logcat.e(TAG, "readJsonFile Exception : $e")
            }
            // A missing file and an empty file both give "", so callers that need to tell them
            // apart should check isPresentJsonFile first.
            return ""
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readJsonAssets(context: Context, fileName: String): String {
            // Unlike the other readers, this one lets IOException reach the caller instead of
            // returning "".
            return context.assets.open(fileName).bufferedReader().use { it.readText() }
        }

        /**
         * Root path for the current environment.
         * @param context Context
         * @return String path
         */
        private fun pathRoot(context: Context): String {
            val preference = PreferencesTrueID(context)
            // An unknown environment value maps to "", which puts the token file directly in the
            // base directory and makes pathData just "package".
            val type = when (preference.environment) {
                SDKEnvironment.ALPHA.value -> context.getString(R.string.path_alpha)
                SDKEnvironment.STAGING.value -> context.getString(R.string.path_staging)
                SDKEnvironment.PRODUCTION.value -> context.getString(R.string.path_production)
                else -> ""
            }
            return type
        }

        @JvmStatic
        fun pathData(context: Context): String = "${pathRoot(context)}package"
    }
}
