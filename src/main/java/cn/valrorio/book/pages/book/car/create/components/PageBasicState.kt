/*
 * Holds eighteen Boolean flags in one immutable value; as a data class it compares by all fields
 * and offers copy, so changing one flag means copying the whole state with that field replaced.
 */
package cn.valrorio.book.pages.book.car.create.components

data class PageBasicState(
    val isStaff: Boolean,
    val isCreateBill: Boolean,
    val isAssess: Boolean,
    val isSellCar: Boolean,
    val isShowMore: Boolean,
    val isShowMoreContentInitialized: Boolean,
    val isXny: Boolean,
    val showGetcarInfo: Boolean,
    val showSaleInfo: Boolean,
    val showMaintenance: Boolean,
    val showDetection: Boolean,
    val getDetection: Boolean,
    val showCertificatesImg: Boolean,
    val showConditionImg: Boolean,
    val modifyCarImg: Boolean,
    val modifyCertificatesImg: Boolean,
    val modifyConditionImg: Boolean,
    val showSaleMoney: Boolean
)
