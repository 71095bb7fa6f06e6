/*
 * Fills the introduce text from template 0. It fetches the new price once and reuses it for both
 * builds, and each result is written through the shared bill and modify states.
 */
package cn.valrorio.shop.pages.shop.car.introduce

import androidx.compose.runtime.MutableState

/** 按模板 0 生成介绍：先用新报价生成，精准备注非空时再带上备注重新生成 */
internal suspend fun applyIntroduceTemplateZero(
    bill: MutableState<IntroduceBill>,
    introduceText: MutableState<String>,
    isModify: MutableState<Boolean>
) {
    val newPriceData = requestNewPrice(bill.value)
    val text = buildTemplateIntroduce(bill.value, 0, newPrice = newPriceData)
    applyIntroduceText(introduceText, bill, isModify, text)
    val preciseText = loadPreciseRemarks(bill.value)
    // Blank remarks keep the first text, so the second build is skipped.
    if (preciseText.isNotBlank()) {
        val preciseVersion = buildTemplateIntroduce(bill.value, 0, preciseText, newPriceData)
        applyIntroduceText(introduceText, bill, isModify, preciseVersion)
    }
}
