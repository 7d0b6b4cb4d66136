/*
 * Alternative report body: every field optional, reporttype defaults to 1.
 */
package kr.galrirel.player.api.request

import kr.galrirel.player.App

/**
 * Defaults read App.deviceID and App.apiKey at each construction, so later values apply.
 */
data class RcvRequest(
    val event:      String? = null,
    val result:     String? = null,
    val trigger:    String? = null,
    val ver:        String? = null,
    val playlist:   Int? = null,
    val lane:       String? = null,
    val name:       String? = null,
    val desc:       String? = null,
    val lat:        Double? = null,
    val lng:        Double? = null,
    val reporttype: Int = 1,
    val displayID:  String = App.deviceID,
    val apikey:     String = App.apiKey
)
