package cn.valrorio.book.pages.book.car.authority

import androidx.compose.runtime.Composable

// Composable entry points for the car authority pages. Each one forwards its
// parameters and callbacks to the shared builder, which is declared elsewhere in the file.
@Composable
fun BookCarAuthorityAuthorityPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _,_ -> }
) {
    // Left at their defaults, back and navigation callbacks do nothing.
    CashbookCarAuthorityPageBuilder(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Same signature and defaults as the function above, so both names render the same page; change
 * their parameters together.
 */
@Composable
fun AuthorityPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _,_ -> }
) {
    CashbookCarAuthorityPageBuilder(params = params, onBack = onBack, onNavigate = onNavigate)
}
