/*
 * Holds device ID, API key and package name; `package` needs backticks because it is a Kotlin
 * keyword.
 */
package kr.galrirel.player.data

data class ConfigData(
    val deviceID: String = "",
    val apiKey: String = "",
    val `package`: String = "",
    val siteShortName: String? = null
)
