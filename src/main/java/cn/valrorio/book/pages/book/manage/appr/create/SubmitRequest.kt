/*
 * Posts the current setting's submit map plus params to apiPath. On a shared key the params value
 * wins, since Map plus keeps the right side.
 */
package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

suspend fun submitRequest(
    apiPath: String,
    userId: Long,
    params: Map<String, Any>,
    setting: MutableState<CreateFlowSetting>,
    bookId: MutableLongState,
): Map<String, Any> = httpManager.post(
    url = apiPath,
    data = settingValue(setting).toSubmitMap(userId, bookIdValue(bookId)) + params,
)
