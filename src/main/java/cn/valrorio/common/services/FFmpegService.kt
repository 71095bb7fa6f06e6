package cn.valrorio.common.services

/**
 * Shared instance, obtained once through FFmpegService.getInstance().
 */
val ffmpegService: FFmpegService = FFmpegService.getInstance()
