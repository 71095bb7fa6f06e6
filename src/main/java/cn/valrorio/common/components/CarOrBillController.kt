/*
 * Mutable holder for the modal function, which does nothing until CarOrBill assigns show.
 */
package cn.valrorio.common.components

class CarOrBillController{
    var show: ((goBill: () -> Unit, continueSearch: () -> Unit, bills: List<Any>, carNumber: String) -> Unit) = { _: () -> Unit, _: () -> Unit, _: List<Any>, _: String -> }
}
