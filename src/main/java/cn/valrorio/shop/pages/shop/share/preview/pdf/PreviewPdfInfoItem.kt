package cn.valrorio.shop.pages.shop.share.preview.pdf

/**
 * PreviewPdfInfoItem - 预览 PDF 信息明细
 *
 * @property label 标签
 * @property value 值
 * @property highlight 是否高亮显示值
 */
internal data class PreviewPdfInfoItem(
    val label: String, val value: String, val highlight: Boolean = false,
)
