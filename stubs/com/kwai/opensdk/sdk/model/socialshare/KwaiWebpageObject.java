// Stand-in for the Kuaishou open SDK's web page object of a shared message.
package com.kwai.opensdk.sdk.model.socialshare;

public class KwaiWebpageObject {

    public String webpageUrl;
}
