/*
 * Tests the rules behind the lane queue directly, without launching the player: ChanFragment's
 * time-range check and resume index, FilterUtil's diagnose on MediaFile, and AgentUtil's layout
 * parsing. diagnose runs against a fixed clock in the Asia/Seoul zone, so the weekday and hour are
 * the same on every run.
 */
package kr.galrirel.player

import java.io.File
import java.time.Clock
import java.time.ZoneId
import java.time.ZonedDateTime
import kr.galrirel.player.data.receive.MediaFile
import kr.galrirel.player.data.receive.Op
import kr.galrirel.player.fragment.ChanFragment
import kr.galrirel.player.util.AgentUtil
import kr.galrirel.player.util.FilterUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the lane queue rests on: show-block ranges, the resume index, the file filters, the layout formats. */
class RulesTest : PlayerTestBase() {

    private val seoul = ZoneId.of("Asia/Seoul")

    // Wednesday 2026-12-16 13:30 in Seoul
    private val wednesday = Clock.fixed(ZonedDateTime.of(2026, 12, 16, 13, 30, 0, 0, seoul).toInstant(), seoul)

    /**
     * Calls FilterUtil's diagnose extension with the given device tags and the fixed clock.
     */
    private fun diagnose(file: MediaFile, tags: String = "") = with(FilterUtil) { file.diagnose(tags, wednesday) }

    @Test
    fun showBlockRangeIsHalfOpenAndWrapsPastMidnight() {
        val f = ChanFragment()
        // The range includes its start and excludes its end: 09:00 is inside 09:00-18:00, and
        // 18:00 is not.
        assertTrue(f.isInRangeNow("09:00", "18:00", "09:00"))
        assertFalse(f.isInRangeNow("09:00", "18:00", "18:00"))
        // A start later than the end wraps past midnight, so 01:59 falls in 22:00-02:00 and noon
        // does not.
        assertTrue(f.isInRangeNow("22:00", "02:00", "01:59"))
        assertFalse(f.isInRangeNow("22:00", "02:00", "12:00"))
        // An end of "24:00" runs to the end of the day, so 23:59 is inside.
        assertTrue(f.isInRangeNow("00:00", "24:00", "23:59"))
    }

    @Test
    fun resumeIndexKeepsTheSameContentOrTheNextSurvivor() {
        val f = ChanFragment()
        // The old list [5,7,9] at index 1 was playing 7, and 7 sits at index 2 of [1,5,7].
        assertEquals(2, f.computeResumeIndex(listOf(5, 7, 9), listOf(1, 5, 7), 1))
        // 7 is gone: the next old id that survived is 9
        assertEquals(0, f.computeResumeIndex(listOf(5, 7, 9), listOf(9, 5), 1))
        // When no old id survives, the index is 0.
        assertEquals(0, f.computeResumeIndex(listOf(5, 7, 9), listOf(1, 2), 1))
        // An empty old list with index -1 also gives 0.
        assertEquals(0, f.computeResumeIndex(emptyList(), listOf(1, 2), -1))
    }

    @Test
    fun tagsMatchAnyDeviceTagAndUntaggedContentPlaysEverywhere() {
        // Tags split on "|": lobby|hall and hall|gate share hall. Empty tags pass with empty
        // device tags.
        assertTrue(diagnose(MediaFile(tags = "lobby|hall"), "hall|gate").tagOk)
        assertFalse(diagnose(MediaFile(tags = "lobby"), "hall").tagOk)
        assertTrue(diagnose(MediaFile(tags = ""), "").tagOk)
    }

    @Test
    fun opPeriodBoundsAreInclusiveAndOpenWhenMissing() {
        // A period whose start and end are both the clock's day passes. A start on the next day
        // fails, and an end on the previous day fails. Op() with no bounds passes.
        assertTrue(diagnose(MediaFile(opPeriod = Op("20261216", "20261216"))).periodOk)
        assertFalse(diagnose(MediaFile(opPeriod = Op("20261217", null))).periodOk)
        assertFalse(diagnose(MediaFile(opPeriod = Op(null, "20261215"))).periodOk)
        assertTrue(diagnose(MediaFile(opPeriod = Op())).periodOk)
        // a bound not written as yyyyMMdd counts as missing
        assertTrue(diagnose(MediaFile(opPeriod = Op("2026-12-01", "20261231"))).periodOk)
    }

    @Test
    fun opHoursUseTheSlotOfNowInADayOrWeekMask() {
        // A 24-character mask has one digit per hour. The 1 at index 13 covers 13:00-14:00, which
        // holds the clock's 13:30.
        val day = "0".repeat(13) + "1" + "0".repeat(10)           // only 13:00-14:00
        assertTrue(diagnose(MediaFile(opHours = day)).hoursOk)
        assertFalse(diagnose(MediaFile(opHours = "1".repeat(13) + "0" + "1".repeat(10))).hoursOk)
        // A 168-character mask has seven 24-hour blocks. The day mask starts at 48, the third
        // block, which must be the clock's weekday; the same mask in the first block fails.
        val week = "0".repeat(48) + day + "0".repeat(96)         // Wednesday is the third block
        assertTrue(diagnose(MediaFile(opHours = week)).hoursOk)
        assertFalse(diagnose(MediaFile(opHours = day + "0".repeat(144))).hoursOk)
        assertTrue(diagnose(MediaFile(opHours = "")).hoursOk)
    }

    @Test
    fun layoutConfigReadsBothFormats() {
        App.context()
        config.mkdirs()
        val layoutFile = File(config, "layout_config.json")
        layoutFile.writeText(CHAN_AND_LIFE)
        // setLayoutData returns the number of lanes read. Lane B's top of 640 comes from
        // CHAN_AND_LIFE.
        assertEquals(2, AgentUtil.setLayoutData())
        assertEquals(listOf("A" to "chan", "B" to "life"), App.layoutList.map { it.lane to it.type })
        assertEquals(640, App.layoutList[1].top)

        // The array format has no lane names. positionX, positionY, sizeW and sizeH map to left,
        // top, width and height; lanes are named A, B in array order, and the first gets type
        // chan.
        layoutFile.writeText("""[{"positionX":10,"positionY":20,"sizeW":300,"sizeH":200},{"positionX":0,"positionY":0,"sizeW":5,"sizeH":5}]""")
        assertEquals(2, AgentUtil.setLayoutData())
        val first = App.layoutList[0]
        assertEquals(listOf("A", "B"), App.layoutList.map { it.lane })
        assertEquals(listOf(10, 20, 300, 200, "chan"), listOf(first.left, first.top, first.width, first.height, first.type))
    }
}
