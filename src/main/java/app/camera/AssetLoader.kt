/*
 * Runs initBlock and turns a FileNotFoundException into a logged error naming the asset and a null
 * result.
 */
package app.camera

import android.util.Log
import java.io.FileNotFoundException

interface AssetLoader {

    fun <T> loadAsset(
        name: String,
        initBlock: () -> T
    ): T? {
        return try {
            initBlock()
        } catch (e: FileNotFoundException) {
            val TAG = javaClass.simpleName
            Log.e(TAG, "Asset ${name} not found!")
            null
        }
    }
}
