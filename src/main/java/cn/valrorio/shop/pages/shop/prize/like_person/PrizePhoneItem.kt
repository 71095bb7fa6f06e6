package cn.valrorio.shop.pages.shop.prize.like_person

// region Local models
data class PrizePhoneItem(
    val phone: String = "",
    val name: String = "",
)
// endregion
