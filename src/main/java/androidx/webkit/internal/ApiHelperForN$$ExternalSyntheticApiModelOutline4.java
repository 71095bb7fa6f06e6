/*
 * Gives callers one static factory that creates a new platform TracingConfig.Builder.
 */
package androidx.webkit.internal;

import android.webkit.TracingConfig;

public final /* synthetic */ class ApiHelperForN$$ExternalSyntheticApiModelOutline4 {
    public static /* synthetic */ TracingConfig.Builder createTracingConfigBuilder() {
        // Each call returns a separate builder that is not yet configured.
        return new TracingConfig.Builder();
    }
}
