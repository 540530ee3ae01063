package app.ui

import java.net.HttpURLConnection.HTTP_OK

// Maps an HTTP status code to success (200) or failure.
internal class StatusToBooleanCallback(private val callback : (Boolean) -> Unit) : (Int) -> Unit {
  override fun invoke(statusCode: Int) {
    // Any status other than 200, including other 2xx codes, yields false.
    if (statusCode != HTTP_OK) {
      callback(false)
    } else {
      callback(true)
    }
  }
}
