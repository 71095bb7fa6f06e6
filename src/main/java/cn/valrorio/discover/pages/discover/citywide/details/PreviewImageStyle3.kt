/*
 * Resolves the image url with the width-500 preview style parameter.
 */
package cn.valrorio.discover.pages.discover.citywide.details

suspend fun DetailImageItem.previewImageStyle3(): String {
    return resolveCitywideImageStyle(url, "x-oss-process=style/preview-w500")
}
