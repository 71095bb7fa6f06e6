/*
 * Closed set of page destinations: singletons for Main and LoginQuickly, and data classes carrying
 * login flags, safety-check credentials, or a free-form protocol parameter map.
 */
package cn.valrorio.valrorio

internal sealed interface AppPageRoute {
    data object Main : AppPageRoute

    data object LoginQuickly : AppPageRoute

    data class Login(
        val resetPwd: Boolean = false,
        val skipSafetyVerifyOnce: Boolean = false,
        val skipSafetyVerifyUserId: Long = 0L,
    ) : AppPageRoute

    data class LoginSafety(
        val scene: String,
        val userId: Long,
        val password: String,
        val resetPwd: String = "",
    ) : AppPageRoute

    data class Protocol(
        val params: Map<String, Any?>,
    ) : AppPageRoute
}
