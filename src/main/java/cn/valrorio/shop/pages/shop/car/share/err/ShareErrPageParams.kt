/*
 * Pairs a validity flag with a bill list that defaults to empty.
 */
package cn.valrorio.shop.pages.shop.car.share.err

internal data class ShareErrPageParams(val valid: Boolean, val bills: List<ShareErrBill> = emptyList())
