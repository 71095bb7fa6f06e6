/*
 * Bundles a StagesBill with a valid flag, which has no default and must be passed, plus defaulted
 * type and modifyAuth.
 */
package cn.valrorio.shop.pages.shop.car.stages

data class StagesPageParams(
    val valid: Boolean,
    val bill: StagesBill = StagesBill(),
    val type: String = "查看",
    val modifyAuth: Boolean = false,
)
