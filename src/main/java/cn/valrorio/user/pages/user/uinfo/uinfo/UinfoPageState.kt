/*
 * Holds the user info page's Compose state, so reading any field inside a composition subscribes
 * it to later writes.
 */
package cn.valrorio.user.pages.user.uinfo.uinfo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.valrorio.common.models.UserInfo

internal class UinfoPageState(
    initialOnlyInfo: Boolean,
    initialUser: UserInfo,
) {
    var onlyInfo by mutableStateOf(initialOnlyInfo)
    var user by mutableStateOf(initialUser)
    /**
     * Starts as 1.0.0 until other code assigns it.
     */
    var version by mutableStateOf("1.0.0")
    var hidePoint by mutableStateOf(false)
    var navigationPressedKey by mutableStateOf("")
    /**
     * Counter starting at 0, kept in a Long state holder that avoids boxing.
     */
    var navigationTransitionRequestId by mutableLongStateOf(0L)
}
