/*
 * Bundles the introduce page's validity flag with its bill, which defaults to IntroduceBill().
 */
package cn.valrorio.shop.pages.shop.car.introduce

data class IntroducePageParams(
    val valid: Boolean,
    val bill: IntroduceBill = IntroduceBill()
)
