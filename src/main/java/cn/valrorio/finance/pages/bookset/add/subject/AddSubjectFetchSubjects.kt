/*
 * Suspend function object that loads the SubjectItem list for one user and target bookset through
 * fetchSubjects; the scope argument is not read.
 */
package cn.valrorio.finance.pages.bookset.add.subject

import kotlinx.coroutines.CoroutineScope

class AddSubjectFetchSubjects(
    private val userId: Long,
    private val targetBsId: Long
) : suspend (CoroutineScope) -> List<SubjectItem> {
    override suspend fun invoke(scope: CoroutineScope): List<SubjectItem> {
        return fetchSubjects(userId = userId, targetBsId = targetBsId)
    }
}
