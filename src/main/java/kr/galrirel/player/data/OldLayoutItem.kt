/*
 * Converts older layout entries, whose fields may all be null, into LayoutData for a given lane.
 */
package kr.galrirel.player.data

data class OldLayoutItem(
    var colorCode : String? = null, // 배경색
    var mediaStyle : String? = null,
    var positionX : Int? = null,
    var positionY : Int? = null,
    var sizeH : Int? = null,
    var sizeW : Int? = null,
    var viewType : String? = null,
) {
    /**
     * Missing positions or sizes become 0 rather than LayoutData's 1080x1920 defaults; colorCode,
     * mediaStyle and viewType are dropped, type is always "chan" and resize keeps its default.
     */
    fun toLayoutData(lane: String): LayoutData {
        return LayoutData(
            lane = lane,
            top = positionY ?: 0,
            left = positionX ?: 0,
            width = sizeW ?: 0,
            height = sizeH ?: 0,
            type = "chan",
            value = ""
        )
    }
}
