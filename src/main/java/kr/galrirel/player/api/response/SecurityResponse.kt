/*
 * Holds a numeric code, two message strings and a nullable Device carrying an id and an api key.
 */
package kr.galrirel.player.api.response

data class SecurityResponse(
    val code: Int = 0,
    val message: String = "",
    val local_message: String = "",
    val device: Device? = null
) {
    data class Device(
        val device_id: String = "",
        val api_key: String = ""
    )
}
