/*
 * Uploads up to remain local images in order and returns the URLs that came back non-blank.
 */
package cn.valrorio.discover.pages.discover.citywide.evaluation

import cn.valrorio.common.services.OssService

import kotlinx.coroutines.CoroutineScope

internal class UploadImagesTask(
    private val uris: List<String>,
    private val remain: Int
) : suspend CoroutineScope.() -> List<String> {
    override suspend operator fun invoke(scope: CoroutineScope): List<String> {
        // A remain of 0 yields an empty list, and a negative remain makes take throw.
        return uris.take(remain).mapNotNull { path ->
            runCatching { OssService.getInstance().uploadImage(path).url }.getOrNull()?.takeIf { it.isNotBlank() }
        }
    }

}
