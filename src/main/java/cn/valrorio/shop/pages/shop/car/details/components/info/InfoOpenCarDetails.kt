/*
 * Captures a bill, a navigation callback and shopUinfo so that a call with no arguments passes
 * them to openCarDetails.
 */
package cn.valrorio.shop.pages.shop.car.details.components.info

class InfoOpenCarDetails(
    private val bill: InfoBill,
    private val onNavigate: (route: String, params: Map<String, Any>?) -> Unit,
    private val shopUinfo: InfoUinfo
) : () -> Unit {

    /** 打开车辆详情 */
    override fun invoke() {
        openCarDetails(bill, onNavigate, shopUinfo)
    }
}
