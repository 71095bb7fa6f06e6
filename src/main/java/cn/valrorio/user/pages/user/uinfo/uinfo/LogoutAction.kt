/*
 * A thin suspend wrapper that hands the navigation callback straight to logoutAccount.
 */
package cn.valrorio.user.pages.user.uinfo.uinfo

suspend fun logoutAction(onNavigate: (String, Map<String, Any?>) -> Unit) {
    logoutAccount(onNavigate)
}
