package it.zalrerio.android.data

import org.json.JSONArray
import org.json.JSONObject

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { index ->
    getJSONObject(index)
}

/**
 * Null for a missing key or JSON null; a non-object value throws.
 */
private fun JSONObject.objectOrNull(name: String): JSONObject? = if (isNull(name)) null else getJSONObject(name)

private fun JSONArray.strings(): List<String> = (0 until length()).map { index ->
    getString(index)
}

/**
 * Missing keys, JSON null and blank strings all come back as null.
 */
private fun JSONObject.stringOrNull(name: String): String? = if (isNull(name)) null else getString(name).ifBlank { null }
