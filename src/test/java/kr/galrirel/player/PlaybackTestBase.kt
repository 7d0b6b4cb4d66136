/*
 * Extends PlayerTestBase with helpers that write test clips, file.json and channel files into the
 * space folder, and that read back the play log and the lane fragment. clip() both copies the
 * clip's bytes and returns its file.json entry, and those entries are passed to writeFiles.
 * writeFiles and writeChannel must run before host.launch for the player to see them.
 */
package kr.galrirel.player

import java.io.File
import kr.galrirel.player.fragment.ChanFragment

/** A space folder with clips in resource/, file.json and channel files, for the playback jobs. */
abstract class PlaybackTestBase : PlayerTestBase() {

    val resource get() = File(space, "resource")

    /** Copies a clip of src/test/resources/clips into resource/ and gives its file.json entry. */
    fun clip(id: Int, clip: String, name: String = clip.substringBefore('.').replaceFirstChar { it.uppercase() },
             seconds: Double = 3.0, size: Long? = null, extra: String = ""): String {
        // The !! on the resource stream fails the test if the clip is not under /clips.
        resource.mkdirs()
        val bytes = javaClass.getResourceAsStream("/clips/$clip")!!.readBytes()
        File(resource, clip).writeBytes(bytes)
        // file-size defaults to the copied byte count, so the entry matches the file; an explicit
        // size makes them differ. extra is spliced in right after properties, so it must begin
        // with a comma.
        return """{"content-id":$id,"valid-method":"L","url":"http://127.0.0.1:8080/files/$clip","hash":"",
            "file-size":${size ?: bytes.size},"local-filename":"$clip",
            "properties":{"content-name":"$name","media-type":"V","duration-millis":$seconds}$extra}"""
    }

    fun writeFiles(vararg entries: String) {
        File(space, "data").mkdirs()
        File(space, "data/file.json").writeText("""{"type":"file","files":[${entries.joinToString(",")}]}""")
    }

    /** channel_{lane}.json with one show block listing the content ids. */
    fun writeChannel(lane: String, ids: List<Int>, start: String = "00:00", end: String = "24:00", paused: Set<Int> = emptySet()) {
        File(space, "channel").mkdirs()
        // Each list entry gets paused true only if its id is in paused.
        val list = ids.joinToString(",") { """{"content-id":$it,"content-name":"c$it","paused":${it in paused}}""" }
        File(space, "channel/channel_$lane.json").writeText(
            """{"type":"chan","chan":"7","shows":[{"start":"$start","end":"$end","list":[$list]}]}""")
    }

    /**
     * Joins the lines of every log/ file whose name starts with log_play, in listFiles order. If
     * log/ is missing, listFiles gives null and the result is an empty list.
     */
    fun playLog(): List<String> = File(space, "log").listFiles { f -> f.name.startsWith("log_play") }
        ?.flatMap { it.readLines() }.orEmpty()

    /**
     * Looks the lane up by fragment tag on the top MainActivity; the casts throw if another
     * activity is on top.
     */
    fun lane(tag: String = "A_fragment"): ChanFragment =
        (host.top() as MainActivity).supportFragmentManager.findFragmentByTag(tag) as ChanFragment

    /**
     * Null while the lane has no player or no current item.
     */
    fun playingId(): String? = lane().player?.currentMediaItem?.mediaId
}
