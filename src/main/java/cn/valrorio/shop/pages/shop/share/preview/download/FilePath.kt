package cn.valrorio.shop.pages.shop.share.preview.download

import android.content.Context
import cn.valrorio.shop.pages.shop.share.render.exportPosterCssDataToFile

/**
 * 将渲染项的海报数据导出为图片文件，返回文件路径
 */
suspend fun filePath(
    context: Context,
    item: PreviewDownloadRenderItem,
    index: Int
): String = exportPosterCssDataToFile(
    context = context,
    cssData = item.cssData,
    filePrefix = "share_batch_${item.sbId}_$index"
)
