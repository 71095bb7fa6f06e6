package cn.valrorio.common.pages.common.signature

import androidx.compose.ui.geometry.Offset

/**
 * 签字点
 */
internal data class SignaturePointData(
    val offset: Offset,
    val time: Long,
    val distance: Float,
    val radius: Float
)
