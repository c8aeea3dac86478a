package live.studio21.co.utils

/**
 * Constantes globais usadas em todo o app.
 * Centraliza chaves de SharedPreferences.
 */
object Constants {
    // Chave para o arquivo de SharedPreferences
    const val PREFS_NAME = "UnitVPrefs"

    // Chaves de configuração (SharedPreferences)
    const val KEY_USERNAME = "username"
    /**
     * ConfigFetcher writes remote config into this same file, so its keys must not reuse these
     * names.
     */
    const val KEY_PASSWORD = "password"
    const val KEY_BASE_URL = "baseUrl"
    const val KEY_IS_LOGGED_IN = "isLoggedIn"
    const val KEY_BASE_URL_ID = "key_base_url_id"
}
