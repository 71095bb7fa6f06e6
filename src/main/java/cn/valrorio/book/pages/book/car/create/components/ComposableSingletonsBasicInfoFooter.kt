package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable

/**
 * Holds shared composable lambdas as single instances, so every caller gets the same object rather
 * than a new one on each recomposition.
 */
internal object `ComposableSingletons$BasicInfoFooterKt` {
    /**
     * Empty bodies render nothing; they fill composable slots that must be supplied but have no
     * content.
     */
    internal val `lambda$-963063904`: @Composable () -> Unit = @Composable {  }

    internal val `lambda$252390391`: @Composable () -> Unit = @Composable {  }

    internal val `lambda$264915978`: @Composable () -> Unit = @Composable {  }

    internal val `lambda$1248246721`: @Composable () -> Unit = @Composable {  }

    internal val `lambda$-1545246741`: @Composable () -> Unit = @Composable {  }

    internal val `lambda$955234969`: @Composable () -> Unit = @Composable {  }

    internal val `lambda$-904827499`: @Composable () -> Unit = @Composable {  }

    internal val `lambda$414749929`: @Composable () -> Unit = @Composable {  }

    internal val `lambda$1028707958`: @Composable () -> Unit = @Composable {  }

    /**
     * Only entry here with content: it shows AssessPrice wherever this slot is used.
     */
    internal val `lambda$68870369`: @Composable () -> Unit = @Composable {
        AssessPrice()
    }

    internal val `lambda$-1005835242`: @Composable () -> Unit = @Composable {  }

    internal val `lambda$1017189539`: @Composable () -> Unit = @Composable {  }
}
