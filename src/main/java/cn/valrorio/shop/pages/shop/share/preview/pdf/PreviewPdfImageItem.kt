package cn.valrorio.shop.pages.shop.share.preview.pdf

/**
 * PreviewPdfImageItem - 预览 PDF 图片明细
 *
 * @property url 图片地址
 */
internal data class PreviewPdfImageItem(val url: String = "")
