/*
 * Stores a bill, a navigation callback and shopUinfo, and each call with no arguments passes all
 * three to openCarDetails, as InfoOpenCarDetails does.
 */
package cn.valrorio.shop.pages.shop.car.details.components.info

class InfoOpenCarDetails2(
    private val bill: InfoBill,
    private val onNavigate: (route: String, params: Map<String, Any>?) -> Unit,
    private val shopUinfo: InfoUinfo
) : () -> Unit {
    override fun invoke() {
        openCarDetails(bill, onNavigate, shopUinfo)
    }
}
