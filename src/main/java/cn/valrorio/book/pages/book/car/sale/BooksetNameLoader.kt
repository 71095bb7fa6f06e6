package cn.valrorio.book.pages.book.car.sale

/**
 * 加载账本名称
 */
internal suspend fun loadBooksetName(targetBooksetId: Long): String =
    loadSaleBooksetName(targetBooksetId)
