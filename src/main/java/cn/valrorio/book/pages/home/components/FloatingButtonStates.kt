package cn.valrorio.book.pages.home.components

/**
 * 首页三个浮动按钮显隐与颜色状态。
 *
 * @param daily 日常记账按钮显隐与颜色。
 * @param stock 库存管理按钮显隐与颜色。
 * @param sold 已售账单按钮显隐与颜色。
 */
internal data class FloatingButtonStates(
    val daily: FloatingActionBarButtonState,
    val stock: FloatingActionBarButtonState,
    val sold: FloatingActionBarButtonState
)
