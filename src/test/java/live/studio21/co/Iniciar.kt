package live.studio21.co

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.util.concurrent.TimeUnit
import live.studio21.co.activities.LoginActivity
import live.studio21.co.activities.MainActivity
import live.studio21.co.stubs.PainelStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Partida do app no seu hospedeiro aqui, o Robolectric (não é um teste): sobe o servidor
 * substituto, abre o LoginActivity como o lançador abriria e grava a tela em target/. Com
 * -Dservidor, -Dusuario e -Dsenha, preenche o formulário, entra e grava a tela principal; depois
 * abre o app de novo, que vai direto à tela principal.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi-notouch")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Iniciar {

    @Test fun iniciar() {
        val painel = PainelStub(porta = System.getProperty("painel.porta")?.toInt() ?: 0)
        println("Servidor substituto em ${painel.url}")
        PainelStub.desviarHttps("panel.example", painel)
        // Uma TV usa o controle remoto, fora do modo de toque
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // Um aparelho tem ANDROID_ID; o hospedeiro não dá um
        Settings.Secure.putString(app().contentResolver, Settings.Secure.ANDROID_ID, "tv-robolectric-01")

        val login = abrir(LoginActivity::class.java, "inicio-login")
        val servidor = System.getProperty("servidor") ?: return
        login.findViewById<EditText>(R.id.edtServidor).setText(servidor)
        login.findViewById<EditText>(R.id.edtUsuario).setText(System.getProperty("usuario", ""))
        login.findViewById<EditText>(R.id.edtSenha).setText(System.getProperty("senha", ""))
        login.findViewById<View>(R.id.btnEntrar).performClick()
        if (shadowOf(login).nextStartedActivity == null) return mostrar(login, "inicio-login")
        abrir(MainActivity::class.java, "inicio-principal")

        val chamadas = painel.chamadasApi.get()
        println("Segunda partida:")
        val segunda = Robolectric.buildActivity(LoginActivity::class.java, lancador()).setup().get()
        if (shadowOf(segunda).nextStartedActivity != null) abrir(MainActivity::class.java, "inicio-segunda")
        println("Chamadas à API na segunda partida: ${painel.chamadasApi.get() - chamadas}; pings: ${painel.pings}")
        painel.parar()
    }

    private fun lancador() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    private fun abrir(classe: Class<out Activity>, nome: String): Activity {
        ShadowToast.reset()
        val activity = Robolectric.buildActivity(classe, lancador()).setup().get()
        if (activity is MainActivity) {
            val fim = System.currentTimeMillis() + 10_000
            while (activity.findViewById<TextView>(R.id.txtUsuarioLogado).text.isEmpty() &&
                ShadowToast.getLatestToast() == null && System.currentTimeMillis() < fim) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(50)
            }
            ShadowLooper.idleMainLooper()
        }
        mostrar(activity, nome)
        return activity
    }

    // Grava a tela em PNG e escreve os textos visíveis (também quando os gráficos nativos falham)
    private fun mostrar(activity: Activity, nome: String) {
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS) // o tempo de um quadro e do foco inicial
        val raiz = activity.window.decorView
        println("== ${activity.javaClass.simpleName}")
        textos(raiz)
        ShadowToast.getTextOfLatestToast()?.let { println("Aviso: $it") }
        try {
            val imagem = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
            raiz.draw(Canvas(imagem))
            File("target/$nome.png").outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Tela gravada em target/$nome.png")
        } catch (e: Throwable) {
            println("Sem imagem da tela: $e")
        }
    }

    private fun textos(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) textos(view.getChildAt(i))
    }
}
