/*
 * Holds like-list page data as Compose state and splits its groups by whether they reached
 * likeCount. initPage parses a nested "data" entry if present, else the whole map, and replaces
 * detail only on a non-null parse; exceptions are logged and the previous detail is kept.
 */
package cn.valrorio.shop.pages.shop.prize.like_list

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.valrorio.core.utils.Logger

class PrizeLikeListState {
    private val logger = Logger("PrizeLikeList")

    var detail by mutableStateOf(PrizeLikeListData())
        private set

    /**
     * A group counts as reached only when its size equals likeCount exactly; with likeCount 3, a
     * group of 4 lands in unreachedList.
     */
    val reachedList: List<PrizeLikeGroup>
        get() = detail.likeList.filter { it.likes.size == detail.likeCount }

    val unreachedList: List<PrizeLikeGroup>
        get() = detail.likeList.filter { it.likes.size != detail.likeCount }

    fun initPage(params: Map<String, Any?>): Boolean {
        return try {
            val nextDetail = parseLikeDetail(params["data"] ?: params)
            if (nextDetail == null) {
                false
            } else {
                detail = nextDetail
                true
            }
        } catch (e: Exception) {
            logger.error("[PrizeLikeList] applyPageParams failed", e.message)
            false
        }
    }

}
