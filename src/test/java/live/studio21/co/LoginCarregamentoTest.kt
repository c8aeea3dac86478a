package live.studio21.co

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import live.studio21.co.activities.LoginActivity
import live.studio21.co.activities.MainActivity
import live.studio21.co.stubs.PainelStub
import live.studio21.co.utils.AppStorage
import live.studio21.co.utils.CacheManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginCarregamentoTest {
    private val painel = PainelStub()

    @After fun parar() = painel.parar()

    private fun preencher(login: LoginActivity, servidor: String, usuario: String, senha: String) {
        login.findViewById<EditText>(R.id.edtServidor).setText(servidor)
        login.findViewById<EditText>(R.id.edtUsuario).setText(usuario)
        login.findViewById<EditText>(R.id.edtSenha).setText(senha)
        login.findViewById<Button>(R.id.btnEntrar).performClick()
    }

    private fun abrirPrincipal() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun loginGuardaFormularioEAbrePrincipalECarregaDoServidor() {
        CacheManager.saveStreams(app(), emptyList())
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        preencher(login, painel.url.trimEnd('/'), "demo", "demo123")
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
        assertEquals(painel.url.trimEnd('/'), prefs().getString("baseUrl", null))
        assertNull("o cache do servidor anterior foi limpo", CacheManager.loadStreams(app()))

        val main = abrirPrincipal()
        esperar { main.findViewById<TextView>(R.id.txtUsuarioLogado).text.toString() == "Usuário: demo" }
        assertEquals(4, AppStorage.canais.size)
        assertEquals(12, CacheManager.loadVodStreams(app())!!.size)
        assertEquals("Active", CacheManager.loadUserInfo(app())!!.status)
        assertTrue(CacheManager.hasValidUserCache(app()))
    }
}
