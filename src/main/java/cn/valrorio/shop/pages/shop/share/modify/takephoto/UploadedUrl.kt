package cn.valrorio.shop.pages.shop.share.modify.takephoto

import cn.valrorio.common.services.OssService

/** 上传本地路径的图片，返回去除首尾空白的地址 */
suspend fun uploadedUrl(composedPath: String): String =
    OssService.getInstance().uploadImage(composedPath).url.trim()
