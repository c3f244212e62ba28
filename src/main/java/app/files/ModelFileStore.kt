/*
 * Locates ensemble metadata JSON among app assets, given URIs or a per-ensemble cache folder, and
 * replaces that folder's contents with copies of given files. Each lookup returns the first file
 * whose name matches and null when none does; copyFiles and loadFromCache share the folder built
 * by getModelDirPath.
 */
package app.files

import android.content.Context
import android.net.Uri
import app.fileutil.copyFileToFolder
import app.fileutil.listAssets
import app.fileutil.readAssetJson
import app.fileutil.readBytes
import app.json.EnsembleMetadata
import java.io.File

class ModelFileStore(val ensembleName: String) {

    companion object {
        @JvmStatic
        fun loadFromAssets(context: Context): EnsembleMetadata? {
            val fileNames = listAssets(context.assets)
            for (fileName in fileNames) {
                // Substring match anywhere in the asset name; the first match wins even if others
                // follow.
                if (fileName.contains("passiometadata")) {
                    val json = readAssetJson(context.assets, fileName)
                    return EnsembleMetadata(json.toString())
                }
            }
            return null
        }

        @JvmStatic
        fun loadFromUris(uris: List<Uri>): EnsembleMetadata? {
            for (uri in uris) {
                // uri.path!! throws for a URI that has no path.
                val file = File(uri.path!!)
                if (file.name.contains("passiometadata")) {
                    return EnsembleMetadata(file.readBytes().toString(Charsets.UTF_8))
                }
            }
            return null
        }

    }

    /**
     * For example, ensembleName "sdk" gives <cacheDir>/jalbevan/sdk/model.
     */
    fun getModelDirPath(context: Context): String {
        return context.cacheDir.absolutePath + File.separator +
                "jalbevan" + File.separator + ensembleName + File.separator +
                "model"
    }

    fun loadFromCache(context: Context): EnsembleMetadata? {
        val modelDir = File(getModelDirPath(context))
        // Returns null only when the folder is missing; a plain file at that path makes listFiles
        // return null, which the let below also maps to null.
        if (!modelDir.exists() && !modelDir.isDirectory) {
            return null
        }
        val files = modelDir.listFiles()
        return files?.let {
            // the metadata file has "passiometadata" as the second "_"-separated part of its name
            for (file in files) {
                // For example "a_passiometadata_b.json" splits to [a, passiometadata, b.json] and
                // matches; a name without "_" gives null at index 1 and is skipped.
                if (file.isFile && file.name.split("_").getOrNull(1) == "passiometadata") {
                    return EnsembleMetadata(file.readBytes().toString(Charsets.UTF_8))
                }
            }
            return null
        }
    }

    fun copyFiles(context: Context, files: List<Uri>) {
        // delete old files
        val oldFiles = File(getModelDirPath(context)).listFiles()
        oldFiles?.apply {
            for (oldFile in oldFiles) {
                // Only direct children are deleted; File.delete fails on non-empty subfolders,
                // which stay in place.
                oldFile.delete()
            }
        }
        // copy new files
        for (sourceFile in files) {
            copyFileToFolder(File(sourceFile.path!!), getModelDirPath(context))
        }
    }

    object Factory {
        fun create(ensembleName: String?) =
            ModelFileStore(ensembleName ?: "sdk")
    }
}
