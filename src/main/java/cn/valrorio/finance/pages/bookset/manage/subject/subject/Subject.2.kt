package cn.valrorio.finance.pages.bookset.manage.subject.subject

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun subjectPageLoadSubjects(
    uid: Long,
    logger: Logger,
    bsIdState: MutableLongState,
    subjects: MutableState<List<SubjectTreeNode>>,
    childrenByParent: MutableState<Map<Int, List<SubjectTreeNode>>>,
    reloadNonce: MutableLongState,
    isLoading: MutableState<Boolean>,
    searchText: MutableState<String>,
    showLoading: Boolean = true
) {
    // Falls back to the current book set when no book set has been selected yet.
    val preferredBsId = readBsId(bsIdState)
    val bsId = if (preferredBsId > 0L) preferredBsId else getBooksetManagerService().getCurrentBsId()
    writeBsId(bsIdState, bsId)
    // A zero or negative uid or book set id is treated as "nothing to load": both lists are
    // emptied and no request is sent.
    if (uid <= 0L || bsId <= 0L) {
        setSubjects(subjects, emptyList())
        setChildrenByParent(childrenByParent, emptyMap())
        // Bumping the nonce even when no request is made lets anything keyed on it react to the
        // cleared lists, so stale subjects from a previous book set are not kept.
        writeReloadNonce(reloadNonce, readReloadNonce(reloadNonce) + 1L)
        return
    }
    try {
        // Background reloads pass showLoading = false to skip the overlay, but isLoading is still
        // set either way.
        if (showLoading) {
            Uni.showLoading()
        }
        setLoading(isLoading, true)
        val payload = withContext(Dispatchers.IO) {
            getHttpManager().post(
                api = "finance/subject/get",
                params = mapOf(
                    "uid" to uid,
                    "bsId" to bsId
                )
            )
        }
        if (payload.responseCode() == 200) {
            // Entries that are not maps or fail conversion are dropped rather than failing the
            // whole list.
            val list = withContext(Dispatchers.Default) {
                (payload["data"].asMap()?.get("subjects").asList())
                    .mapNotNull { item ->
                        item.asMap()?.toSubjectTreeNode()
                    }
            }
            subjectPageRebuildSubjectLists(
                searchText = searchText,
                subjects = subjects,
                childrenByParent = childrenByParent,
                reloadNonce = reloadNonce,
                source = list
            )
        } else {
            // On a non-200 response the previous lists are left unchanged.
            Uni.showToast(payload["msg"].asString("获取科目失败"))
        }
    } catch (e: Exception) {
        logger.error("[BooksetSubject] get list failed", e.message ?: e)
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        if (showLoading) {
            Uni.hideLoading()
        }
        // Runs on success, non-200 response and exception alike, so the loading flag and overlay
        // never stay on after a failed request.
        setLoading(isLoading, false)
    }
}
