/*
 * Like total plus its groups; PrizeLikeListState compares each group's size against likeCount.
 */
package cn.valrorio.shop.pages.shop.prize.like_list

data class PrizeLikeListData(
    val likeCount: Int = 0,
    val likeList: List<PrizeLikeGroup> = emptyList(),
)
