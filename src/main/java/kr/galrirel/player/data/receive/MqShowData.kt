/*
 * Holds a showing window as raw start and end strings together with its entries; the list defaults
 * to empty.
 */
package kr.galrirel.player.data.receive

data class MqShowData(
    val start: String = "",
    val end: String = "",
    val list: List<MqShowContentData> = listOf()
)
