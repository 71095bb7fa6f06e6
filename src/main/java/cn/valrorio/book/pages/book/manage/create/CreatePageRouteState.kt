/*
 * Holds the page's route type and validity; the type "all" selects the overview mode.
 */
package cn.valrorio.book.pages.book.manage.create

internal data class CreatePageRouteState(
    val type: String = "",
    val valid: Boolean = true
) {

    val isOverview: Boolean
        get() = type == "all"
}
