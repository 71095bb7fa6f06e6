/*
 * Navigates to the manager page with index 1 and setLive true as route parameters.
 */
package cn.valrorio.shop.pages.home.components

internal class NavigateToManagerAction(private val onNavigate: (String, Map<String, Any>) -> Unit) : () -> Unit {
    override fun invoke() {
        onNavigate("pages/manager/manager", mapOf("index" to 1, "setLive" to true))
    }
}
