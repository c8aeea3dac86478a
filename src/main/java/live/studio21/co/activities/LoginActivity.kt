/*
 * Decides at start-up whether to go straight to MainActivity or show the login form. On submit it
 * stores server, user and password in the shared preferences and then opens MainActivity. The
 * remote config fetch is started before either path. Skipping the form needs both the stored
 * isLoggedIn flag and credentials that CredentialsManager reports as available.
 */
package live.studio21.co.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import live.studio21.co.R
import live.studio21.co.utils.CacheManager
import live.studio21.co.utils.ConfigFetcher
import live.studio21.co.utils.Constants
import live.studio21.co.utils.CredentialsManager

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Configuração remota em segundo plano
        ConfigFetcher.fetchAndSave(this)

        val prefs = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE)
        // If the flag is set but the credentials check fails, the form is shown again so the user
        // can re-enter them.
        if (prefs.getBoolean(Constants.KEY_IS_LOGGED_IN, false) && CredentialsManager(this).areCredentialsAvailable()) {
            abrirPrincipal()
            return
        }

        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.btnEntrar).setOnClickListener {
            val servidor = findViewById<EditText>(R.id.edtServidor).text.toString().trim()
            val usuario = findViewById<EditText>(R.id.edtUsuario).text.toString().trim()
            val senha = findViewById<EditText>(R.id.edtSenha).text.toString()
            // Server and user are trimmed, so input made only of spaces counts as empty. The
            // password is not trimmed: isBlank rejects one made only of spaces, but a real one
            // keeps its surrounding spaces.
            if (servidor.isEmpty() || usuario.isEmpty() || senha.isBlank()) {
                Toast.makeText(this, "Preencha servidor, usuário e senha.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // new values, so MainActivity started right after can read them.
            prefs.edit()
                .putString(Constants.KEY_BASE_URL, servidor)
                .putString(Constants.KEY_USERNAME, usuario)
                .putString(Constants.KEY_PASSWORD, senha)
                .putBoolean(Constants.KEY_IS_LOGGED_IN, true)
                .apply()
            // Um servidor novo não pode mostrar o cache do anterior
            CacheManager.clearCache(this)
            abrirPrincipal()
        }
    }

    /**
     * finish takes the login screen off the back stack, so Back from MainActivity does not return
     * here.
     */
    private fun abrirPrincipal() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
