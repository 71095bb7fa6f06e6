/*
 * Builds a store-creation request from the user id, the cleaned name and the route's number and
 * market flag, posts it to stores/create and returns the decoded response map.
 */
package cn.valrorio.shop.pages.shop.manage.create

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

// 路由参数数据类
data class CreateRouteParams(
    val number: String = "",
    val market: Boolean = false
)

// 提交创建门店请求
internal suspend fun createStoreRequest(
    userId: Long,
    cleanName: String,
    routeParams: MutableState<CreateRouteParams>
): Map<String, Any?> {
    /**
     * The route state is read once here, so the request carries whatever number and market it
     * holds at call time.
     */
    val params = mapOf(
        "userId" to userId,
        "number" to routeParams.value.number,
        "storeName" to cleanName,
        "market" to routeParams.value.market
    )
    return httpManager.post<Map<String, Any?>>("stores/create?", params)
}
