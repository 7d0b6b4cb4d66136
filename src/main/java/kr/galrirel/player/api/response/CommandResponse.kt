/*
 * Command reply whose code and messages are non-null, defaulting to zero and empty text.
 */
package kr.galrirel.player.api.response

data class CommandResponse (
    val code: Int = 0,
    val local_message: String = "",
    val message: String = "",
    val device: Device = Device(),
) {
    /**
     * Device carries the command and event strings; only command can be reassigned.
     */
    data class Device(
        var command: String = "",
        val event: String = ""
    )
}
