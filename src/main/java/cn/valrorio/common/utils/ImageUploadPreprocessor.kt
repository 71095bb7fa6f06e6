package cn.valrorio.common.utils

private const val IMAGE_UPLOAD_MAX_DIMENSION = 4096
private const val IMAGE_UPLOAD_LONG_MAX_PIXELS = 24_000_000L
private const val IMAGE_UPLOAD_LONG_RATIO = 3.0
private const val IMAGE_UPLOAD_MAX_PIXELS = 12_000_000L
/**
 * 20 × 1024 × 1024 = 20,971,520 bytes.
 */
private const val IMAGE_UPLOAD_MAX_SOURCE_BYTES = 20L * 1024L * 1024L
private const val IMAGE_UPLOAD_COPY_BUFFER_SIZE = 128 * 1024
/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
 */
private const val IMAGE_UPLOAD_STALE_FILE_MS = 24L * 60L * 60L * 1000L
private const val IMAGE_UPLOAD_JPEG_QUALITY = 92
