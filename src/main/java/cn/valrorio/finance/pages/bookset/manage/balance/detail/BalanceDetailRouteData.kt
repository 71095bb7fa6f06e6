/*
 * Bundles a form with an event name and an uptAuth flag that defaults to true, and the default
 * form is blank.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.detail

data class BalanceDetailRouteData(
    val eventName: String = "",
    val uptAuth:Boolean = true,
    val form: BalanceDetailForm = BalanceDetailForm()
)
