/*
 * Describes one media entry of a response; op_period and properties default to fresh Op() and
 * Property() instances when not passed.
 */
package kr.galrirel.player.api.response

import kr.galrirel.player.data.receive.Op

data class MediaFile(
    val content_id: Int,
    val valid_method: String,
    val url: String,
    val hash: String,
    val file_size: Long,
    val local_filename: String,
    val tags: String,
    val op_hours: String,
    val op_period: Op = Op(),
    val properties: Property = Property()
)
