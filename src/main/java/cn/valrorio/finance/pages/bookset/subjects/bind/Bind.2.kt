package cn.valrorio.finance.pages.bookset.subjects.bind

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun subjectsBindEmptyAction() {
    // 空操作
}

private fun subjectsBindIgnore(unused: String, params: Map<String, Any?>) {
    // 忽略参数，空操作
}

private fun subjectsBindListSize(list: List<Any?>): Int = list.size

private fun readCount(state: MutableIntState): Int = state.intValue

private fun readBookInfo(state: MutableState<BindBookInfo>): BindBookInfo = state.value

private fun readBooksetInfo(state: MutableState<BindBooksetInfo>): BindBooksetInfo = state.value

private fun readBindItems(state: MutableState<List<SubjectBindItem>>): List<SubjectBindItem> = state.value

private fun readSubsType1(state: MutableState<List<BindSubItem>>): List<BindSubItem> = state.value

private fun readSubsType2(state: MutableState<List<BindSubItem>>): List<BindSubItem> = state.value

private fun readSubsType3(state: MutableState<List<BindSubItem>>): List<BindSubItem> = state.value

private fun readSubsType4(state: MutableState<List<BindSubItem>>): List<BindSubItem> = state.value

// 类型 1、2、3 各对应一个列表，其余类型都取第四个列表
private fun getSubsByType(
    subs1: MutableState<List<BindSubItem>>,
    subs2: MutableState<List<BindSubItem>>,
    subs3: MutableState<List<BindSubItem>>,
    subs4: MutableState<List<BindSubItem>>,
    type: Int
): List<BindSubItem> = when (type) {
    1 -> readSubsType1(subs1)
    2 -> readSubsType2(subs2)
    3 -> readSubsType3(subs3)
    else -> readSubsType4(subs4)
}

// 路由参数可直接带 book/bookset 对象，否则从顶层字段读取
private fun loadRouteData(
    query: Map<String, Any?>,
    book: MutableState<BindBookInfo>,
    bookset: MutableState<BindBooksetInfo>
) {
    // A nested book map wins; top-level fields are used only when they give a positive bookId,
    // otherwise an empty BindBookInfo is stored.
    val routeBook = asMap(query["book"])?.let { toBindBookInfo(it) }
        ?: toBindBookInfo(query).takeIf { it.bookId > 0L }
        ?: BindBookInfo()
    setBookInfo(book, routeBook)

    val routeBookset = asMap(query["bookset"])?.let { toBindBooksetInfo(it) }
        ?: toBindBooksetInfo(query).takeIf { it.bsId > 0L }
        ?: BindBooksetInfo()
    setBooksetInfo(bookset, routeBookset)
}

private fun showBindBooksetDialog(onNeedBind: (String, Map<String, Any?>) -> Unit) {
    Uni.showModal(
        title = "提示",
        content = "当前账本暂未绑定账套",
        showCancel = true,
        cancelText = "取消",
        confirmText = "去绑定",
        success = { result ->
            if (result.confirm) {
                // Navigates only when the user confirms; the target page gets no parameters.
                onNeedBind("pages/book/manage/linkbookset/linkbookset", emptyMap())
            }
        }
    )
}

private fun linkSub(
    bindItems: MutableState<List<SubjectBindItem>>,
    sub: BindSubItem,
    type: Int
): SubjectBindItem = readBindItems(bindItems).firstOrNull {
    // Matches on both name and type; with no match an empty SubjectBindItem is returned instead of
    // null.
    it.item == sub.name && it.type == type
} ?: SubjectBindItem()

private suspend fun getBookset(
    uid: Long,
    logger: Logger,
    book: MutableState<BindBookInfo>,
    bookset: MutableState<BindBooksetInfo>,
    onNeedBind: (String, Map<String, Any?>) -> Unit
) {
    // Without a uid and bookId no request is made and the bookset state is left as it was.
    if (uid <= 0L || readBookInfo(book).bookId <= 0L) return

    try {
        // Only the request runs on the IO dispatcher; withContext resumes on the caller's context
        // before any state below is written.
        val rep = withContext(Dispatchers.IO) {
            httpManager.post(
                url = "finance/bookset/linkbookset/get",
                data = mapOf(
                    "uid" to uid,
                    "bookId" to readBookInfo(book).bookId
                )
            )
        }
        if (responseCode(rep) == 200) {
            val data = mapValue(rep, "data")
            // A missing data or bookset entry resets to an empty BindBooksetInfo, whose bsId then
            // fails the check below and prompts the user to bind one.
            setBooksetInfo(bookset, data?.let { mapValue(it, "bookset") }?.let { toBindBooksetInfo(it) } ?: BindBooksetInfo())
            if (readBooksetInfo(bookset).bsId <= 0L) {
                showBindBooksetDialog(onNeedBind)
            }
        } else {
            Uni.showToast(asString(rep["msg"], "获取账套失败"))
        }
    } catch (e: Exception) {
        logger.error("[SubjectsBind] 获取账套失败", e.message.orEmpty())
        Uni.showToast("网络异常，请稍后再试")
    }
}

private suspend fun getBindItems(
    uid: Long,
    logger: Logger,
    book: MutableState<BindBookInfo>,
    bookset: MutableState<BindBooksetInfo>,
    bindItems: MutableState<List<SubjectBindItem>>
) {
    // Any missing id clears the list, so bindings from a previous book or bookset never stay on
    // screen.
    if (readBookInfo(book).bookId <= 0L || uid <= 0L || readBooksetInfo(bookset).bsId <= 0L) {
        setBindItems(bindItems, emptyList())
        return
    }

    try {
        val rep = withContext(Dispatchers.IO) {
            httpManager.post(
                url = "finance/subject/bind/get",
                data = mapOf(
                    "uid" to uid,
                    "type" to 0L,
                    "bookId" to readBookInfo(book).bookId,
                    "bsId" to readBooksetInfo(bookset).bsId
                )
            )
        }
        if (responseCode(rep) == 200) {
            val data = mapValue(rep, "data")
            val items = asMapList(data?.get("items")).map { toSubjectBindItem(it) }
            setBindItems(bindItems, items)
        } else {
            // A failed response also clears the list rather than keeping old items.
            setBindItems(bindItems, emptyList())
            Uni.showToast(asString(rep["msg"], "获取绑定关系失败"))
        }
    } catch (e: Exception) {
        setBindItems(bindItems, emptyList())
        logger.error("[SubjectsBind] 获取绑定关系失败", e.message.orEmpty())
        Uni.showToast("网络异常，请稍后再试")
    }
}
