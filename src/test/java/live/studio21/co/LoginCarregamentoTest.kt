/*
 * Robolectric tests that drive LoginActivity and MainActivity against a local PainelStub HTTP
 * server, checking form validation, what is stored after login, what is loaded from the server or
 * the caches, and the toast shown for each loading failure. Each test fills the form or the stored
 * login, opens an activity and then checks toasts, started intents, preferences, CacheManager
 * contents or the server's request counter. Because loading runs off the main thread, most checks
 * poll through esperar instead of asserting at once.
 */
package live.studio21.co

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import live.studio21.co.activities.LoginActivity
import live.studio21.co.activities.MainActivity
import androidx.lifecycle.ViewModelProvider
import live.studio21.co.network.RetrofitClient
import live.studio21.co.stubs.PainelStub
import live.studio21.co.viewmodel.MainViewModel
import live.studio21.co.utils.AppStorage
import live.studio21.co.utils.CacheManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    /**
     * A new server on a free port (porta defaults to 0) for each test, since JUnit builds a fresh
     * instance per test method; its request counter and derrubar setting therefore start clean
     * every time.
     */
    private val painel = PainelStub()

    @After fun parar() = painel.parar()

    /**
     * The tests read the validation toast and the started intent right after this returns, so the
     * click's handling of the form happens during performClick.
     */
    private fun preencher(login: LoginActivity, servidor: String, usuario: String, senha: String) {
        login.findViewById<EditText>(R.id.edtServidor).setText(servidor)
        login.findViewById<EditText>(R.id.edtUsuario).setText(usuario)
        login.findViewById<EditText>(R.id.edtSenha).setText(senha)
        login.findViewById<Button>(R.id.btnEntrar).performClick()
    }

    private fun abrirPrincipal() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The reset comes first so that only a toast raised by acao counts; without it a toast left
     * from an earlier step would be returned at once.
     */
    private fun toastDepois(acao: () -> Unit): String? {
        ShadowToast.reset()
        acao()
        esperar { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test fun loginRecusaCampoEmBrancoEPulaFormularioQuandoLogado() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A password of two spaces counts as blank, so the form is refused with no activity
        // started and isLoggedIn left false.
        preencher(login, painel.url, "demo", "  ")
        assertEquals("Preencha servidor, usuário e senha.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(prefs().getBoolean("isLoggedIn", false))

        logar(painel.url)
        // Once logged in, a new LoginActivity skips the form and starts MainActivity straight
        // away.
        val direto = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(direto).nextStartedActivity.component!!.className)
    }

    @Test fun loginGuardaFormularioEAbrePrincipalECarregaDoServidor() {
        // Seeds an empty stream cache so that the check below can show that a new login clears it.
        CacheManager.saveStreams(app(), emptyList())
        RetrofitClient.dynamicUserAgent = "Studio21Teste/1"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The URL is typed without its trailing slash, and the stored baseUrl keeps exactly what
        // was typed.
        preencher(login, painel.url.trimEnd('/'), "demo", "demo123")
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
        assertEquals(painel.url.trimEnd('/'), prefs().getString("baseUrl", null))
        assertNull("o cache do servidor anterior foi limpo", CacheManager.loadStreams(app()))

        val main = abrirPrincipal()
        esperar { main.findViewById<TextView>(R.id.txtUsuarioLogado).text.toString() == "Usuário: demo" }
        // These counts follow the server's dados.json: 4 live channels and 12 movies.
        assertEquals(4, AppStorage.canais.size)
        assertEquals(12, CacheManager.loadVodStreams(app())!!.size)
        assertEquals("Active", CacheManager.loadUserInfo(app())!!.status)
        assertTrue(CacheManager.hasValidUserCache(app()))
        // The user agent set on RetrofitClient is the one the server saw on its latest request.
        assertEquals("Studio21Teste/1", painel.ultimoUserAgent)

        // Recarregar busca tudo de novo no servidor
        val antes = painel.chamadasApi.get()
        assertEquals("Atualizando a lista Aguarde...", toastDepois { main.findViewById<View>(R.id.imgReload).performClick() })
        // One reload makes exactly seven player_api.php requests; chamadasApi counts every request
        // to that path, whatever its action.
        esperar { painel.chamadasApi.get() == antes + 7 }
    }

    @Test fun partidaComTodosOsCachesNaoChamaOServidor() {
        logar(painel.url)
        abrirPrincipal()
        // The series cache is the sign the first load has finished before the call count is taken.
        esperar { CacheManager.loadSeries(app()) != null }
        val chamadas = painel.chamadasApi.get()
        val main = abrirPrincipal()
        assertEquals("Usuário: demo", main.findViewById<TextView>(R.id.txtUsuarioLogado).text.toString())
        // Gives any background request time to reach the server, so an unchanged count means the
        // cached data was used.
        Thread.sleep(200)
        assertEquals(chamadas, painel.chamadasApi.get())
    }

    @Test fun falhasDeCarregamentoMostramSuasMensagens() {
        // First with no stored login, then with a wrong password (the server answers 401), then
        // with a loopback port where the connection fails.
        assertEquals("Credenciais não encontradas. Faça login novamente.", toastDepois { abrirPrincipal() })
        logar(painel.url, senha = "errada")
        assertEquals("Falha ao obter informações do usuário (HTTP 401).", toastDepois { abrirPrincipal() })
        logar("http://127.0.0.1:1")
        assertEquals("Erro ao carregar os dados. Verifique a conexão.", toastDepois { abrirPrincipal() })
        // uma das seis listas cai no meio: avisa e encerra o carregamento
        logar(painel.url)
        // The server closes the get_series connection without a reply, and the loading flag must
        // still return to false.
        painel.derrubar = "get_series"
        lateinit var main: MainActivity
        assertEquals("Erro ao carregar os dados. Verifique a conexão.", toastDepois { main = abrirPrincipal() })
        esperar { ViewModelProvider(main).get(MainViewModel::class.java).isLoading.value == false }
    }

    @Test fun servidorSemConteudoAvisaPeloViewModel() {
        // With the three lists empty, loadDataFromStorage alone raises the no-content toast,
        // without any server.
        AppStorage.canais = emptyList(); AppStorage.vodStreams = emptyList(); AppStorage.series = emptyList()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Nenhum conteúdo encontrado no servidor.", toastDepois {
            ViewModelProvider(main).get(MainViewModel::class.java).loadDataFromStorage()
        })
    }
}
