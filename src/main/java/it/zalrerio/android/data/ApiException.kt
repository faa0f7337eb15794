/*
 * Reports a failed call as an IOException carrying a numeric status and an optional code string,
 * empty unless given.
 */
package it.zalrerio.android.data

import java.io.IOException

class ApiException(
    val statusCode: Int,
    message: String,
    val code: String = "",
) : IOException(message)
