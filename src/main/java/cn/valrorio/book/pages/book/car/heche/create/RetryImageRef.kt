package cn.valrorio.book.pages.book.car.heche.create

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Binds imageUploadKey up front so callers pass only the second string argument, forwarding both
 * to retryImage.
 */
private class RetryImageRef(
  private val imageUploadKey: String
) : FunctionReferenceImpl(
      1,
      Intrinsics.Kotlin::class.java,
      "retryImage",
      "BookCarHecheCreateCreatePage\$retryImage(Ljava/lang/String;Ljava/lang/String;)V",
      0
  ), Function1<String, Unit> {
  override fun invoke(p1: String) {
    retryImage(imageUploadKey, p1)
  }

}
