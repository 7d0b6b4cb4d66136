/*
 * Immutable player settings holding a single touch flag, off by default.
 */
package kr.galrirel.player.data

data class PlayerConfigData(
    val touchEnabled: Boolean = false
)
