/*
 * Keeps a JSON file of per-lane last-alive timestamps, in milliseconds since the epoch, inside
 * App.SPACE_DATA_FOLDER. createAliveFile seeds an empty AliveData once. readAliveData parses the
 * file back. updateLane and retainLanes each read the whole file, change the lanes map and rewrite
 * it. Every failure is logged and swallowed, so callers see only a default AliveData, a false
 * return or nothing.
 */
package kr.galrirel.player.monitor

import com.google.gson.GsonBuilder
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText
import kr.galrirel.player.App
import kr.galrirel.player.monitor.data.AliveData
import kr.galrirel.player.util.LogUtil

object AliveFileUtil {

    private val fileName = "alive.json"

    private val gson = GsonBuilder()
        .setPrettyPrinting()
        .create()

    private fun aliveFile(): File {
        return File(App.SPACE_DATA_FOLDER, fileName)
    }

    fun createAliveFile() {
        try {
            val file = aliveFile()

            // An existing file is left untouched, so this call never resets recorded lanes.
            if (file.exists()) return

            if (!App.SPACE_DATA_FOLDER.exists()) {
                App.SPACE_DATA_FOLDER.mkdirs()
            }

            val data = AliveData()

            file.writeText(gson.toJson(data), Charsets.UTF_8)

            LogUtil.writeAppLog("[ALIVE] alive.json created")

        } catch (e: Exception) {
            LogUtil.writeAppLog("[ALIVE] alive.json create error: ${e.message}")
        }
    }

    fun readAliveData(): AliveData {

        return try {

            val file = aliveFile()

            if (!file.exists()) {
                return AliveData()
            }

            // Gson returns null for empty content. That case, a missing file and an unparsable
            // file all yield an empty AliveData, so the next updateLane rewrites the file with
            // only its own lane.
            gson.fromJson(file.readText(Charsets.UTF_8), AliveData::class.java)
                ?: AliveData()

        } catch (e: Exception) {

            LogUtil.writeAppLog("[ALIVE] alive.json read error: ${e.message}")

            AliveData()
        }
    }

    /**
     * Holds the object's monitor, which retainLanes shares, so their read-modify-write cycles on
     * the file do not interleave.
     */
    @Synchronized
    fun updateLane(lane: String): Boolean {

        if (lane.isBlank()) return false

        return try {

            val file = aliveFile()

            if (!file.exists()) {
                createAliveFile()
            }

            val currentData = readAliveData()

            val updatedLanes = currentData.lanes.toMutableMap()

            // Overwrites any earlier timestamp for this lane; the other lanes keep theirs.
            updatedLanes[lane] = System.currentTimeMillis()

            val updatedData = AliveData(updatedLanes)

            file.writeText(
                gson.toJson(updatedData),
                Charsets.UTF_8
            )

            true

        } catch (e: Exception) {

            LogUtil.writeAppLog("[ALIVE][$lane] update error: ${e.message}")

            false
        }
    }

    @Synchronized
    fun retainLanes(lanes: Collection<String>) {

        try {

            val file = aliveFile()

            if (!file.exists()) {
                return
            }

            // An empty or all-blank collection gives an empty set, which removes every lane from
            // the file.
            val targetLanes = lanes
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .toSet()

            val currentData = readAliveData()

            val retainedLanes = currentData.lanes.filterKeys { it in targetLanes }

            val updatedData = AliveData(retainedLanes)

            file.writeText(gson.toJson(updatedData), Charsets.UTF_8)

            LogUtil.writeAppLog("[ALIVE] lanes retained targets=$targetLanes lanes=${retainedLanes.keys}")

        } catch (e: Exception) {
            LogUtil.writeAppLog("[ALIVE] lane retain error: ${e.message}")
        }
    }
}
