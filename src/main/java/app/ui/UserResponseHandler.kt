/*
 * Handles the get-user response. On status 200 it parses the body into a UserSkel and compares its
 * change-log version with the locally cached user. A higher local version is pushed back to the
 * server, and then the new user is cached. The status code goes to the callback in every case.
 */
package app.ui

import android.app.Activity
import android.util.Log
import com.google.gson.Gson
import de.raltelix.hsk.content.UserContent
import de.raltelix.hsk.content.UserSkel
import java.net.HttpURLConnection.HTTP_OK
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class UserResponseHandler(private val activity : Activity, private val callback : (Int) -> Unit) : (Request, Response, Result<*, *>) -> Unit {
  override fun invoke(request: Request, response: Response, result: Result<*, *>) {
    Log.d("NetUtils", "ensureLogin:getUser: request =  " + request)
    Log.d("NetUtils", "ensureLogin:getUser: response =  " + response)
    Log.d("NetUtils", "ensureLogin:getUser: result =  " + result)
    Log.d("NetUtils", "ensureLogin:getUser: statusCode =  " + response.statusCode)
    Log.d("NetUtils", "ensureLogin:getUser: cookies present =  " + (NetUtils.cookies != null))
    val statusCode = response.statusCode
    if (statusCode == HTTP_OK) {
      // On 200 the body is read as JSON text and parsed into a UserSkel.
      val newSkel = Gson().fromJson(result.get() as String, UserSkel::class.java)
      val oldSkel = UserContent.getCurrentUser(activity)
      Log.d("NetUtils", "ensureLogin:getUser: current-user: " + newSkel )
      Log.d("NetUtils", "ensureLogin:getUser: old-user: " + oldSkel )
      // A newer change-log version known locally is pushed back to the server. Versions compare
      // as numbers; a missing one counts as 0.
      if (oldSkel != null && (oldSkel.aufmassAppChangeLogVersion?.toLongOrNull() ?: 0) > (newSkel.aufmassAppChangeLogVersion?.toLongOrNull() ?: 0)) {
        Log.d("NetUtils", "ensureLogin:getUser: updating aufmassAppChangeLogVersion on server to: " + oldSkel.aufmassAppChangeLogVersion )
        // The cached copy keeps the higher version; for example, local 5 and server 3 cache 5
        // while the server update runs.
        newSkel.aufmassAppChangeLogVersion= oldSkel.aufmassAppChangeLogVersion
        // The update first needs a session key, which is fetched and then handed to
        // ChangeLogVersionUpdater.
        NetUtils.getAsync("https://www.company.example/json/skey", JsonStringCallback(ChangeLogVersionUpdater(oldSkel)))
      }
      UserContent.cacheUserData(activity, newSkel)
    } else {
      Log.d("NetUtils", "ensureLogin:getUser: failed")
    }
    // Runs on failures too, so callers receive every status code.
    callback(statusCode)
  }
}
