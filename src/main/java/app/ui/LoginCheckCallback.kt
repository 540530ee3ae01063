package app.ui

import android.app.Activity
import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import de.raltelix.hsk.content.UserContent

/**
 * Checks the response for the login status:
 * on 200 the app user is requested from /user/getAppUser,
 * if 401 or 403 or 406 is returned, the user is logged out.
 *
 * @param callback Called with Boolean value.
 * @constructor Creates the class instance to check response for login status.
 */
class LoginCheckCallback(private val activity: Activity, private val callback: (Boolean) -> Unit) : (Request, Response, Result<String, FuelError>) -> Unit {
    /**
     * On 200 the app user is fetched, and that result goes to the callback through
     * StatusToBooleanCallback. Every other status reaches the callback with false.
     */
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        val statusCode = response.statusCode
        if (statusCode == 200) {
            NetUtils.getAsync("https://www.backend.example/user/getAppUser", UserResponseHandler(activity, StatusToBooleanCallback(callback)))
        }
        // 401, 403 and 406 log out all users before the callback runs.
        else if (statusCode == 401 || statusCode == 403 || statusCode == 406) {
            Log.d("NetUtils", "ensureLogin: user seems to be deleted on server: logout this user!")
            UserContent.logoutAll(activity)
            callback(false)
        } else {
            callback(false)
        }
    }
}
