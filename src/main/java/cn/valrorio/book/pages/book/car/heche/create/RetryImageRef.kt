/*
 * Adapts retryImage to a String callback, with imageUploadKey fixed and the argument passed
 * second.
 */
package cn.valrorio.book.pages.book.car.heche.create


internal class RetryImageRef(
  private val imageUploadKey: String
) : Function1<String, Unit> {
  override fun invoke(p1: String) {
    retryImage(imageUploadKey, p1)
  }

}
