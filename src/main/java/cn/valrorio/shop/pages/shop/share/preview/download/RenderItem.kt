/*
 * Builds one render item from the state's payload, a base template and a car item at an index, and
 * gives null if building throws.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

internal suspend fun renderItem(
    state: PreviewDownloadState,
    baseTemplate: PreviewDownloadTemplateItem,
    item: PreviewDownloadCarItem,
    index: Int
) = runCatching {
    buildDownloadRenderItem(
        payload = state.payload,
        baseTemplate = baseTemplate,
        item = item,
        index = index
    )
}.getOrNull()
