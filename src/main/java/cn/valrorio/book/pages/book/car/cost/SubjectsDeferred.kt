/*
 * Fetches cost subjects for the linked bookset through loadCostSubjects.
 */
package cn.valrorio.book.pages.book.car.cost

internal suspend fun subjectsDeferred(linkedBookset: CostLinkedBookset): List<CostSubjectItem> {
    // Non-positive ids, including the default 0, return empty without loading.
    if (linkedBookset.bsId <= 0L) {
        return emptyList()
    }
    return loadCostSubjects(linkedBookset.bsId)
}
