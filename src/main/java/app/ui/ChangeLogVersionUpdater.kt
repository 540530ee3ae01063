/*
 * With a session key, sends the wrapped UserSkel's aufmassAppChangeLogVersion to the server, and
 * ChangeLogResponseHandler logs the outcome; a null key is only logged.
 */
package app.ui

import android.util.Log
import de.raltelix.hsk.content.UserSkel

internal class ChangeLogVersionUpdater(private val skel : UserSkel) : (String?) -> Unit {
  override fun invoke(skey: String?) {
    if (skey == null)
      Log.d("NetUtils", "ensureLogin: Could not get skey!}")
    else
      NetUtils.getAsync("https://www.company.example/user/setAufmassAppChangeLogVersion/${skel.aufmassAppChangeLogVersion}?skey=${skey}",
          ChangeLogResponseHandler)
  }
}
