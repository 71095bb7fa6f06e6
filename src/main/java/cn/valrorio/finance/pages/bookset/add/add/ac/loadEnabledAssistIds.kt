/*
 * Fetches the enabled id set for one type, forwarding only typeItem's id.
 */
package cn.valrorio.finance.pages.bookset.add.add.ac

internal suspend fun loadEnabledAssistIds(
    userId: Long,
    targetBsId: Long,
    typeItem: AcAssistTypeItem
): Set<String> =
    fetchEnabledAssistIds(userId, targetBsId, typeItem.id)
