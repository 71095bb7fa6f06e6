/*
 * Pairs a validity flag with a bill that defaults to an empty RemarksBill.
 */
package cn.valrorio.shop.pages.shop.car.remarks

internal data class RemarksPageParams(val valid: Boolean, val bill: RemarksBill = RemarksBill())
