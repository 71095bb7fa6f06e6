/*
 * Decodes a photo, applies its EXIF orientation and an optional horizontal mirror, center-crops it
 * to 9:16, scales it to a width clamped between 720 and 1440 pixels, draws white time and date
 * text at the top-left, and writes a JPEG into the output directory.
 * resolveAttendanceWatermarkScale separately estimates a text scale from the photo's displayed
 * pixel width per screen dp. Both functions first read only the image bounds, then the EXIF
 * orientation. Any decode, transform or write failure returns null instead of throwing.
 */
package cn.valrorio.book.pages.book.attendance

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.media.ExifInterface
import java.io.File

/** 考勤水印文字相对截图主体额外放大比例 */
private const val ATTENDANCE_WATERMARK_VISUAL_SCALE = 1.25

/**
 * Returns displayed pixels per dp times the visual scale, clamped to 1..12; e.g. a 3000x4000 file
 * tagged ROTATE_90 on a 360 dp screen gives 4000/360 × 1.25 ≈ 13.9, clamped to 12.
 */
fun resolveAttendanceWatermarkScale(imageFile: File, screenWidthDp: Int): Double {
    val safeDp = screenWidthDp.coerceAtLeast(1)
    val baseScale = 1080.0 / safeDp.toDouble()
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(imageFile.absolutePath, bounds)
    // Unreadable or non-image files return the base value as is, with neither the 1.25 factor nor
    // the clamp applied.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
        return baseScale
    }
    val orientation =
        runCatching {
            ExifInterface(imageFile.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    val displayWidth =
        when (orientation) {
            // For quarter-turn orientations the stored height is what appears as width once the
            // photo is shown upright.
            ExifInterface.ORIENTATION_ROTATE_90,
            ExifInterface.ORIENTATION_ROTATE_270,
            ExifInterface.ORIENTATION_TRANSPOSE,
            ExifInterface.ORIENTATION_TRANSVERSE -> bounds.outHeight
            else -> bounds.outWidth
        }
    val derivedScale = displayWidth.toDouble() / safeDp.toDouble()
    return (if (derivedScale.isFinite() && derivedScale > 0) derivedScale else baseScale)
        .times(ATTENDANCE_WATERMARK_VISUAL_SCALE)
        .coerceIn(1.0, 12.0)
}

fun createAttendanceWatermarkedImage(
    imageFile: File,
    outputDir: File,
    screenWidthPixels: Int,
    screenWidthDp: Int,
    date: String,
    time: String,
    week: String,
    mirror: Boolean
): File? {
    if (!imageFile.exists()) return null
    val targetWidth = screenWidthPixels.coerceIn(720, 1440)
    // Height always keeps a 16:9 ratio to width, e.g. 1080 wide gives 1920 tall.
    val targetHeight = targetWidth * 16 / 9
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(imageFile.absolutePath, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sampleSize = 1
    // Doubles the power-of-two sample size while both halved sides stay at least targetWidth; e.g.
    // 4000x3000 with a targetWidth of 1080 stops at 2 and decodes 2000x1500.
    while (bounds.outWidth / (sampleSize * 2) >= targetWidth && bounds.outHeight / (sampleSize * 2) >= targetWidth) {
        sampleSize *= 2
    }
    val options =
        BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
    val sourceBitmap =
        try {
            BitmapFactory.decodeFile(imageFile.absolutePath, options)
        } catch (e: Throwable) {
            null
        } ?: return null
    // 始终指向当前持有的中间位图，异常或结束时统一回收
    var bitmap: Bitmap? = sourceBitmap
    try {
        val orientation =
            runCatching {
                ExifInterface(imageFile.absolutePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        // The EXIF matrix may return a new bitmap, so the source is recycled only when a different
        // object comes back.
        val oriented =
            Matrix().run {
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
                    // Transpose and transverse are each a quarter turn followed by a horizontal
                    // flip, because postScale is applied after the rotation.
                    ExifInterface.ORIENTATION_TRANSPOSE -> {
                        postRotate(90f)
                        postScale(-1f, 1f)
                    }
                    ExifInterface.ORIENTATION_TRANSVERSE -> {
                        postRotate(270f)
                        postScale(-1f, 1f)
                    }
                }
                if (!isIdentity) {
                    Bitmap.createBitmap(
                        sourceBitmap,
                        0,
                        0,
                        sourceBitmap.width,
                        sourceBitmap.height,
                        this,
                        true
                    ).also {
                        if (it != sourceBitmap) sourceBitmap.recycle()
                    }
                } else {
                    sourceBitmap
                }
            }
        // Reassigned after each step so the finally block recycles only the bitmap still alive,
        // never one recycled earlier.
        bitmap = oriented
        val mirrored =
            if (mirror) {
                val matrix = Matrix().apply { postScale(-1f, 1f) }
                Bitmap.createBitmap(
                    oriented,
                    0,
                    0,
                    oriented.width,
                    oriented.height,
                    matrix,
                    true
                ).also { if (it != oriented) oriented.recycle() }
            } else {
                oriented
            }
        bitmap = mirrored
        val targetRatio = 9f / 16f
        val sourceRatio = mirrored.width.toFloat() / mirrored.height.toFloat()
        val cropWidth: Int
        val cropHeight: Int
        // An image wider than 9:16 keeps its full height and trims the sides; e.g. 1500x2000 crops
        // to 1125x2000 starting at x 187.
        if (sourceRatio > targetRatio) {
            cropHeight = mirrored.height
            cropWidth = (cropHeight * targetRatio).toInt().coerceAtMost(mirrored.width)
        } else {
            cropWidth = mirrored.width
            cropHeight = (cropWidth / targetRatio).toInt().coerceAtMost(mirrored.height)
        }
        val cropX = ((mirrored.width - cropWidth) / 2).coerceAtLeast(0)
        val cropY = ((mirrored.height - cropHeight) / 2).coerceAtLeast(0)
        val cropped = Bitmap.createBitmap(mirrored, cropX, cropY, cropWidth.coerceAtLeast(1), cropHeight.coerceAtLeast(1))
        if (cropped != mirrored) mirrored.recycle()
        bitmap = cropped
        bitmap = Bitmap.createScaledBitmap(cropped, targetWidth, targetHeight, true)
        if (bitmap != cropped) cropped.recycle()
        // Canvas drawing needs a mutable bitmap, so an immutable result is copied and the original
        // is recycled.
        if (!bitmap.isMutable) {
            val mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true) ?: return null
            if (mutable != bitmap) bitmap.recycle()
            bitmap = mutable
        }
        val canvas = Canvas(bitmap)
        // Text sizes and offsets are dp-style values multiplied by output pixels per screen dp.
        val scale = targetWidth.toFloat() / screenWidthDp.coerceAtLeast(1).toFloat()
        val margin = 15f * scale
        val timeBottom = 40f * scale
        val timePaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 25f * scale
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
        val datePaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 14f * scale
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
        // Subtracting the negative ascent places the top of each text line, not its baseline, at
        // the given offset.
        val timeY = timeBottom - timePaint.fontMetrics.ascent
        val dateY = timeBottom + (30f * scale) - datePaint.fontMetrics.ascent
        canvas.drawText(time, margin, timeY, timePaint)
        canvas.drawText("$date $week", margin, dateY, datePaint)
        if (!outputDir.exists() && !outputDir.mkdirs()) return null
        val outputFile = File(outputDir, "attendance_watermark_${System.currentTimeMillis()}.jpg")
        // A return inside use still closes the stream, and the finally block then recycles the
        // bitmap.
        outputFile.outputStream().buffered().use {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 98, it)) return null
        }
        return outputFile
    } catch (e: Throwable) {
        return null
    } finally {
        if (bitmap != null && !bitmap.isRecycled) bitmap.recycle()
    }
}
