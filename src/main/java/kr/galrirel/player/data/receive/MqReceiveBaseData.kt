/*
 * Holds the common message envelope. There are no SerializedName mappings, so JSON keys must match
 * the property names exactly.
 */
package kr.galrirel.player.data.receive

data class MqReceiveBaseData(
    val type: String = "",
    val time: String = "",
    val timestamp: Long = 0L,
    val code: Int = 0,
    val message: String? = null,
    val localMessage: String? = null
)
