package app.ui;

import android.util.Log;
import android.webkit.ValueCallback;

import kotlin.jvm.internal.Intrinsics;

/**
 * Logs the result of a WebView script run, and selector picks the label. Every outcome only goes
 * to the debug log. Nothing is handed back to the caller.
 */
public final class JsResultLogger implements ValueCallback {
    public final int selector;
    public final AufmassWebFragment.JsBridge owner;

    public JsResultLogger(AufmassWebFragment.JsBridge jsBridge, int selector) {
        this.selector = selector;
        this.owner = jsBridge;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // Selectors 0 to 5 each have a label. Any other value, such as the 6 used by
        // JsMessageRunnable, falls to the default and logs as onInit.
        switch (this.selector) {
            case 0:
                AufmassWebFragment.JsBridge jsBridge = this.owner;
                // The WebView hands over the script's result as a JSON-encoded string, so a script
                // that returns nothing logs as "null".
                String result = (String) value;
                Intrinsics.checkNotNullParameter(jsBridge, "this$0");
                Log.d(jsBridge.tag, Intrinsics.stringPlus("getImageData.evaluateJavascript: ", result));
                return;
            case 1:
                AufmassWebFragment.JsBridge jsBridge2 = this.owner;
                String result2 = (String) value;
                Intrinsics.checkNotNullParameter(jsBridge2, "this$0");
                Log.d(jsBridge2.tag, Intrinsics.stringPlus("getProductData.evaluateJavascript: ", result2));
                return;
            // Cases 1 and 2 log under the same label, so the log cannot tell their lines apart.
            case 2:
                AufmassWebFragment.JsBridge jsBridge3 = this.owner;
                String result3 = (String) value;
                Intrinsics.checkNotNullParameter(jsBridge3, "this$0");
                Log.d(jsBridge3.tag, Intrinsics.stringPlus("getProductData.evaluateJavascript: ", result3));
                return;
            case 3:
                AufmassWebFragment.JsBridge jsBridge4 = this.owner;
                String result4 = (String) value;
                Intrinsics.checkNotNullParameter(jsBridge4, "this$0");
                Log.d(jsBridge4.tag, Intrinsics.stringPlus("onInit.evaluateJavascript: ", result4));
                return;
            case 4:
                AufmassWebFragment.JsBridge jsBridge5 = this.owner;
                String result5 = (String) value;
                Intrinsics.checkNotNullParameter(jsBridge5, "this$0");
                Log.d(jsBridge5.tag, Intrinsics.stringPlus("saveButtonClicked.evaluateJavascript: ", result5));
                return;
            case 5:
                AufmassWebFragment.JsBridge jsBridge6 = this.owner;
                String result6 = (String) value;
                Intrinsics.checkNotNullParameter(jsBridge6, "this$0");
                Log.d(jsBridge6.tag, Intrinsics.stringPlus("changeDataFir.evaluateJavascript: ", result6));
                return;
            default:
                AufmassWebFragment.JsBridge jsBridge7 = this.owner;
                String result7 = (String) value;
                Intrinsics.checkNotNullParameter(jsBridge7, "this$0");
                Log.d(jsBridge7.tag, Intrinsics.stringPlus("onInit.evaluateJavascript: ", result7));
                return;
        }
    }
}
