package kr.galrirel.player.host

import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Stand-in for a device's video decoders: an H.264 decoder registered with Robolectric's MediaCodec
 * and MediaCodecList, so that ExoPlayer finds and drives a decoder as on a device. It passes each
 * sample through; the frames are not drawn.
 */
object DeviceCodecs {
    private const val BUFFER_SIZE = 512 * 1024
    private const val NAME = "device.avc.decoder"

    fun register() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(false)
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                level = MediaCodecInfo.CodecProfileLevel.AVCLevel51
            }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName(NAME)
                .setIsEncoder(false)
                .setIsSoftwareOnly(true)
                .setCapabilities(capabilities)
                .build()
        )
        // Robolectric looks the decoder up by its name
        ShadowMediaCodec.addDecoder(
            NAME,
            ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE) { input, output -> output.put(input) }
        )
    }
}
