// Stand-in for the Kuaishou open SDK's media of a publish request: media URIs and a tag.
package com.kwai.opensdk.sdk.model.postshare;

import java.util.ArrayList;

public class PostShareMediaInfo {

    public ArrayList<String> mMultiMediaAssets;
    public String mTag;
}
