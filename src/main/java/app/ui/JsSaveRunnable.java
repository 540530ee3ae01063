/*
 * Answers a page request with an empty reply by evaluating onMessageReceive with the payload's id
 * and '' in the bridge's WebView. The selector changes only the log prefix and the JsResultLogger
 * selector: 0 uses 1, 1 uses 4, and any other value uses 5.
 */
package app.ui;

import android.util.Log;

import de.raltelix.hsk.content.PayloadWithData;

public final class JsSaveRunnable implements Runnable {
    /**
     * Equal to 2, so it selects the default branch; 2 is also the value ListenerBinder passes
     * after writing lastChangeDate.
     */
    public static final int AUFMASS_DATA_SAVED = 2;
    public final int selector;
    public final PayloadWithData payload;
    public final AufmassWebFragment.JsBridge webHost;

    public JsSaveRunnable(PayloadWithData payloadWithData, AufmassWebFragment.JsBridge jsBridge, int selector) {
        this.selector = selector;
        this.payload = payloadWithData;
        this.webHost = jsBridge;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                PayloadWithData payloadWithData = this.payload;
                AufmassWebFragment.JsBridge jsBridge = this.webHost;
                // With id p7 this is onMessageReceive('p7', ''); so the page receives an empty
                // string as the message.
                String script = "onMessageReceive('" + payloadWithData.getId() + "', '');";
                Log.d(jsBridge.tag, "before posting message to container...: " + script);
                jsBridge.webView.evaluateJavascript(script, new JsResultLogger(jsBridge, 1));
                return;
            case 1:
                PayloadWithData payloadWithData2 = this.payload;
                AufmassWebFragment.JsBridge jsBridge2 = this.webHost;
                String script2 = "onMessageReceive('" + payloadWithData2.getId() + "', '');";
                Log.d(jsBridge2.tag, "saveButtonClicked - before posting message to container...: " + script2);
                jsBridge2.webView.evaluateJavascript(script2, new JsResultLogger(jsBridge2, 4));
                return;
            default:
                PayloadWithData payloadWithData3 = this.payload;
                AufmassWebFragment.JsBridge jsBridge3 = this.webHost;
                String script3 = "onMessageReceive('" + payloadWithData3.getId() + "', '');";
                Log.d(jsBridge3.tag, "changeDataFir - before posting message to container...: " + script3);
                jsBridge3.webView.evaluateJavascript(script3, new JsResultLogger(jsBridge3, 5));
                return;
        }
    }
}
