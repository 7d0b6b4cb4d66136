/*
 * Resolves content IDs to files under App.SPACE_RESOURCE_FOLDER through App.mediaFileMap, and the
 * URI helper builds on that File lookup.
 */
@file:JvmName("FileResponseKt")

package kr.galrirel.player.api.response

import android.net.Uri

import java.io.File

import kr.galrirel.player.App

/**
 * Returns null when the ID is not in the map or its entry has no local filename.
 */
fun getLocalFileByContentId(contentId: Int): File? {
    App.mediaFileMap[contentId]?.localFilename?.let {
        return File(App.SPACE_RESOURCE_FOLDER, it)
    }
    return null
}

fun getLocalUriByContentId(contentId: Int): Uri? {
    getLocalFileByContentId(contentId)?.let {
        return Uri.fromFile(it)
    }
    return null
}

/**
 * Uses the file's own local_filename without the map, so it never returns null.
 */
fun MediaFile.getLocalFile(): File {
    return File(App.SPACE_RESOURCE_FOLDER, local_filename)
}
