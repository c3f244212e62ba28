/*
 * Defines callbacks for download progress, download errors and status changes.
 * onCompletedDownloadingFile also reports how many files are still left.
 */
package ai.jalbevan.passiosdk.platform

import ai.jalbevan.passiosdk.core.config.JalbevanStatus

import android.net.Uri

/**
 * Listener for status and download updates
 */
interface JalbevanStatusListener {
    fun onCompletedDownloadingAllFiles(fileUris: List<Uri>)
    fun onCompletedDownloadingFile(fileUri: Uri, filesLeft: Int)
    fun onDownloadError(message: String)
    fun onJalbevanStatusChanged(status: JalbevanStatus)
}
