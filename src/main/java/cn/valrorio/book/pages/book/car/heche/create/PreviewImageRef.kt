/*
 * Binds the keyboard controller and entry state into an Int callback that passes each index to
 * previewImage.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.common.components.KeyboardCustomController

internal class PreviewImageRef(
  private val moneyKeyboardController: KeyboardCustomController,
  private val heche: MutableState<HecheEntry>
) : Function1<Int, Unit> {
  override fun invoke(p1: Int) {
    // The controller goes first, ahead of the entry.
    previewImage(moneyKeyboardController, heche, p1)
  }

}
