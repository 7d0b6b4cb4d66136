/*
 * Maps content ids to downloaded files under App.SPACE_RESOURCE_FOLDER using App.mediaFileMap,
 * then to file URIs.
 */
@file:JvmName("MqFileDataKt")

package kr.galrirel.player.data.receive

import android.net.Uri

import java.io.File

import kr.galrirel.player.App

/**
 * Returns null when the id is absent from the map or its entry has no local filename.
 */
fun getLocalFileByContentId(contentId: Int): File? {
    return App.mediaFileMap[contentId]?.localFilename?.let {
        File(App.SPACE_RESOURCE_FOLDER, it)
    }
}


fun getLocalUriByContentId(contentId: Int): Uri? {
    return getLocalFileByContentId(contentId)?.let {
        Uri.fromFile(it)
    }
}


val MediaFile.localFile: File
    get() = File(App.SPACE_RESOURCE_FOLDER, localFilename)
