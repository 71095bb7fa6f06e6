/*
 * Asks apprflow/enableFlow to switch the current setting's flow on or off for the given user and
 * book, and returns the response map. Local state is left untouched.
 */
package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

suspend fun toggleFlowRequest(
    userId: Long,
    enable: Boolean,
    bookId: MutableLongState,
    setting: MutableState<CreateFlowSetting>,
): Map<String, Any> = httpManager.post(
    url = "apprflow/enableFlow",
    data = mapOf(
        "userId" to userId,
        "bookId" to bookIdValue(bookId),
        "id" to settingValue(setting).id,
        "enable" to enable,
    ),
)
