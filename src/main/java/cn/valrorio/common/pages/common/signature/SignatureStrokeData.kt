package cn.valrorio.common.pages.common.signature

/**
 * 签字笔画数据
 */
internal data class SignatureStrokeData(
    val points: List<SignaturePointData>,
    val color: Int
)
