/*
 * Uploads picked images one at a time through the OSS service, keeping the total at most five, and
 * returns the non-blank URLs.
 */
package cn.valrorio.discover.pages.discover.vin_error

import cn.valrorio.common.services.OssService
import cn.valrorio.common.services.UploadResult

internal suspend fun uploadNewImages(paths: List<String>, current: List<String>): List<String> {
    val uploaded = mutableListOf<String>()
    // Only fill up to 5 images in total
    val remain = 5 - current.size
    // With 3 current images and 4 paths, remain is 2, so only the first two paths upload.
    val list = paths.take(remain)
    for (i in list) {
        val res: UploadResult = OssService.getInstance().uploadImage(i)
        val img = res.url.takeIf { it.isNotBlank() }
        if (img != null) uploaded.add(img)
    }
    return uploaded
}
