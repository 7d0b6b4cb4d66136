/*
 * Serializable layout record of a lane's position, size, type, resize mode and value; defaults
 * give 1080x1920 at the origin.
 */
package kr.galrirel.player.data

import java.io.Serializable

data class LayoutData(
    var lane : String = "",
    var top : Int = 0,
    var left : Int = 0,
    var width : Int = 1080,
    var height : Int = 1920,
    var type : String = "",
    var resize : String = "",
    var value: String? = null,
) : Serializable
