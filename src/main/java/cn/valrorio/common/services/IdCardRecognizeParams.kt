/*
 * Groups a Long user id with front and back strings, module-internal.
 */
package cn.valrorio.common.services

internal data class IdCardRecognizeParams(
    val userId: Long,
    val front: String,
    val back: String,
)
