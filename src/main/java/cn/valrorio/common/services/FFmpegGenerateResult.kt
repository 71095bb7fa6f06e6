/*
 * Success flag, output file path and message returned by FFmpegService's public operations.
 */
package cn.valrorio.common.services

data class FFmpegGenerateResult(
    val success: Boolean,
    val filePath: String,
    val message: String,
)
