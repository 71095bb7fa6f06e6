/*
 * Suspend function object that returns the Int rule for one target bookset and user from
 * resolveBooksetRule; the scope argument is not read.
 */
package cn.valrorio.finance.pages.bookset.add.subject

import kotlinx.coroutines.CoroutineScope

class AddSubjectResolveRule(
    private val targetBsId: Long,
    private val userId: Long
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int {
        return resolveBooksetRule(targetBsId = targetBsId, userId = userId)
    }
}
