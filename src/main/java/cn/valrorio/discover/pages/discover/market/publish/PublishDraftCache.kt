/*
 * Keeps one in-memory draft; restore yields a blank form when nothing is saved or after clear.
 */
package cn.valrorio.discover.pages.discover.market.publish

object PublishDraftCache {
  private var draft: PublishClueState? = null

  fun restore(): PublishClueState = draft ?: PublishClueState()

  fun save(state: PublishClueState) {
    draft = state
  }

  fun clear() {
    draft = null
  }
}
