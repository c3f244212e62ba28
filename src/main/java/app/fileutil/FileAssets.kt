package app.fileutil

import android.content.res.AssetManager
import android.net.Uri

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

import org.json.JSONObject

fun readBytes(file: File): ByteArray {
    val length = file.length().toInt()
    val bytes = ByteArray(length)
    val buf = BufferedInputStream(FileInputStream(file))
    buf.read(bytes, 0, bytes.size)
    buf.close()
    return bytes
}

fun copyFileToFolder(srcFile: File, rootFolder: String) {
    val f = File(rootFolder)
    if (!f.exists())
        f.mkdirs()

    val target = rootFolder + File.separator + srcFile.name
    // The copy is written under target plus ".ptmp", and renamed to target only after the copy
    // succeeds; a failed copy or rename deletes it.
    val destinationTempFilePath = target + ".ptmp"
    val tempFile = File(destinationTempFilePath)

    // Copy into a temporary file first, then move it to the target name
    val result = FileCopyAction(srcFile).invoke(tempFile)
    if (result && tempFile.renameTo(File(target))) {
        Uri.fromFile(tempFile)
    } else {
        tempFile.delete()
    }
}

fun listAssets(assetManager: AssetManager): List<String> {
    // Both a null and an empty listing give an empty list.
    return assetManager.list("")?.run { if (this.isEmpty()) emptyList() else this.toList() }
        ?: emptyList()
}

fun readAssetJson(assetManager: AssetManager, filePath: String): JSONObject {
    var jsonFile = ""
    // Line breaks are rebuilt as '\n', so the text passed to JSONObject ends with a newline.
    assetManager.open(filePath).bufferedReader().forEachLine { line ->
        jsonFile += line
        jsonFile += '\n'
    }

    return JSONObject(jsonFile)
}
