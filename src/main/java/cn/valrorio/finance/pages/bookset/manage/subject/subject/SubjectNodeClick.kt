/*
 * Function object that handles a click on a subject tree node. It forwards the clicked node to
 * subjectPageOnSubjectClick, together with the coroutine scope, user id, navigation callback,
 * logger, book-set id state and flat subject list state it was built with.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.subject

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeNode

import kotlinx.coroutines.CoroutineScope

class SubjectNodeClick(
    private val scope: CoroutineScope,
    private val userId: Long,
    private val onNavigate: (String, Map<String, Any>) -> Unit,
    private val logger: Logger,
    private val bsId: MutableLongState,
    private val subjectsFlat: MutableState<List<SubjectTreeNode>>,
) : (SubjectTreeNode) -> Unit {
    /**
     * The book-set id and subject list go through as state holders, not as their values, so their
     * contents are not fixed when this object is built.
     */
    override fun invoke(p1: SubjectTreeNode) {
        subjectPageOnSubjectClick(scope, userId, onNavigate, logger, bsId, subjectsFlat, p1)
    }
}
