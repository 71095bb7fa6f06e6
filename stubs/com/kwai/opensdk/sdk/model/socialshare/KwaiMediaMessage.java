// Stand-in for the Kuaishou open SDK's message card: title, description, cover bytes and the page.
package com.kwai.opensdk.sdk.model.socialshare;

public class KwaiMediaMessage {

    public String title;
    public String description;
    public byte[] thumbData;
    public KwaiWebpageObject mediaObject;
}
