package cn.valrorio.book.pages.book.car.album.temp_img

/** 过滤结果：可接受的 URI 与超大文件数 */
internal data class UriFilterResult(
    val accepted: List<String>,
    val oversizeCount: Int
)
