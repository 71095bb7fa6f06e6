/*
 * Resolves the image url with the same plain preview style.
 */
package cn.valrorio.discover.pages.discover.citywide.details

suspend fun DetailImageItem.previewImageStyle9(): String {
    return resolveCitywideImageStyle(url, "x-oss-process=style/preview")
}
