package app.selbefen.data

/**
 * A failed API call: an error response with its status [code], or code 0 for an
 * invalid server address. The message is the server's `detail` text when present.
 */
class ApiException(
    val code: Int,
    message: String,
    val retryAfterSeconds: Int? = null,
) : Exception(message)
