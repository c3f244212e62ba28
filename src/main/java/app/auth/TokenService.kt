package app.auth

import android.content.Context
import app.storage.TokenStore
import org.json.JSONObject

/**
 * The bearer token for reports. A stored token is used until it expires; then LicenseTokenFetcher
 * fetches a new one, which is stored with its expiry.
 */
class TokenService private constructor(context: Context) {

    private val tokenStore = TokenStore(context)

    /**
     * Blocks on the network when no valid token is stored, so it is called from a network task.
     */
    fun getToken(): String? {
        val stored = tokenStore.getToken()
        if (stored != null && tokenStore.getTokenExpiration() > System.currentTimeMillis()) {
            return stored
        }
        val reply = JSONObject(LicenseTokenFetcher(TOKEN_URL).execute() ?: return null)
        val token = reply.getString("access_token")
        tokenStore.saveToken(token, System.currentTimeMillis() + reply.getLong("expires_in") * 1000)
        return token
    }

    object TokenServiceHolder {
        var instance: TokenService? = null
            private set

        fun init(context: Context) {
            if (instance == null) instance = TokenService(context.applicationContext ?: context)
        }
    }

    companion object {
        const val TOKEN_URL = "https://auth.example/oauth/token"
    }
}
