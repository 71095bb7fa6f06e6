/*
 * Posts the contact's userId and the target id, keyed by the target's requestKey, to config.api.
 */
package cn.valrorio.book.pages.book.common.permission

import cn.valrorio.core.services.getHttpManager

suspend fun postToggle(
    config: ToggleConfig,
    item: PermissionContact,
    currentTargetId: Long,
) = getHttpManager().post<Map<String, Any?>>(
    config.api,
    mapOf(
        "userId" to item.userId,
        config.target.requestKey() to currentTargetId,
    )
)
