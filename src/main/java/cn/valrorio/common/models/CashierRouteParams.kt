/*
 * Mutable route parameters; order is typed Any?, so readers must cast it.
 */
package cn.valrorio.common.models

data class CashierRouteParams(
    //    支付类型
    var type: String = "",
    //    根据页面不同传递不同的order情况
    var order: Any? = null,
    //    从哪个页面来的
    var from: String = "",
    var callbackId: String = ""
)
