package live.studio21.co

import android.app.Application
import android.content.Context
import live.studio21.co.utils.Constants
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

// Apoio comum dos testes.

fun app(): Application = RuntimeEnvironment.getApplication()

fun prefs() = app().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

/** Grava as credenciais do login como o LoginActivity grava. */
fun logar(url: String, senha: String = "demo123") {
    prefs().edit().putString("baseUrl", url).putString("username", "demo").putString("password", senha)
        .putBoolean("isLoggedIn", true).commit()
}

/** Roda a fila principal até a condição valer (trabalho em outras threads), no máximo 10 s. */
fun esperar(condicao: () -> Boolean) {
    val fim = System.currentTimeMillis() + 10_000
    while (!condicao()) {
        check(System.currentTimeMillis() < fim) { "condição não atingida em 10 s" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
