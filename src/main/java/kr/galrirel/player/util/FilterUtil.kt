/*
 * Decides whether a MediaFile may play at a given moment by checking three filters in turn: its
 * pipe-separated tags against the device's tags, its optional yyyyMMdd start/end period against
 * today, and its opHours slot mask against the current time. isPlayableNow stops at the first
 * failing filter, while diagnose evaluates all three and returns them together. The mask is either
 * seven equal weekday blocks starting Monday or one block spanning the day, and isDayActiveToday
 * and formatOpHours read it the same way. Times come from the supplied Clock, defaulting to
 * Asia/Seoul.
 */
package kr.galrirel.player.util

import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale

import kr.galrirel.player.data.receive.MediaFile

object FilterUtil {

    // 디버그 구조
    data class Decision(val tagOk: Boolean, val periodOk: Boolean, val hoursOk: Boolean) {
        val ok: Boolean get() = tagOk && periodOk && hoursOk
    }

    private val DATE_FMT = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.getDefault())

    /**
     * Splits on '|', trims and drops blanks, so "a| b||" yields {a, b}; duplicates collapse.
     */
    private fun toTagSet(s: String): Set<String> =
        s.split("|").map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    private fun toLocalDateOrNull(s: String): LocalDate? {
        val t = s.trim()
        // A value not in yyyyMMdd form counts as absent, like a blank one.
        return if (t.isNotEmpty()) runCatching { LocalDate.parse(t, DATE_FMT) }.getOrNull() else null
    }

    private fun isTagMatched(deviceTags: Set<String>, contentTags: String): Boolean {
        val ctags = toTagSet(contentTags)
        if (ctags.isEmpty()) return true // 태그 없으면 통과
        // Tagged content passes only when it shares at least one tag with the device, so an empty
        // device tag set rejects it.
        return deviceTags.intersect(ctags).isNotEmpty()
    }

    private fun isWithinOpPeriod(start: String?, end: String?, today: LocalDate): Boolean {
        val s = start?.let { toLocalDateOrNull(it) }
        val e = end?.let { toLocalDateOrNull(it) }
        // Both bounds are inclusive, and a missing or unparsable bound leaves that side open.
        return when {
            s == null && e == null -> true
            s != null && e == null -> !today.isBefore(s)
            s == null && e != null -> !today.isAfter(e)
            else -> !today.isBefore(s!!) && !today.isAfter(e!!)
        }
    }

    /**
     * opHours 문자열을 현재 시각에 적용.
     * - 일주일 모드(길이 % 7 == 0): 요일 블록(길이/7)에서 오늘 요일만 사용
     * - 그 외: 문자열 전체를 하루 띠로 보고 현재 분을 길이에 비례한 인덱스로 확인
     * - 비어있으면 24시간 허용(true)
     */
    private fun isTimeActiveNow(maskRaw: String, now: ZonedDateTime): Boolean {
        val mask = maskRaw.trim()
        if (mask.isEmpty()) return true

        val n = mask.length
        // A length that is a multiple of seven is read as a weekly mask, so a 168-character mask
        // gives 24 slots per day; any other length is one daily mask.
        return if (n % 7 == 0 && n >= 7) {
            val slotsPerDay = n / 7
            val dayIndex = now.dayOfWeek.value - 1 // 월=0 ... 일=6
            val dayMask = mask.substring(dayIndex * slotsPerDay, (dayIndex + 1) * slotsPerDay)
            val minutes = now.hour * 60 + now.minute
            // Scales the minute of the day to a slot, computed in Long: with 24 slots at 13:30,
            // 810*24/1440 = 13; the clamp keeps the index inside the day block.
            val slot = ((minutes.toLong() * slotsPerDay) / 1440L).toInt().coerceIn(0, slotsPerDay - 1)
            dayMask[slot] == '1'
        } else {
            val minutes = now.hour * 60 + now.minute
            // Same proportional mapping over the whole string, e.g. a 48-character mask at 13:30
            // gives slot 27, one slot per half hour.
            val slot = ((minutes.toLong() * n) / 1440L).toInt()
            mask[slot.coerceIn(0, n - 1)] == '1'
        }
    }

    /**
     * 오늘(일주일 모드면 오늘 요일 블록, 아니면 전체)에 '1' 구간이 하나라도 있는지.
     * 비어있으면 true
     */
    fun isDayActiveToday(
        maskRaw: String,
        clock: Clock = Clock.system(ZoneId.of("Asia/Seoul"))
    ): Boolean {
        val mask = maskRaw.trim()
        if (mask.isEmpty()) return true

        val n = mask.length
        // Unlike isTimeActiveNow, this only asks whether any slot of the day is '1', ignoring the
        // current time.
        if (n % 7 == 0 && n >= 7) {
            val now = ZonedDateTime.now(clock)
            val slotsPerDay = n / 7
            val dayIndex = now.dayOfWeek.value - 1 // 월=0 ... 일=6
            val dayMask = mask.substring(dayIndex * slotsPerDay, (dayIndex + 1) * slotsPerDay)
            return dayMask.any { it == '1' }
        }
        return mask.any { it == '1' }
    }

    fun MediaFile.isPlayableNow(
        deviceTagsString: String,
        clock: Clock = Clock.system(ZoneId.of("Asia/Seoul"))
    ): Boolean {
        val now = ZonedDateTime.now(clock)
        val today = now.toLocalDate()

        // 1) 태그
        val deviceTags = toTagSet(deviceTagsString)
        // Absent tags count as empty and pass, and absent opHours likewise allows every hour.
        if (!isTagMatched(deviceTags, tags.orEmpty())) return false

        // 2) 기간
        if (!isWithinOpPeriod(opPeriod?.start, opPeriod?.end, today)) return false

        // 3) 시간
        if (!isTimeActiveNow(opHours.orEmpty(), now)) return false

        return true
    }

    fun MediaFile.diagnose(
        deviceTagsString: String,
        clock: Clock = Clock.system(ZoneId.of("Asia/Seoul"))
    ): Decision {
        val now = ZonedDateTime.now(clock)
        val today = now.toLocalDate()
        val deviceTags = toTagSet(deviceTagsString)
        val tagOk = isTagMatched(deviceTags, tags.orEmpty())
        val periodOk = isWithinOpPeriod(opPeriod?.start, opPeriod?.end, today)
        val hoursOk = isTimeActiveNow(opHours.orEmpty(), now)
        return Decision(tagOk, periodOk, hoursOk)
    }
    /**
     * opHours(일주일 or 하루) -> 오늘 기준 사람에게 보여줄 문자열
     * - 7등분 모드면 오늘 요일만 사용
     * - 00:00 ~ 24:00 한 줄
     * - 활성 구간이 여러 개면 '구간 1, 구간 2' 처럼 콤마로
     * - 아무 구간도 없으면 '—'
     */
    fun formatOpHours(maskRaw: String?): String {
        val mask = maskRaw?.trim().orEmpty()
        if (mask.isEmpty()) return "Always"

        val n = mask.length
        if (n == 0) return "Always"

        // 1) 오늘 블록만 뽑기
        val dayMask = if (n % 7 == 0 && n >= 7) {
            val slotsPerDay = n / 7
            // The weekday comes from the device's default Calendar rather than a Clock, so this
            // block follows the system time zone.
            val todayDow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) // 일=1..토=7
            // Converts Sunday=1..Saturday=7 to Monday-first indexes: Sunday gives (1+5)%7 = 6,
            // Monday (2+5)%7 = 0.
            val dayIndex = (todayDow + 5) % 7 // 월=0..일=6
            mask.substring(dayIndex * slotsPerDay, (dayIndex + 1) * slotsPerDay)
        } else {
            mask
        }

        val m = dayMask.length
        // Start minute of a slot; with 24 slots, slot 9 maps to 540, shown as 09:00.
        fun toMinute(slotIndex: Int): Int = ((slotIndex * 1440L) / m).toInt()
        fun fmt(min: Int): String = String.format(Locale.getDefault(), "%02d:%02d", min / 60, min % 60)

        // 항상/없음 처리
        if (dayMask.all { it == '1' }) return "00:00 - 24:00"
        if (dayMask.all { it == '0' }) return "—" // em dash 한 글자

        // 2) 연속된 '1' 구간 찾기
        val ranges = mutableListOf<Pair<Int, Int>>() // slot index 구간 [start, end)
        var i = 0
        var inRun = false
        var start = 0
        // Collects runs of '1'; a run over slots 9..17 is stored as (9, 18) and printed as "09:00
        // - 18:00".
        while (i < m) {
            val bit = dayMask[i] == '1'
            if (!inRun && bit) { inRun = true; start = i }
            else if (inRun && !bit) { ranges += start to i; inRun = false }
            i++
        }
        // Closes a run that reaches the last slot; its end maps to 1440 and prints as "24:00".
        if (inRun) ranges += start to m

        // 3) 슬롯 → “HH:MM” 포맷으로 변환
        return ranges.joinToString { (s, e) ->
            val sMin = toMinute(s)
            val eMin = minOf(toMinute(e), 24 * 60)
            val endStr = if (eMin >= 24 * 60) "24:00" else fmt(eMin)
            "${fmt(sMin)} - $endStr"
        }
    }
    
}
