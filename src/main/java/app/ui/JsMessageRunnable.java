/*
 * Sends a message back into the WebView page by evaluating onMessageReceive with the payload's id
 * and a message, then hands the script's result to a JsResultLogger. The selector picks the log
 * text and the logger selector: 0 uses 2, 1 uses 3, 2 uses 0, and any other value uses 6. It is a
 * Runnable so callers can post it to the WebView's thread.
 */
package app.ui;

import android.util.Log;

import de.raltelix.hsk.content.PayloadWithData;

public final class JsMessageRunnable implements Runnable {
    public final int selector;
    public final PayloadWithData payload;
    public final String message;
    public final AufmassWebFragment.JsBridge webHost;

    public JsMessageRunnable(PayloadWithData payloadWithData, String message, AufmassWebFragment.JsBridge jsBridge, int selector) {
        this.selector = selector;
        this.payload = payloadWithData;
        this.message = message;
        this.webHost = jsBridge;
    }

    @Override
    public final void run() {
        // Cases 0, 1 and default build the same script and differ only in the logger selector they
        // pass.
        switch (this.selector) {
            case 0:
                PayloadWithData payloadWithData = this.payload;
                String message = this.message;
                AufmassWebFragment.JsBridge jsBridge = this.webHost;
                // The message is inserted unquoted, so it must already be a JavaScript expression.
                // For example, id a1 with message {"n":1} gives onMessageReceive('a1', {"n":1});.
                String script = "onMessageReceive('" + payloadWithData.getId() + "', " + message + ");";
                Log.d(jsBridge.tag, "before posting message to container...: " + script);
                jsBridge.webView.evaluateJavascript(script, new JsResultLogger(jsBridge, 2));
                return;
            case 1:
                PayloadWithData payloadWithData2 = this.payload;
                String message2 = this.message;
                AufmassWebFragment.JsBridge jsBridge2 = this.webHost;
                String script2 = "onMessageReceive('" + payloadWithData2.getId() + "', " + message2 + ");";
                Log.d(jsBridge2.tag, "before posting message to container...: " + script2);
                jsBridge2.webView.evaluateJavascript(script2, new JsResultLogger(jsBridge2, 3));
                return;
            case 2:
                PayloadWithData payloadWithData3 = this.payload;
                String message3 = this.message;
                AufmassWebFragment.JsBridge jsBridge3 = this.webHost;
                // Image data is passed as a quoted string literal
                String script3 = "onMessageReceive('" + payloadWithData3.getId() + "', '" + message3 + "');";
                // Logs only the script's length, not the image data itself.
                Log.d(jsBridge3.tag, "getImageData - before posting image: " + script3.length());
                jsBridge3.webView.evaluateJavascript(script3, new JsResultLogger(jsBridge3, 0));
                return;
            // Any selector above 2, or below 0, lands here.
            default:
                PayloadWithData payloadWithData4 = this.payload;
                String message4 = this.message;
                AufmassWebFragment.JsBridge jsBridge4 = this.webHost;
                String script4 = "onMessageReceive('" + payloadWithData4.getId() + "', " + message4 + ");";
                Log.d(jsBridge4.tag, "before posting message to container...: " + script4);
                jsBridge4.webView.evaluateJavascript(script4, new JsResultLogger(jsBridge4, 6));
                return;
        }
    }
}
