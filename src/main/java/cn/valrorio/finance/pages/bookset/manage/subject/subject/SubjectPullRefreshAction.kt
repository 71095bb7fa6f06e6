/*
 * No-argument function object for a pull-to-refresh action. Each call forwards the captured scope,
 * user id and logger to subjectPageOnPullRefresh, along with the state holders for the refreshing
 * flag, book-set id, flat list, per-tab lists, tree refresh key, loading flag and keyword.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.subject

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeNode

import kotlinx.coroutines.CoroutineScope

class SubjectPullRefreshAction(
    private val scope: CoroutineScope,
    private val isRefreshing: MutableState<Boolean>,
    private val userId: Long,
    private val logger: Logger,
    private val bsId: MutableLongState,
    private val subjectsFlat: MutableState<List<SubjectTreeNode>>,
    private val subjectLists: MutableState<Map<Int, List<SubjectTreeNode>>>,
    private val subjectTreeRefreshKey: MutableLongState,
    private val isLoadingSubjects: MutableState<Boolean>,
    private val keyword: MutableState<String>,
) : () -> Unit {
    /**
     * The mutable holders themselves are passed, so subjectPageOnPullRefresh works on the live
     * state rather than on copies taken at construction.
     */
    override fun invoke() {
        subjectPageOnPullRefresh(scope, isRefreshing, userId, logger, bsId, subjectsFlat, subjectLists, subjectTreeRefreshKey, isLoadingSubjects, keyword)
    }
}
