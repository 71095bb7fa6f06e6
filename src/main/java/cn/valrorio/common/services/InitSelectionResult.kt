/*
 * Carries a showBookset flag plus currentBookId and currentBsId Long values.
 */
package cn.valrorio.common.services

data class InitSelectionResult(
    val showBookset: Boolean,
    val currentBookId: Long,
    val currentBsId: Long,
)
