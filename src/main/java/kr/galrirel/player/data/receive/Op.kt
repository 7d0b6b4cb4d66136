package kr.galrirel.player.data.receive

import java.io.Serializable

/**
 * A file's op-period: the first and last day it may play, as yyyyMMdd. A null or absent bound
 * leaves that side open.
 */
data class Op(
    val start: String? = null,
    val end: String? = null
) : Serializable
