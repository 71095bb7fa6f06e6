/*
 * Wraps the edit flow for one score car as a no-argument callback. When invoked, it forwards its
 * captured state, scope, navigation, logger and item to openScoreEdit.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class ScoreCarEditAction(
    private val item: ScoreCarItem,
    private val state: ScoreCarsState,
    private val scope: CoroutineScope,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val logger: Logger
) : () -> Unit {
    override fun invoke() {
        openScoreEdit(state, scope, onNavigate, logger, item)
    }
}
