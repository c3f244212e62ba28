/*
 * Checks an SDK license and reports the result to an AuthenticationListener. authenticate first
 * tries a license bundled as an asset, then the hex-encoded license stored for the key, and
 * downloads a fresh one when neither can be used. Every path decrypts through decodeLicense and
 * compares the license's until date with the current time, and validateLicense saves a license
 * only when it has not expired. currentLicense keeps the stored license so that an expired
 * download or a failed one can still report it as valid. authenticate must run first, because it
 * sets the lateinit developerKey and authenticationListener that the other methods read.
 */
package ai.jalbevan.passiosdk.core.authentication

import android.content.Context
import app.auth.LicenseCallback
import app.auth.LicenseConfig
import app.fileutil.Logger
import app.network.HttpDownloadTask
import app.network.NetworkExecutor
import app.storage.LicenseStore
import crypto.AesCipher
import crypto.hexToBytes
import crypto.toHexString
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.crypto.BadPaddingException
import org.json.JSONArray
import org.json.JSONException

class AuthenticationService(private val context: Context) {

    val networkEnabled = true

    private val licenseStorage = LicenseStore(context)

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    lateinit var authenticationListener: AuthenticationListener

    lateinit var developerKey: String

    var currentLicense : LicenseConfig? = null

    /**
     * Built once with this service and passed to every download that fetchLicense starts.
     */
    private val fetchCallback = LicenseCallback(this)

    fun authenticate(key: String, metadata: String, authenticationListener: AuthenticationListener) {
        this.developerKey = key
        this.authenticationListener = authenticationListener
        // Set only after validateLicense has already reported the asset's result to the listener,
        // so no stored or downloaded license is checked after that.
        var licenseFound = false
        try {
            // A missing asset throws IOException, and authenticate moves on to the stored license.
            val stream = context.assets.open("JalbevanSDK.passiosecure")
            val bytes = ByteArray(stream.available())
            stream.read(bytes)
            stream.close()
            validateLicense(bytes)
            licenseFound = true
        } catch (e: IOException) {
            Logger.warn(TAG, "No local license found")
        }

        if (licenseFound) {
            return
        }
        val url = "https://storage.example/sdk/license-keys-2/${key}.license"
        // The pair holds the hex license first and its save time in epoch milliseconds second;
        // null means nothing is stored for this key.
        val licenseInfo = licenseStorage.loadLicense(key)

        if (licenseInfo == null) {
            fetchLicense(url, metadata)
            return
        }

        // Stored license is hex encoded
        val licenseBytes = licenseInfo.first.hexToBytes()

        //decode the license
        currentLicense = decodeLicense(licenseBytes)
        if(currentLicense == null){
            Logger.error(TAG, "JalbevanConfigurations Decoding error")
            // The entry that failed to decode is dropped before a new download is requested.
            licenseStorage.clearLicense()
            fetchLicense(url, metadata)
            return
        }

        // until is parsed as yyyy-MM-dd at midnight in the default time zone, so the license
        // counts as expired once its until day has begun.
        val licenseDate = dateFormat.parse(currentLicense!!.until).time
        Logger.info(TAG, "License expiration date: ${dateFormat.format(Date(licenseDate))}")

        // Check expiration date
        val expired = licenseDate < System.currentTimeMillis()
        if (expired) {
            Logger.error(TAG, "License expired, please renew it")
            fetchLicense(url, metadata)
            return
        }

        val lastSuccessfulJobSavedOnStore = licenseInfo.second
        Logger.info(TAG, "License saved date: ${dateFormat.format(Date(lastSuccessfulJobSavedOnStore))}")

        val difference = System.currentTimeMillis() - lastSuccessfulJobSavedOnStore
        // True when fewer than daysToCheckLicense days have passed since the save. With 7 days and
        // a save 3 days ago, 3 < 7, so the stored license is reported without a download. At 7
        // days or more, a new license is fetched.
        val isOlderThanConfiguredDays = difference < TimeUnit.DAYS.toMillis(currentLicense!!.daysToCheckLicense.toLong())
        if (isOlderThanConfiguredDays) {
            Logger.info(TAG, "License is valid!")
            authenticationListener.onLicenseValid(currentLicense!!)
        } else {
            fetchLicense(url, metadata)
        }
    }

