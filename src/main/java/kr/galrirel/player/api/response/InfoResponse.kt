/*
 * Device info reply; layouts stays null, not empty, when it is not set.
 */
package kr.galrirel.player.api.response

import kr.galrirel.player.data.LayoutData

data class InfoResponse (
    var code: Int? = null,
    var message: String? = null,
    var local_message: String? = null,
    var device: Device = Device(),
    var layouts: List<LayoutData>? = null
) {
    /**
     * device_id and tags both default to empty strings.
     */
    data class Device(
        var device_id: String = "",
        var tags: String = "",
    )
}
