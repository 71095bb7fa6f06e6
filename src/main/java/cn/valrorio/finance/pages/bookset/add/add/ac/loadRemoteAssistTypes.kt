/*
 * Suspending pass-through to fetchAssistTypes for the given user id and target id.
 */
package cn.valrorio.finance.pages.bookset.add.add.ac

internal suspend fun loadRemoteAssistTypes(
    userId: Long,
    targetBsId: Long
): List<AcAssistTypeItem> =
    fetchAssistTypes(userId, targetBsId)
