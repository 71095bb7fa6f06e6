package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Coroutine loaders that fetch the subject settings and the bind items from the
// server and write the results back into state.

private suspend fun subjectsSettingPageGetSettings(
    logger: Logger,
    uid: Long,
    type: MutableIntState,
    bookId: MutableState<Long>,
    bookset: MutableState<SettingBooksetInfo>,
    item: MutableState<String>,
    subItems: MutableState<Map<Int, List<SettingSubItem>>>,
) {
    // Without complete request parameters, nothing is sent and the state is left as it is.
    if (!subjectsSettingPageHasSettingRequestParams(uid, type, bookId, bookset, item)) return
    try {
        val response = withContext(Dispatchers.IO) {
            // The post runs on the IO dispatcher; state writes happen after it returns, on the
            // caller's context. A response that is not a Map fails the cast and is caught below.
            httpManager.post(
                "finance/subject/bindItem/setting/get",
                mapOf(
                    "uid" to uid,
                    "bookId" to subjectsSettingPageBookId(bookId),
                    "bsId" to subjectsSettingPageBookset(bookset).bsId,
                    "type" to subjectsSettingPageType(type),
                    "item" to subjectsSettingPageItemName(item),
                )
            ) as Map<String, Any?>
        }
        // A non-200 code shows the server message, or a fallback, and keeps the old sub-items.
        if (responseCode(response) != 200) {
            Uni.showToast(asString(response["msg"], "获取设置失败"))
            return
        }
        val data = mapValue(response, "data")
        // Copies the current map and replaces only keys 6, 7 and 8 (summary, file, comment), so
        // other entries survive. A new map is written back rather than mutated in place.
        subjectsSettingPageSubItems(subItems).toMutableMap().apply {
            put(6, asMapList(data?.get("summary")).map { toSettingSubItem(it) })
            put(7, asMapList(data?.get("file")).map { toSettingSubItem(it) })
            put(8, asMapList(data?.get("comment")).map { toSettingSubItem(it) })
        }.also { setSubjectsSettingPageSubItems(subItems, it) }
    } catch (e: Exception) {
        logger.error("[SubjectsSetting] 获取设置失败", e.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    }
}

private suspend fun subjectsSettingPageGetBindItems(
    logger: Logger,
    uid: Long,
    type: MutableIntState,
    bookId: MutableState<Long>,
    bookset: MutableState<SettingBooksetInfo>,
    bindItems: MutableState<List<SettingBindItem>>,
) {
    if (!subjectsSettingPageHasBindRequestParams(uid, type, bookId, bookset)) return
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "finance/subject/bind/get",
                mapOf(
                    "uid" to uid,
                    "type" to subjectsSettingPageType(type),
                    "bookId" to subjectsSettingPageBookId(bookId),
                    "bsId" to subjectsSettingPageBookset(bookset).bsId,
                )
            ) as Map<String, Any?>
        }
        if (responseCode(response) != 200) {
            Uni.showToast(asString(response["msg"], "获取绑定失败"))
            return
        }
        val data = mapValue(response, "data")
        // Replaces the whole bind list rather than merging with it.
        setSubjectsSettingPageBindItems(bindItems, asMapList(data?.get("items")).map { toSettingBindItem(it) })
    } catch (e: Exception) {
        logger.error("[SubjectsSetting] 获取绑定失败", e.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    }
}
