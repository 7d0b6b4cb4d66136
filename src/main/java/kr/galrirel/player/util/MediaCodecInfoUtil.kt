/*
 * Scans the system's regular codec list for decoders and either stores or logs them. One function
 * keeps decoders that handle at least one video MIME type in App.videoDecoderInfos, and stores an
 * empty list if the scan throws. The other logs each decoder's capabilities for every video MIME
 * type, between START and END markers. Each function builds its own MediaCodecList, so they share
 * no state and can be called in any order.
 */
package kr.galrirel.player.util

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import kr.galrirel.player.App

object MediaCodecInfoUtil {

    /**
     * 비디오 디코더 정보를 스캔하여 App에 저장합니다.
     */
    fun initVideoDecoderInfo() {
        try {
            // A codec is kept if any of its supported types begins with "video/", so a decoder
            // that lists audio and video types stays in the list.
            val videoDecoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                .asSequence()
                .filter { !it.isEncoder }
                .filter { codecInfo ->
                    codecInfo.supportedTypes.any { type ->
                        type.startsWith("video/", ignoreCase = true)
                    }
                }
                .toList()

            App.videoDecoderInfos = videoDecoders
            LogUtil.writeAppLog("[MEDIA_CODEC] initialized | videoDecoders=${videoDecoders.size}")
        } catch (e: Exception) {
            // Overwriting on failure means readers see an empty list after a failed scan, never a
            // list left over from an earlier one.
            App.videoDecoderInfos = emptyList()
            LogUtil.writeAppLog("[MEDIA_CODEC] init error=${e.message}")
        }
    }

    /**
     * 시스템에 설치된 비디오 디코더 정보를 로그로 기록합니다.
     * - decoder name, type(hw/sw), mime, supported size/fps/bitrate/profiles
     */
    fun writeVideoDecoderInfo() {
        LogUtil.writeAppLog("[MEDIA_CODEC] ===== Video Decoder Info START =====")

        try {
            val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            val codecInfos = codecList.codecInfos
                .asSequence()
                .filter { !it.isEncoder }
                .toList()

            codecInfos.forEach { codecInfo ->
                val decoderName = codecInfo.name
                val decoderType = when {
                    // isHardwareAccelerated and isSoftwareOnly exist only from API 29, and a codec
                    // reporting neither is logged as UNKNOWN.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                        if (codecInfo.isHardwareAccelerated) {
                            "HARDWARE"
                        } else if (codecInfo.isSoftwareOnly) {
                            "SOFTWARE"
                        } else {
                            "UNKNOWN"
                        }
                    }

                    // Below API 29 the type is inferred from the name prefix instead.
                    decoderName.startsWith("OMX.rk.video_decoder.", ignoreCase = true) ||
                        decoderName.startsWith("c2.rk.", ignoreCase = true) -> "HARDWARE"

                    // These prefixes name Android's own software codecs.
                    decoderName.startsWith("OMX.google.", ignoreCase = true) ||
                        decoderName.startsWith("c2.android.", ignoreCase = true) -> "SOFTWARE"

                    else -> "UNKNOWN"
                }

                val supportedVideoTypes = codecInfo.supportedTypes
                    .filter { mime -> mime.startsWith("video/", ignoreCase = true) }

                supportedVideoTypes.forEach { mime ->
                    try {
                        val capabilities = codecInfo.getCapabilitiesForType(mime)
                        // This return leaves only the lambda for this MIME type, so the decoder's
                        // other video types are still logged.
                        val videoCaps = capabilities.videoCapabilities ?: return@forEach

                        // Each Range prints as "[lower, upper]", so size appears like "[96,
                        // 4096]x[96, 2304]".
                        val widths = videoCaps.supportedWidths
                        val heights = videoCaps.supportedHeights
                        val fps = videoCaps.supportedFrameRates
                        val bitrate = videoCaps.bitrateRange
                        val profiles = capabilities.profileLevels
                            .joinToString(", ") { p -> "profile=${p.profile}/level=${p.level}" }

                        LogUtil.writeAppLog(
                            "[MEDIA_CODEC] " +
                                "decoder=$decoderName" +
                                " | type=$decoderType" +
                                " | mime=$mime" +
                                " | size=${widths}x${heights}" +
                                " | fps=$fps" +
                                " | bitrate=$bitrate" +
                                " | profiles=$profiles"
                        )
                    } catch (mimeError: Exception) {
                        // A failed capability query is logged for this MIME type only, and the
                        // loop moves on to the next one.
                        LogUtil.writeAppLog(
                            "[MEDIA_CODEC] decoder=$decoderName | mime=$mime | error=${mimeError.message}"
                        )
                    }
                }
            }
        } catch (scanError: Exception) {
            // A failure in the list scan stops logging early, but the END marker below is still
            // written.
            LogUtil.writeAppLog("[MEDIA_CODEC] scan error=${scanError.message}")
        }

        LogUtil.writeAppLog("[MEDIA_CODEC] ===== Video Decoder Info END =====")
    }
}
