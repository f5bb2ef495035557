// Stand-in for the uni-app host SDK, which no registry serves: the JS callback of a module call.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
