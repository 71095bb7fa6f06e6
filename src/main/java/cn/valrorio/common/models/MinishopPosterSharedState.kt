/*
 * Keeps a shared list of poster categories and a changedAt timestamp, which every real change
 * refreshes through touch. Lists are cloned on the way in and on the way out, so callers don't
 * hold the stored ShopPosterItem objects. Each clone gets a resolved type and has showMenu
 * cleared, and it is forced to favorite in any category whose name contains 收藏. syncPosterStatus
 * edits matching posters in place, then syncFavoriteCategory adds, updates or removes that poster
 * in the favorite category.
 */
package cn.valrorio.common.models

/**
 * 海报分类列表的共享状态。
 * 收藏 / 隐藏 / 类型在同步海报状态时按所在分类重新计算。
 */
class MinishopPosterSharedState(
    var categoryList: List<ShopPosterCategory> = emptyList(),
    var changedAt: Long = 0L
) {
    fun reset() {
        categoryList = emptyList()
        touch()
    }

    fun updateCategoryList(list: List<ShopPosterCategory>) {
        categoryList = list.cloneCategories()
        touch()
    }

    fun getCategoryListCopy(): List<ShopPosterCategory> = categoryList.cloneCategories()

    private fun touch() {
        changedAt = System.currentTimeMillis()
    }

    private fun List<ShopPosterCategory>.cloneCategories(): List<ShopPosterCategory> {
        // A non-positive id is replaced by the list position, so a category with id 0 at index 2
        // gets id 2.
        return mapIndexed { index, category ->
            ShopPosterCategory(
                id = category.id.takeIf { it > 0 } ?: index,
                name = category.name,
                list = category.list.map { it.clonePoster(category.name) },
                top = category.top,
                bottom = category.bottom
            )
        }
    }

    /**
     * With the default empty category name, favorite is not forced, and an untyped, unnamed poster
     * ends up with an empty type.
     */
    private fun ShopPosterItem.clonePoster(categoryName: String = ""): ShopPosterItem {
        return copy(
            posterType = resolvePosterType(categoryName),
            isFavorite = this.isFavorite || categoryName.isFavoriteCategory(),
            isHidden = this.isHidden,
            showMenu = false
        )
    }

    private fun ShopPosterItem.resolvePosterType(categoryName: String): String {
        // Priority is existing type, then poster name, then category name, but a favorite category
        // never lends its name: an untyped, unnamed poster gets type 风景 under 风景 and an empty type
        // under 已收藏.
        return when {
            posterType.isNotEmpty() -> posterType
            name.isNotEmpty() -> name
            categoryName.isFavoriteCategory() -> ""
            else -> categoryName
        }
    }
    private val ShopPosterItem.posterId: Int
        get() = id

    /**
     * 把同一张海报的收藏 / 隐藏状态同步到共享列表中。
     * 返回值表示本次共享列表是否真的发生了变更。
     */
    fun syncPosterStatus(
        posterId: Int,
        isFavorite: Boolean,
        isHidden: Boolean,
        source: ShopPosterItem? = null,
        sourceCat: String = ""
    ): Boolean {
        // Non-positive ids return false before any search.
        if (posterId <= 0) return false

        var changed = false
        var syncedPoster: ShopPosterItem? = null

        categoryList.forEach { category ->
            category.list.forEach { poster ->
                if (poster.posterId != posterId) return@forEach

                // The snapshot comes from the first match before its flags are overwritten, and it
                // becomes the candidate for insertion into the favorite category.
                if (syncedPoster == null) {
                    syncedPoster = poster.clonePoster(category.name)
                }

                if (poster.isFavorite != isFavorite) {
                    poster.isFavorite = isFavorite
                    changed = true
                }
                if (poster.isHidden != isHidden) {
                    poster.isHidden = isHidden
                    changed = true
                }
                val nextType = poster.resolvePosterType(category.name)
                if (poster.posterType != nextType) {
                    poster.posterType = nextType
                    changed = true
                }
            }
        }

        // When no category holds the poster, the caller's source item, cloned under sourceCat, is
        // used instead.
        val effectivePoster = syncedPoster ?: source?.clonePoster(sourceCat)
        // The call is placed before the || so it still runs when changed is already true.
        changed = syncFavoriteCategory(
            posterId = posterId,
            isFavorite = isFavorite,
            fallbackPoster = effectivePoster
        ) || changed

        if (changed) {
            touch()
        }
        return changed
    }

    private fun syncFavoriteCategory(
        posterId: Int,
        isFavorite: Boolean,
        fallbackPoster: ShopPosterItem?
    ): Boolean {
        var changed = false

        // A missing favorite category is appended as 已收藏 only when favoriting; unfavoriting then
        // has nothing to remove.
        val favoriteIndex = categoryList.indexOfFirst { it.name.isFavoriteCategory() }
            .takeIf { it >= 0 }
            ?: if (isFavorite) {
                changed = true
                // Its id is the old list size, which is the index it lands at.
                categoryList = categoryList + ShopPosterCategory(
                    id = categoryList.size,
                    name = "已收藏"
                )
                categoryList.lastIndex
            } else {
                -1
            }

        if (favoriteIndex < 0) return changed

        val favoriteCategory = categoryList[favoriteIndex]
        val currentPosters = favoriteCategory.list.toMutableList()
        val existingIndex = currentPosters.indexOfFirst { it.posterId == posterId }

        if (isFavorite) {
            when {
                existingIndex >= 0 -> {
                    val existing = currentPosters[existingIndex]
                    if (!existing.isFavorite) {
                        existing.isFavorite = true
                        changed = true
                    }
                    val nextType = existing.resolvePosterType("已收藏")
                    if (existing.posterType != nextType) {
                        existing.posterType = nextType
                        changed = true
                    }
                }

                // A poster not yet in the favorite category is inserted at the top; with no
                // fallback poster, nothing is added.
                fallbackPoster != null -> {
                    currentPosters.add(
                        0,
                            fallbackPoster
                                .clonePoster("已收藏")
                                .copy(
                                    isFavorite = true
                                )
                                .also {
                                    it.posterType = it.resolvePosterType("已收藏")
                                }
                        )
                    changed = true
                }
            }
        } else if (existingIndex >= 0) {
            currentPosters.removeAt(existingIndex)
            changed = true
        }

        if (changed) {
            // Only the favorite category is replaced by a copy holding the edited list, and
            // categoryList gets a new list reference.
            categoryList = categoryList.toMutableList().apply {
                this[favoriteIndex] = this[favoriteIndex].copy(list = currentPosters)
            }
        }
        return changed
    }
}

/**
 * Any name containing the substring counts, not only the exact 已收藏.
 */
internal fun String.isFavoriteCategory(): Boolean = contains("收藏")
