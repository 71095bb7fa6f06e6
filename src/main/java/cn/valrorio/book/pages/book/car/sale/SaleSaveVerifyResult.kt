/*
 * Pairs a save-check code with whether the target sale record exists.
 */
package cn.valrorio.book.pages.book.car.sale

private data class SaleSaveVerifyResult(
    /** 校验码。 */
    val verifyCode: Int = 0,
    /** 是否存在目标记录。 */
    val hasTargetSale: Boolean = false
)
