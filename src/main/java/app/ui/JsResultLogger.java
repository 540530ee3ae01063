/*
 * Logs the value returned by a WebView script evaluation, prefixed with a label for the call that
 * produced it. The selector fixed at construction picks the label. Callers pair selectors with
 * scripts: 0 for image data, 2, 3 and 6 from JsMessageRunnable, and 1, 4 and 5 from
 * JsSaveRunnable.
 */
package app.ui;

import android.util.Log;
import android.webkit.ValueCallback;

public final class JsResultLogger implements ValueCallback {
    public final int selector;
    public final AufmassWebFragment.JsBridge owner;

    public JsResultLogger(AufmassWebFragment.JsBridge jsBridge, int selector) {
        this.selector = selector;
        this.owner = jsBridge;
    }

    @Override
    public final void onReceiveValue(Object value) {
        switch (this.selector) {
            case 0:
                AufmassWebFragment.JsBridge jsBridge = this.owner;
                String result = (String) value;
                Log.d(jsBridge.tag, "getImageData.evaluateJavascript: " + result);
                return;
            // Selectors 1 and 2 share the getProductData label, and 3 shares onInit with every
            // value above 5, so the log alone does not tell those callers apart.
            case 1:
                AufmassWebFragment.JsBridge jsBridge2 = this.owner;
                String result2 = (String) value;
                Log.d(jsBridge2.tag, "getProductData.evaluateJavascript: " + result2);
                return;
            case 2:
                AufmassWebFragment.JsBridge jsBridge3 = this.owner;
                String result3 = (String) value;
                Log.d(jsBridge3.tag, "getProductData.evaluateJavascript: " + result3);
                return;
            case 3:
                AufmassWebFragment.JsBridge jsBridge4 = this.owner;
                String result4 = (String) value;
                Log.d(jsBridge4.tag, "onInit.evaluateJavascript: " + result4);
                return;
            case 4:
                AufmassWebFragment.JsBridge jsBridge5 = this.owner;
                String result5 = (String) value;
                Log.d(jsBridge5.tag, "saveButtonClicked.evaluateJavascript: " + result5);
                return;
            case 5:
                AufmassWebFragment.JsBridge jsBridge6 = this.owner;
                String result6 = (String) value;
                Log.d(jsBridge6.tag, "changeDataFir.evaluateJavascript: " + result6);
                return;
            default:
                AufmassWebFragment.JsBridge jsBridge7 = this.owner;
                String result7 = (String) value;
                Log.d(jsBridge7.tag, "onInit.evaluateJavascript: " + result7);
                return;
        }
    }
}
