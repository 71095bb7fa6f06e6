/*
 * Zero-argument action that calls onTutorials with the captured daily state and navigation
 * callback.
 */
package cn.valrorio.book.pages.home.components

class TutorialsAction(
    private val dailyState: DailyPageState,
    private val onNavigate: (String, Map<String, Any?>) -> Unit
) : () -> Unit {
    override fun invoke() {
        onTutorials(dailyState, onNavigate)
    }
}
