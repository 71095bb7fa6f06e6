package cn.valrorio.book.pages.book.customer.customer.components.customer_item

/**
 * 客户信息展示结果
 * Customer info display result.
 *
 * @property tip 提示文字 / tip text
 * @property lines 分组的文本行 / grouped text lines
 */
internal data class CustomerInfoResult(
    val tip: String = "",
    val lines: List<List<String>> = emptyList(),
)
