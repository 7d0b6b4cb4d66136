/*
 * Holds the file names that succeeded and failed in one run.
 */
package kr.galrirel.player.util

data class DownloadResult(
    val successFiles: List<String>,
    val failedFiles: List<String>
)
