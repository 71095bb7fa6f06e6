package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

/**
 * 图片上传项数据
 */
private data class AutobookSaleImageUpload(
    var url: String = "",
    var tmp: String = "",
    var ok: Boolean = false,
    var progress: Int = 0,
    var error: String = ""
)
