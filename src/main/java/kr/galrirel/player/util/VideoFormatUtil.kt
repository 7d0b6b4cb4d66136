package kr.galrirel.player.util

import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import kr.galrirel.player.App

/**
 * VideoFormatUtil
 *
 * 역할:
 * - 다운로드된 MP4 파일 내부의 video track 정보를 MediaExtractor로 읽는다.
 * - width / height / frame-rate / bitrate / duration / profile / level 정보를 앱 로그로 기록한다.
 * - 콘텐츠 목록에 추가된 MP4가 어떤 format으로 내려왔는지 확인하기 위한 기초 유틸이다.
 *
 * 주의:
 * - 이 유틸은 "파일 정보 확인"과 "여러 MP4 처리 가능 여부 확인"을 담당한다.
 */
object VideoFormatUtil {

    /**
     * 단말 디코더 제원상 재생 불가(UNSUPPORTED)로 판단된 콘텐츠 ID 목록.
     */
    private val unsupportedContentIds = mutableSetOf<Int>()

    /**
     * 다운로드 완료된 MP4 파일의 format 정보를 기록한다.
     *
     * 기록되는 주요 정보:
     * - track index
     * - mime
     * - width / height
     * - frame-rate / fps
     * - bitrate
     * - durationMs
     * - profile
     * - level
     */
    fun writeVideoFormatInfo(file: File) {
        // A zero-length file is rejected here before MediaExtractor is created.
        if (!file.exists() || !file.isFile || file.length() == 0L) {
            LogUtil.writeAppLog("[VIDEO_FORMAT] invalid file=${file.name}")
            return
        }

        val extractor = MediaExtractor()

        try {
            extractor.setDataSource(file.absolutePath)

            var videoTrackCount = 0

            for (trackIndex in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(trackIndex)
                val mime = format.getString(MediaFormat.KEY_MIME)

                // A track with no mime string is treated as non-video and skipped.
                if (mime?.startsWith("video/", ignoreCase = true) == true) {
                    videoTrackCount++

                    val width = getIntValue(format, MediaFormat.KEY_WIDTH)
                    val height = getIntValue(format, MediaFormat.KEY_HEIGHT)

                    /**
                     * MediaFormat에 frame-rate가 있는 경우만 값을 기록한다.
                     * 일부 파일은 frame-rate 값이 빠져 있을 수 있으므로 nullable 처리한다.
                     *
                     * 주의:
                     * - Android MediaFormat의 frame-rate 값은 구현체/컨테이너에 따라 Integer 또는 Float로 들어올 수 있다.
                     * - 여기서 getInteger()만 호출하면 Float로 저장된 파일에서 ClassCastException이 발생할 수 있다.
                     * - 따라서 Integer → Float 순서로 안전하게 읽고, 둘 다 실패하면 null 처리한다.
                     */
                    val frameRate = getFrameRate(format)

                    val bitrate = getIntValue(format, MediaFormat.KEY_BIT_RATE)

                    /**
                     * MediaFormat의 durationUs 값은 micro second 단위이다.
                     * 로그 확인 편의를 위해 milli second 단위로 변환한다.
                     */
                    val durationMs = getLongValue(format, MediaFormat.KEY_DURATION)
                        ?.let { it / 1000L }

                    val profile = getIntValue(format, MediaFormat.KEY_PROFILE)
                    val level = getIntValue(format, MediaFormat.KEY_LEVEL)

                    LogUtil.writeAppLog(
                        "[VIDEO_FORMAT] " +
                                "file=${file.name} | " +
                                "track=$trackIndex | " +
                                "mime=$mime | " +
                                "size=${width ?: "unknown"}x${height ?: "unknown"} | " +
                                "fps=${frameRate ?: "unknown"} | " +
                                "bitrate=${bitrate ?: "unknown"} | " +
                                "durationMs=${durationMs ?: "unknown"} | " +
                                "profile=${profile ?: "unknown"} | " +
                                "level=${level ?: "unknown"}"
                    )
                }
            }

            // videoTrackCount only decides whether this message is logged. Each video track found
            // has already been logged above.
            if (videoTrackCount == 0) {
                LogUtil.writeAppLog("[VIDEO_FORMAT] skip | no video track | file=${file.name}")
            }
        } catch (e: Exception) {
            LogUtil.writeAppLog("[VIDEO_FORMAT] error | file=${file.name} | message=${e.message}")
        } finally {
            extractor.release()
        }
    }

