// Stand-in for the Douyin open SDK's handler of the result intents that the Douyin app sends back.
// With no Douyin app on the device no result comes back, so the stand-in never calls it.
package com.bytedance.sdk.open.aweme.common.handler;

public interface IApiEventHandler {
}
