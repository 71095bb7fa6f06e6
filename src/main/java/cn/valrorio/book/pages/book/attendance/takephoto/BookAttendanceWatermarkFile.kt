package cn.valrorio.book.pages.book.attendance.takephoto

import android.content.Context

import cn.valrorio.book.pages.book.attendance.createAttendanceWatermarkedImage

import java.io.File

/** 在拍摄的照片上绘制日期、时间和星期水印，输出到缓存目录下的独立文件。 */
private fun createWatermarkFile(
    outputFile: File,
    context: Context,
    screenWidthDp: Int,
    captureMoment: TakephotoMoment,
    captureMirror: Boolean
) = createAttendanceWatermarkedImage(
    capturedFile = outputFile,
    outputDir = File(context.cacheDir, "attendance_takephoto_watermark"),
    imageDisplayWidthPx = context.resources.displayMetrics.widthPixels,
    screenWidthDp = screenWidthDp,
    dateText = captureMoment.date,
    timeText = captureMoment.time,
    weekText = captureMoment.week,
    mirrorHorizontally = captureMirror
)