    /**
     * MediaFormat에서 Int 값을 안전하게 가져온다.
     *
     * 이유:
     * - 일부 MP4에는 width/height/bitrate/profile/level 같은 key가 빠져 있을 수 있다.
     * - key가 없는 경우 바로 getInteger()로 읽으면 예외가 발생할 수 있으므로 방어 처리한다.
     */
    private fun getIntValue(format: MediaFormat, key: String): Int? {
        return try {
            // The catch also covers a key that exists but holds a non-Integer value, which then
            // reads as null.
            if (format.containsKey(key)) {
                format.getInteger(key)
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * MediaFormat에서 Long 값을 안전하게 가져온다.
     *
     * 주요 사용처:
     * - MediaFormat.KEY_DURATION
     */
    private fun getLongValue(format: MediaFormat, key: String): Long? {
        return try {
            if (format.containsKey(key)) {
                format.getLong(key)
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }


    /**
     * MediaFormat의 frame-rate 값을 안전하게 가져온다.
     *
     * 이유:
     * - frame-rate 값이 Integer 또는 Float로 들어올 수 있다.
     *
     * 처리 순서:
     * 1) Integer로 읽기 시도
     * 2) 실패하면 Float로 읽기 시도
     * 3) 둘 다 실패하면 null 반환
     */
    private fun getFrameRate(format: MediaFormat): Number? {
        val key = MediaFormat.KEY_FRAME_RATE

        if (!format.containsKey(key)) {
            return null
        }

        return try {
            format.getInteger(key)
        } catch (_: Exception) {
            try {
                format.getFloat(key)
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * 영상 파일의 단말 디코더 지원 여부 판단 결과.
     */
    enum class VideoSupportResult {
        /**
         * 이 단말에서 안전하게 재생 가능한 것으로 확인됨.
         */
        SUPPORTED,

        /**
         * 단말 디코더 제원상 재생 불가능한 것으로 확인됨.
         */
        UNSUPPORTED,

        /**
         * 파일 분석 실패, 디코더 정보 없음 등 판단 불가능 상태.
         */
        UNKNOWN
    }

    /**
     * MediaExtractor로 트랙별 영상 정보(크기, fps, bitrate)를 추출한 뒤 단말의 디코더 제원과 대조한다.
     */
    fun checkVideoSupport(file: File): VideoSupportResult {
        if (!file.exists() || !file.isFile || file.length() == 0L) {
            LogUtil.writeAppLog("[VIDEO_SUPPORT] invalid file=${file.name}")
            return VideoSupportResult.UNKNOWN
        }

        val decoders = App.videoDecoderInfos
        // An empty decoder list gives UNKNOWN rather than UNSUPPORTED, so no content is blocked
        // before decoder info is available.
        if (decoders.isEmpty()) {
            LogUtil.writeAppLog("[VIDEO_SUPPORT] unknown | file=${file.name} | reason=decoder info not initialized")
            return VideoSupportResult.UNKNOWN
        }

        val extractor = MediaExtractor()
        try {
            // setDataSource runs inside checkTracks, so a file the extractor cannot open also ends
            // as UNKNOWN through the catch below. The extractor is released on every path.
            return checkTracks(extractor, file, decoders)
        } catch (e: Exception) {
            LogUtil.writeAppLog("[VIDEO_SUPPORT] error | file=${file.name} | message=${e.message}")
            return VideoSupportResult.UNKNOWN
        } finally {
            extractor.release()
        }
    }

    private fun checkTracks(
        extractor: MediaExtractor,
        file: File,
        decoders: List<MediaCodecInfo>
    ): VideoSupportResult {
        extractor.setDataSource(file.absolutePath)

        var videoTrackCount = 0

        // 하나 이상의 비디오 트랙이 판단 보류 상태인지 여부
        var unknownFound = false

        for (trackIndex in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(trackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
            if (!mime.startsWith("video/", ignoreCase = true)) {
                // 비디오 트랙만 검사한다.
                continue
            }

            videoTrackCount++

            val width = getIntValue(format, MediaFormat.KEY_WIDTH)
            val height = getIntValue(format, MediaFormat.KEY_HEIGHT)
            val fps = getFrameRate(format)?.toDouble()
            val bitrate = getIntValue(format, MediaFormat.KEY_BIT_RATE)

            // A track with missing or non-positive width or height ends the whole check as UNKNOWN
            // at once. Later tracks are not examined, even ones that would be UNSUPPORTED.
            if (width == null || height == null || width <= 0 || height <= 0) {
                LogUtil.writeAppLog("[VIDEO_SUPPORT] unknown | file=${file.name} | reason=invalid size")
                return VideoSupportResult.UNKNOWN
            }

            // Encoders are excluded, and the mime type is matched ignoring case.
            val trackDecoders = decoders.filter { c ->
                !c.isEncoder && c.supportedTypes.any { it.equals(mime, ignoreCase = true) }
            }

            // With no non-encoder codec listing this mime type, the file is UNSUPPORTED right
            // away, without checking the remaining tracks.
            if (trackDecoders.isEmpty()) {
                LogUtil.writeAppLog("[VIDEO_SUPPORT] unsupported | file=${file.name} | mime=$mime | reason=no decoder")
                return VideoSupportResult.UNSUPPORTED
            }

            var trackSupported = false
            var trackUnknown = false

            // 디코더 중 하나라도 크기/fps/bitrate를 지원하면 해당 트랙은 지원으로 본다.
            for (decoder in trackDecoders) {
                try {
                    val videoCaps = decoder.getCapabilitiesForType(mime).videoCapabilities
                    if (videoCaps == null) {
                        // 판단 보류. 함부로 차단하지 않음(unknown to unsupported 변환 X).
                        trackUnknown = true
                        continue
                    }

                    // The rate-aware check is used only for a finite fps above zero. Otherwise
                    // only the size is checked, so a missing, zero, NaN or infinite frame rate
                    // never rejects a track by itself.
                    val sizeSupported = if (fps != null && !fps.isInfinite() && !fps.isNaN() && fps > 0.0) {
                        videoCaps.areSizeAndRateSupported(width, height, fps)
                    } else {
                        videoCaps.isSizeSupported(width, height)
                    }

                    // A missing or non-positive bitrate is not held against any decoder.
                    val bitrateSupported = if (bitrate != null && bitrate > 0) {
                        videoCaps.bitrateRange.contains(bitrate)
                    } else {
                        true
                    }

                    if (!sizeSupported || !bitrateSupported) {
                        LogUtil.writeAppLog(
                            "[VIDEO_SUPPORT] decoder rejected | file=${file.name} | decoder=${decoder.name} | " +
                                    "sizeSupported=$sizeSupported | bitrateSupported=$bitrateSupported"
                        )
                        continue
                    }

                    trackSupported = true
                    LogUtil.writeAppLog("[VIDEO_SUPPORT] supported | file=${file.name} | decoder=${decoder.name} | size=${width}x${height} | fps=${fps ?: "unknown"} | bitrate=${bitrate ?: "unknown"}")
                    break
                } catch (e: Exception) {
                    // A failure from one decoder's capability query only marks the track unknown.
                    // The loop goes on to the next decoder, which may still accept the track.
                    trackUnknown = true
                    LogUtil.writeAppLog("[VIDEO_SUPPORT] decoder check error | file=${file.name} | decoder=${decoder.name} | message=${e.message}")
                }
            }

            // Precedence per track: any accepting decoder makes it supported. Failing that, any
            // unknown decoder makes it unknown. Only when every decoder gave a definite rejection
            // is it unsupported.
            if (trackSupported) {
                continue
            }

            if (trackUnknown) {
                unknownFound = true
                continue
            }

            LogUtil.writeAppLog("[VIDEO_SUPPORT] unsupported | file=${file.name} | size=${width}x${height} | fps=${fps ?: "unknown"}")
            // The first track that every decoder rejects decides the result. It wins even over an
            // earlier track that was only marked unknown.
            return VideoSupportResult.UNSUPPORTED
        }

        // A file with no video track gives UNKNOWN, not SUPPORTED, so it is never reported as
        // playable without a decoder match.
        if (videoTrackCount == 0 || unknownFound) {
            return VideoSupportResult.UNKNOWN
        }
        
        return VideoSupportResult.SUPPORTED
    }

    /**
     * 내려받은 영상 파일이 단말에서 지원되는지 여부를 검사한 후,
     * UNSUPPORTED면 미지원 목록에 추가하고 그 외에는 목록에서 제거한다.
     */
    @Synchronized
    fun registerVideoSupport(contentId: Int, file: File): VideoSupportResult {
        // The file is parsed while the object lock is held. Other synchronized calls, such as
        // isUnsupportedVideo, wait until this check finishes.
        val result = checkVideoSupport(file)
        when (result) {
            VideoSupportResult.UNSUPPORTED -> {
                unsupportedContentIds.add(contentId)
            }
            // UNKNOWN also clears an earlier UNSUPPORTED mark, so a re-check that cannot decide
            // lets the content through again.
            VideoSupportResult.SUPPORTED, VideoSupportResult.UNKNOWN -> {
                // 지원 또는 판단 불가이면 UNSUPPORTED 목록에서 제거
                unsupportedContentIds.remove(contentId)
            }
            else -> {
                LogUtil.writeAppLog("[VIDEO_SUPPORT] unhandled result=$result")
            }
        }
        LogUtil.writeAppLog("[VIDEO_SUPPORT] registered | contentId=$contentId | file=${file.name} | result=$result | unsupportedCount=${unsupportedContentIds.size}")
        return result
    }

    /**
     * 미지원으로 등록된 콘텐츠인지 조회한다.
     */
    @Synchronized
    fun isUnsupportedVideo(contentId: Int): Boolean {
        return unsupportedContentIds.contains(contentId)
    }

    /**
     * 해당 콘텐츠의 미지원 등록을 제거한다.
     */
    @Synchronized
    fun removeVideoSupport(contentId: Int) {
        unsupportedContentIds.remove(contentId)
    }

    /**
     * validContentIds에 없는 콘텐츠를 미지원 목록에서 제외한다.
     */
    @Synchronized
    fun retainVideoSupport(validContentIds: Set<Int>) {
        // Passing an empty set clears every unsupported mark.
        unsupportedContentIds.retainAll(validContentIds)
    }

    @Synchronized
    fun getUnsupportedContentIds(): Set<Int> {
        // This returns a new set, so callers can iterate it while the registry keeps changing.
        return unsupportedContentIds.toSet()
    }
}
