// Stand-in for the WebView package that a device has installed and Robolectric lacks: Capacitor's Bridge
// checks its version at start. Applied through robolectric.properties.
package com.velberio.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowInstalledWebView extends ShadowWebView {

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "120.0.0.0";
        return info;
    }
}
