/*
 * Manages player_config.json in App.SPACE_CONFIG_FOLDER, which stores touchEnabled.
 * initPlayerConfig creates the file once, migrating touchEnabled from the legacy touch_config.json
 * when present and otherwise writing false. The legacy file is deleted only once the new file
 * exists. readPlayerConfig runs init when the file is missing and returns a default
 * PlayerConfigData on any read or parse error.
 */
package kr.galrirel.player.util

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.io.File
import kr.galrirel.player.App
import kr.galrirel.player.data.PlayerConfigData

object PlayerConfigUtil {

    private const val FILE_NAME = "player_config.json"
    private const val OLD_FILE_NAME = "touch_config.json"
    private val gson = GsonBuilder().setPrettyPrinting().create()

    private fun configFile(): File = File(App.SPACE_CONFIG_FOLDER, FILE_NAME)
    private fun oldConfigFile(): File = File(App.SPACE_CONFIG_FOLDER, OLD_FILE_NAME)

    private fun deleteOldTouchConfig() {
        val oldFile = oldConfigFile()
        if (!oldFile.exists()) return
        // Deleting only after the new file exists keeps the migrated touch setting from being
        // lost.
        if (!configFile().exists()) return

        if (oldFile.delete()) {
            LogUtil.writeAppLog("[PLAYER_CONFIG] old touch_config.json deleted")
        } else {
            LogUtil.writeAppLog("[PLAYER_CONFIG] old touch_config.json delete failed")
        }
    }

    fun initPlayerConfig() {
        val file = configFile()

        if (file.exists()) {
            deleteOldTouchConfig()
            return
        }

        // Migrate the touch setting from the legacy config file if present
        val oldFile = oldConfigFile()
        if (oldFile.exists()) {
            try {
                val oldJson = oldFile.readText(Charsets.UTF_8)
                val oldObj = JsonParser.parseString(oldJson).asJsonObject
                val touchElement = oldObj.get("touchEnabled")
                // Only a JSON boolean is accepted; a string "true" or a missing key takes the
                // invalid branch.
                if (touchElement != null && touchElement.isJsonPrimitive && touchElement.asJsonPrimitive.isBoolean) {
                    val enabled = touchElement.asBoolean
                    savePlayerConfig(enabled)

                    // savePlayerConfig swallows its errors, so this existence check confirms the
                    // write before the legacy file is removed.
                    if (file.exists()) {
                        deleteOldTouchConfig()
                    }
                    return
                } else {
                    LogUtil.writeAppLog("[PLAYER_CONFIG] old touch_config.json invalid")
                    // No new file is written here, so each later readPlayerConfig repeats the
                    // migration attempt and returns defaults.
                    return
                }
            } catch (e: Exception) {
                LogUtil.writeAppLog("[PLAYER_CONFIG] migration error: ${e.message}")
                return
            }
        }

        savePlayerConfig(false)
    }

    fun readPlayerConfig(): PlayerConfigData {
        val file = configFile()
        if (!file.exists()) {
            initPlayerConfig()
        }

        return try {
            val json = file.readText(Charsets.UTF_8)
            // fromJson yields null for an empty file, which also maps to the default.
            gson.fromJson(json, PlayerConfigData::class.java) ?: PlayerConfigData()
        } catch (e: Exception) {
            LogUtil.writeAppLog("[PLAYER_CONFIG] read error: ${e.message}")
            PlayerConfigData()
        }
    }

    fun savePlayerConfig(enabled: Boolean) {
        try {
            val folder = App.SPACE_CONFIG_FOLDER
            if (!folder.exists()) folder.mkdirs()

            // Only touchEnabled is set, so any other PlayerConfigData fields are written with
            // their defaults.
            val data = PlayerConfigData(touchEnabled = enabled)
            configFile().writeText(gson.toJson(data), Charsets.UTF_8)
            LogUtil.writeAppLog("[PLAYER_CONFIG] saved: touchEnabled=${enabled}")
        } catch (e: Exception) {
            // A failed mkdirs surfaces here as a write exception and is only logged.
            LogUtil.writeAppLog("[PLAYER_CONFIG] save error: ${e.message}")
        }
    }
}
