/*
 * Holds a config reply: a status code, messages, a device record and a list of LayoutData. Every
 * field is nullable and defaults to null, so an empty instance can be built.
 */
package kr.galrirel.player.api.response

import kr.galrirel.player.data.LayoutData

data class ConfigResponse(
    var code: Int? = null,
    var message: String? = null,
    var local_message: String? = null,
    var device: Device? = null,
    var layouts: List<LayoutData>? = null
) {
    /**
     * Device record with its IDs, API key, type, url and title, all optional.
     */
    data class Device(
        var device_id: String? = null,
        var site_id: String? = null,
        var api_key: String? = null,
        var type: String? = null,
        var url: String? = null,
        var title: String? = null
    )
}
