package live.studio21.co.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Classe para gerenciamento dos dados de login e configuração do servidor.
 * Recupera as informações do armazenamento persistente (SharedPreferences).
 */
class CredentialsManager(context: Context) {

    private val sp: SharedPreferences = context.getSharedPreferences(
        Constants.PREFS_NAME,
        Context.MODE_PRIVATE
    )

    // Retorna a URL base garantindo que ela sempre termine com '/'
    val baseUrl: String?
        get() = sp.getString(Constants.KEY_BASE_URL, null)?.takeIf { it.isNotBlank() }?.let {
            // For example, a stored "abc" is returned as "abc/"; the stored value itself is not
            // changed.
            if (!it.endsWith("/")) "$it/" else it
        }

    // Retorna o nome de usuário configurado
    val username: String?
        get() = sp.getString(Constants.KEY_USERNAME, null)

    // Retorna a senha configurada
    val password: String?
        get() = sp.getString(Constants.KEY_PASSWORD, null)

    /**
     * Verifica se todas as credenciais necessárias estão preenchidas.
     * @return true se URL, Usuário e Senha estiverem presentes.
     */
    fun areCredentialsAvailable(): Boolean {
        // Each getter rereads SharedPreferences, so the check reflects the latest stored values. A
        // blank username or password counts as missing.
        return !baseUrl.isNullOrBlank() &&
                !username.isNullOrBlank() &&
                !password.isNullOrBlank()
    }
}
