/*
 * Uploads at most remain URIs one after another and drops any whose trimmed returned URL is empty.
 */
package cn.valrorio.discover.pages.discover.notepad.add

import cn.valrorio.common.services.OssService

internal suspend fun uploadChosenImages(uris: List<String>, remain: Int): List<String> {
    return uris.take(remain).mapNotNull { uri ->
        OssService.getInstance().uploadImage(uri).url.trim().takeIf { it.isNotEmpty() }
    }
}
