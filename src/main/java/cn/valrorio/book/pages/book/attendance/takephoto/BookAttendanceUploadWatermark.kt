package cn.valrorio.book.pages.book.attendance.takephoto

import cn.valrorio.common.services.OssService
import cn.valrorio.common.services.UploadResult

import java.io.File

/** 将带水印的照片上传到 OSS。 */
private suspend fun uploadWatermark(watermarkFile: File): UploadResult = OssService.instance.uploadImage(watermarkFile.absolutePath)
