// Stand-in for the Baidu sign-in SDK's web page activity (WebViewActivity); only the type is used.
package com.baidu.oauth.sdkbqt.view;

import android.app.Activity;

public class WebViewActivity extends Activity {
}
