package app.ui

import android.util.Log
import java.net.HttpURLConnection.HTTP_OK
import p1.d0_2
import p1.z_2
import v1.a_2

// Logs whether the change-log version update on the server succeeded.
internal object ChangeLogResponseHandler : (z_2, d0_2, a_2<*, *>) -> Unit {
  override fun invoke(request : z_2, response : d0_2, result : a_2<*, *>) {
    // Only status 200 counts as success; any other code, including other 2xx codes, is logged as a
    // failure.
    if (response.b == HTTP_OK)
      Log.d("NetUtils", "ensureLogin:getUser: updating aufmassAppChangeLogVersion SUCCESS")
    else
      Log.e("NetUtils", "ensureLogin:getUser: updating aufmassAppChangeLogVersion FAILURE")
  }
}
