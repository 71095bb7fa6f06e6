package cn.valrorio.shop.pages.shop.share.preview.poster

import cn.valrorio.common.services.OssService

/** 将图片上传对象存储并返回去除首尾空白的 URL。 */
internal suspend fun printUrl(filePath: String): String =
    OssService.getInstance().uploadImage(filePath).url.trim()
