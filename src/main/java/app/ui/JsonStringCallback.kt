package app.ui

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.google.gson.Gson

/**
 * Called when server does not return a simple string,
 * but a json enclosed string.
 *
 * @param callback OnResult handler with nullabe String.
 */
class JsonStringCallback(private val callback: (String?) -> Unit) : Function3<Request, Response, Result<String, FuelError>, Unit> {

    /**
     * The body is a JSON string literal. For example, "\"abc\"" decodes to abc. On failure
     * component1 is null and the callback receives null.
     */
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        var jsonString: String? = result.component1()
        if (jsonString != null) {
            jsonString = Gson().fromJson(jsonString, String::class.java)
        }
        callback(jsonString)
    }

}
