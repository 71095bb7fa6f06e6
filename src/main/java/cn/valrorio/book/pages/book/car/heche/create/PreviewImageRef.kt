package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.common.components.KeyboardCustomController
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Function reference to previewImage that captures the keyboard controller and entry state,
 * leaving only the image index to the caller.
 */
private class PreviewImageRef(
  private val moneyKeyboardController: KeyboardCustomController,
  private val heche: MutableState<HecheEntry>
) : FunctionReferenceImpl(
      1,
      Intrinsics.Kotlin::class.java,
      "previewImage",
      "BookCarHecheCreateCreatePage\$previewImage(Lcn/valrorio/common/components/KeyboardCustomController;Landroidx/compose/runtime/MutableState;I)V",
      0
  ), Function1<Int, Unit> {
  /**
   * p1 is the index passed through as the last argument to previewImage.
   */
  override fun invoke(p1: Int) {
    previewImage(moneyKeyboardController, heche, p1)
  }

}
