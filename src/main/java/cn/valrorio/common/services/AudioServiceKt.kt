/*
 * Exposes the instance from AudioService.getInstance() as a top-level value, beside private URLs
 * for detection click and tip audio.
 */
@file:JvmName("AudioServiceKt")

package cn.valrorio.common.services

private const val DETECTION_CLICK_AUDIO_URL = "https://download.carapp.example/audio/skeleton/click.mp3?t=4"
private const val DETECTION_TIP_AUDIO_URL = "https://download.carapp.example/audio/skeleton/tip.mp3?t=4"

val audioService = AudioService.getInstance()
