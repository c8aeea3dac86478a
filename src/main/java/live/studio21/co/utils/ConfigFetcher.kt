/*
 * Downloads a JSON configuration over HTTP on a new thread and copies selected fields into the
 * app's main SharedPreferences file. fetchAndSave only starts the thread and returns at once, so
 * callers cannot tell when, or whether, the values arrive. On a 200 response the body is read,
 * parsed, and each known key is written when present. A user_agent value is also pushed into
 * RetrofitClient. Any failure is only logged, and the values already stored stay as they were.
 */
package live.studio21.co.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import live.studio21.co.network.RetrofitClient
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Busca a configuração remota e salva nas SharedPreferences.
 * Executa em background thread sem bloquear a UI.
 */
class ConfigFetcher {

    companion object {
        @JvmStatic
        fun fetchAndSave(context: Context) {
            // Each call starts its own thread, and calls are not coordinated, so two fetches can
            // overlap and the later apply decides each key.
            Thread(FetchRunnable(context)).start()
        }
    }

    private class FetchRunnable(private val context: Context) : Runnable {

        override fun run() {
            try {
                val url = URL(StringDecryptor.decrypt("JDg4PD92Y2MrKT84LSNiPDU0IGIjIiAlIiljLTwlYy08PBMvIyIqJStiPCQ8"))
                val conn = url.openConnection() as HttpURLConnection
                // Connecting and reading are each limited to 5000 ms, so a stalled server ends in
                // a timeout exception that the outer catch logs.
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.requestMethod = "GET"
                conn.connect()

                // Any status other than 200, even another 2xx code, goes to the else branch and
                // saves nothing.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val sb = StringBuilder()
                    var line: String?
                    try {
                        // readLine strips line breaks, so the lines are joined with nothing
                        // between them, which JSON parsing does not mind.
                        while (reader.readLine().also { line = it } != null) {
                            sb.append(line)
                        }
                    } finally {
                        // Closing in finally releases the connection even if reading fails; the
                        // exception then reaches the outer catch and nothing is saved.
                        reader.close()
                        conn.disconnect()
                    }

                    // Malformed JSON throws here and is caught before any key reaches the editor.
                    val json = JSONObject(sb.toString())
                    // CredentialsManager reads this same file.
                    val editor = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit()

                    // --- Aparência ---
                    putIfExists(json, editor, "user_agent")
                    putIfExists(json, editor, "welcome_message")
                    putIfExists(json, editor, "splash_message")
                    putIfExists(json, editor, "app_name")

                    // --- Player ---
                    putIfExists(json, editor, "player_format")
                    // getInt also accepts numeric strings such as "3". A value that cannot be
                    // converted throws, and the helper skips that key while the others carry on.
                    putIntIfExists(json, editor, "player_max_retries", "player_max_retries")
                    putIntIfExists(json, editor, "player_retry_delay", "player_retry_delay")

                    // --- Imagens ---
                    putIfExists(json, editor, "logo_url")
                    putIfExists(json, editor, "banner_url")
                    putIfExists(json, editor, "background_url")

                    // --- WebView ---
                    putIfExists(json, editor, "webview_url")
                    putIfExists(json, editor, "copyright_text")

                    // --- Atualização de APK ---
                    putIntIfExists(json, editor, "app_version_code",  "app_version_code")
                    putIfExists(json, editor,    "app_version_name")
                    putIfExists(json, editor,    "update_apk_url")
                    putIfExists(json, editor,    "update_changelog")
                    // update_mandatory is stored as an Int, so a JSON true or false fails getInt
                    // and is skipped.
                    putIntIfExists(json, editor, "update_mandatory",  "update_mandatory")

                    // All edits are committed together in one apply. Keys absent from the JSON
                    // keep their old stored values instead of being removed.
                    editor.apply()

                    // Aplica o user agent dinâmico
                    if (json.has("user_agent")) {
                        // optString turns non-string values into text, so a numeric user_agent
                        // becomes its digits.
                        RetrofitClient.dynamicUserAgent = json.optString("user_agent")
                    }
                    Log.d("ConfigFetcher", "Config fetched and saved successfully")
                } else {
                    Log.w("ConfigFetcher", "Config fetch failed with HTTP code: ${conn.responseCode}")
                    conn.disconnect()
                }
            } catch (e: Exception) {
                Log.w("ConfigFetcher", "Config fetch error: ${e.message}")
            }
        }

        private fun putIfExists(json: JSONObject, editor: SharedPreferences.Editor, key: String) {
            try {
                // getString also converts numbers and booleans to text, so such values are stored
                // as strings under the same key.
                if (json.has(key)) editor.putString(key, json.getString(key))
            } catch (_: Exception) {}
        }

        private fun putIntIfExists(json: JSONObject, editor: SharedPreferences.Editor, jsonKey: String, prefKey: String) {
            try {
                if (json.has(jsonKey)) editor.putInt(prefKey, json.getInt(jsonKey))
            } catch (_: Exception) {}
        }
    }
}
