/*
 * Completion handler for an asynchronous request. Only the response status code decides between a
 * debug log and an error log. The request and result are not read.
 */
package app.ui

import android.util.Log
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import java.net.HttpURLConnection.HTTP_OK

// Logs whether the change-log version update on the server succeeded.
internal object ChangeLogResponseHandler : (Request, Response, Result<*, *>) -> Unit {
  override fun invoke(request : Request, response : Response, result : Result<*, *>) {
    // Only exactly 200 counts as success; any other code, including other 2xx codes, is logged as
    // failure.
    if (response.statusCode == HTTP_OK)
      Log.d("NetUtils", "ensureLogin:getUser: updating aufmassAppChangeLogVersion SUCCESS")
    else
      Log.e("NetUtils", "ensureLogin:getUser: updating aufmassAppChangeLogVersion FAILURE")
  }
}
