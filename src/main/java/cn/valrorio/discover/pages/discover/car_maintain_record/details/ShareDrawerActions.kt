/*
 * Wraps the share drawer's actions for a maintenance-record report as suspend functions. Each
 * action reads the report from reportState.value when it runs, then passes it and the share info
 * on to shareWechat, downloadShareImage or sendBook.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.details

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

// 请求当前用户对应维保记录的分享信息。
internal suspend fun fetchShareInfo(
    reportState: MutableState<MaintainRecordReport>,
): Map<String, Any?> =
    httpManager.post(
        "maintainRecord/get/shareInfo/v2",
        mapOf(
            "userId" to userService.user.userId,
            "id" to reportState.value.id,
        ),
    )

/**
 * Differs from shareWechatMoments only by passing 0 rather than 1 to shareWechat.
 */
internal suspend fun shareWechatChat(
    link: String,
    data: MaintainRecordShareInfo,
) = shareWechat(link, 0, data)

internal suspend fun shareWechatMoments(
    link: String,
    data: MaintainRecordShareInfo,
) = shareWechat(link, 1, data)

internal suspend fun saveShareImage(
    reportState: MutableState<MaintainRecordReport>,
    data: MaintainRecordShareInfo,
) = downloadShareImage(reportState.value, data)

internal suspend fun sendBookFromShareDrawer(
    reportState: MutableState<MaintainRecordReport>,
    data: MaintainRecordShareInfo,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) = sendBook(reportState.value, data, onNavigate)
