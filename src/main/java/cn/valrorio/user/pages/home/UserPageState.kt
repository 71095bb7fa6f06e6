/*
 * Holds home-page user data as Compose snapshot state, so composables reading a field recompose
 * when it is reassigned. Counts start at 0 and collections start empty until a caller assigns
 * them.
 */
package cn.valrorio.user.pages.home

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.services.userService

/**
 * 用户页面状态
 */
class UserPageState(initialUser: UserInfo = userService.user.copy()) {
    /**
     * The default is read from userService.user each time a state object is built.
     */
    var user by mutableStateOf(initialUser)

    // 我的币数，缺省为 0
    var myCoin by mutableIntStateOf(0)

    // 电子合同数量，缺省为 0
    var contractCount by mutableIntStateOf(0)

    // 短信数量，缺省为 0
    var smsCount by mutableIntStateOf(0)

    // 我的车商（主体公司列表）
    var corps by mutableStateOf<List<Map<String, Any?>>>(emptyList())

    // 开票记录
    var invoices by mutableStateOf<List<Map<String, Any?>>>(emptyList())

    // 本地可立即展示的用户补丁及其写入时间
    var localUserPatch by mutableStateOf<Map<String, String>>(emptyMap())
    /**
     * Starts at 0 alongside the empty patch map.
     */
    var localUserPatchAt by mutableStateOf(0L)

    // 下拉刷新状态
    var refreshing by mutableStateOf(false)

    // 底部导航按下态的 key 与切换请求序号
    var navigationPressedKey by mutableStateOf("")
    /**
     * Uses primitive Long state, so the value is not boxed on each update.
     */
    var navigationTransitionRequestId by mutableLongStateOf(0L)
}
