/*
 * Prepares an image file for upload, passing a byte limit to the preprocessor only when one is
 * given.
 */
package cn.valrorio.common.services

import android.content.Context

import cn.valrorio.common.utils.ImageUploadPreprocessor
import cn.valrorio.common.utils.PreparedUploadImage

internal suspend fun prepareUploadImage(maxUploadBytes: Long?, context: Context, filePath: String): PreparedUploadImage =
	if (maxUploadBytes == null) {
		ImageUploadPreprocessor.prepare(context, filePath)
	} else {
		ImageUploadPreprocessor.prepare(context, filePath, maxUploadBytes)
	}
