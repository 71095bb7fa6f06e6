// Stand-in for the Douyin open SDK's mini-program card shared to contacts.
package com.bytedance.sdk.open.aweme.base;

public class MicroAppObject {

    public String appId;
    public String title;
    public String path;
    public String query;
    public String imageId;
}
