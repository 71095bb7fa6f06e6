/*
 * Wraps a navigation callback so that invoking it runs openRecords with that callback.
 */
package cn.valrorio.discover.pages.discover.qimoyi.qimoyi

internal class QimoyiScreenOpenRecordsAction(
  private val onNavigate: (String, Map<String, Any>) -> Unit,
) : () -> Unit {
  public override fun invoke() {
    openRecords(onNavigate)
  }
}
