/*
 * Groups a signage string and a chan string with a list of MqShowData, which is empty by default.
 */
package kr.galrirel.player.data.receive

data class MqWelcomeData(
    val signage: String = "",
    val chan: String = "",
    val shows: List<MqShowData> = emptyList(),
)
