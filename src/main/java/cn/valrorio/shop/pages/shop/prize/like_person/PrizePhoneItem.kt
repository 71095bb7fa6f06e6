package cn.valrorio.shop.pages.shop.prize.like_person

// region Local models
private data class PrizePhoneItem(
    val phone: String = "",
    val name: String = "",
)
// endregion