    /**
     * BadPaddingException and JSONException mean a wrong key;
     * in both cases null is returned.
     * */
    private fun decodeLicense(licenseBytes: ByteArray): LicenseConfig? {
        // Only entries 0 and 1 of the native result are read, as AES key and IV, and toByteArray
        // encodes them as UTF-8.
        val licenseKeys = nativeGetJalbevanKeys(developerKey)

        val key = licenseKeys[0]
        val iv = licenseKeys[1]
        var licenseConfiguration: LicenseConfig? = null
        try {
            val license = AesCipher.instance.decrypt(licenseBytes, key.toByteArray(), iv.toByteArray())
            // The plaintext is a JSON array whose first element is the serialized license handed
            // to LicenseConfig.
            val jsonObject = JSONArray(String(license))
            licenseConfiguration = LicenseConfig(jsonObject[0].toString())
        } catch (e: JSONException) {
        } catch (e: BadPaddingException) {
        }
        return licenseConfiguration
    }

    fun validateLicense(bytes: ByteArray) {
        val decodedLicense = decodeLicense(bytes)
        if (decodedLicense == null) {
            authenticationListener.onLicenseError(AuthenticationError.DECODING_ERROR, "License Decoding error")
            return
        }

        Logger.info(TAG,"Key Expiration Date = ${decodedLicense.until}")

        val expired = dateFormat.parse(decodedLicense.until).time < System.currentTimeMillis()
        if (expired) {
            Logger.error(TAG, "License expired, please renew it")
            val errorMsg = "Your Key has expired on: ${decodedLicense.until}"
            // currentLicense is assigned only in authenticate from the stored license, so a stored
            // license that decoded earlier is reported in place of the expired one.
            if(currentLicense != null) {
                Logger.info(TAG, "Proceeding with the old license")
                authenticationListener.onLicenseValid(currentLicense!!)
            }else {
                authenticationListener.onLicenseError(AuthenticationError.KEY_EXPIRED, errorMsg)
            }
        } else {
            // The license is stored hex encoded, the form that authenticate reads back with
            // hexToBytes.
            licenseStorage.saveLicense(developerKey, bytes.toHexString())
            Logger.info(TAG, "License is valid")
            authenticationListener.onLicenseValid(decodedLicense)
        }
    }

    fun fetchLicense(url: String, metadata: String) {
        if (!networkEnabled) {
            authenticationListener.onLicenseError(AuthenticationError.NETWORK_ERROR, "Could not fetch license, networking not allowed.")
            return
        }
        Logger.info(TAG,"Fetch license")
        // The download result goes to fetchCallback instead of returning here.
        NetworkExecutor.instance.execute(HttpDownloadTask(url, metadata), fetchCallback)
    }

    enum class AuthenticationError {
        DECODING_ERROR,
        NETWORK_ERROR,
        KEY_EXPIRED
    }

    /**
     * Native lookup of the key material for the given developer key.
     */
    private external fun nativeGetJalbevanKeys(developerKey: String): Array<String>

    companion object {
        private val TAG = AuthenticationService::class.java.simpleName

        // Runs a downloaded payload through the same decode, expiry and save steps as the bundled
        // asset.
        @JvmStatic
        fun forwardLicense(authenticationService: AuthenticationService, result: ByteArray) {
            authenticationService.validateLicense(result)
        }

        // Any error message is reported as NETWORK_ERROR, unless a stored license decoded earlier,
        // which is then reported valid.
        @JvmStatic
        fun notifyListener(authenticationService: AuthenticationService, error: String) {
            val authenticationError = AuthenticationError.NETWORK_ERROR
            if(authenticationService.currentLicense != null) {
                Logger.info(TAG, "Proceeding with the old license")
                authenticationService.authenticationListener.onLicenseValid(authenticationService.currentLicense!!)
            } else {
                authenticationService.authenticationListener.onLicenseError(authenticationError, error)
            }
        }
    }

    /**
     * Interface definition for a callback used
     * to notify of the license validity.
     */
    interface AuthenticationListener {
        /**
         * Called when the license is valid
         */
        fun onLicenseValid(licenseConfig: LicenseConfig)

        /**
         * Called when the license is not valid or in case of an exception
         */
        fun onLicenseError(error: AuthenticationError, errorMessage: String)
    }
}
