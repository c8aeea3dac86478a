/*
 * Robolectric tests for what MainActivity does on start with remote settings kept in the
 * preferences: the update dialog, the APK download and install, the device ping, and the logo
 * download. A PainelStub serves the files and records the pings. Each test writes preference
 * values, opens MainActivity and polls the main looper until the background work shows its effect.
 * The downloaded bytes are compared with the files under stubs/.
 */
package live.studio21.co

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import java.io.File
import live.studio21.co.activities.LogoView
import live.studio21.co.activities.MainActivity
import live.studio21.co.stubs.PainelStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AtualizacaoTest {
    /**
     * Each test instance gets a new stub, and parar stops it after the test.
     */
    private val painel = PainelStub()

    @After fun parar() = painel.parar()

    private fun versao(codigo: Int, obrigatoria: Int = 0, arquivo: String = "update.apk") {
        // Writes the update keys read at start-up. The APK URL points into the stub's arquivos
        // path, so naming a file that does not exist produces a failed download.
        prefs().edit().putInt("app_version_code", codigo).putString("app_version_name", "2.0")
            .putString("update_changelog", "Correções").putInt("update_mandatory", obrigatoria)
            .putString("update_apk_url", painel.url + "arquivos/" + arquivo).commit()
    }

    /**
     * setup drives the activity through create, start and resume, so start-up checks have already
     * run when it returns.
     */
    private fun abrir() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun dialogo() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Clicks the positive button, then drains the main looper so that posted work runs before the
     * assertions.
     */
    private fun atualizarAgora() {
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test fun dialogoDeAtualizacaoSoParaVersaoMaisNova() {
        versao(1)
        abrir()
        // A stored version code of 1 opens no dialog, while 2 opens one with the version name and
        // changelog joined by a blank line.
        assertNull(dialogo())
        versao(2)
        abrir()
        assertEquals("Versão 2.0 disponível!\n\nCorreções", shadowOf(dialogo()).message)
        // An optional update keeps the negative button visible. A mandatory one (update_mandatory
        // 1) hides it and makes the dialog non-cancelable.
        assertEquals(View.VISIBLE, dialogo().getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        versao(2, obrigatoria = 1)
        abrir()
        assertEquals(View.GONE, dialogo().getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(dialogo()).isCancelable)
    }

    @Test fun atualizarBaixaOArquivoEAbreOInstalador() {
        versao(2)
        val main = abrir()
        atualizarAgora()
        // The download runs off the main thread, so the test polls until an ACTION_VIEW intent has
        // been started.
        esperar { shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val instalar = shadowOf(main).nextStartedActivity
        // The installer gets a content URI under the app's FileProvider authority; reading the
        // bytes back through it must give the stub file.
        assertEquals("live.studio21.co.fileprovider", instalar.data!!.authority)
        assertEquals("application/vnd.android.package-archive", instalar.type)
        val baixado = main.contentResolver.openInputStream(instalar.data!!)!!.use { it.readBytes() }
        assertEquals(File("stubs/update.apk").readText(), String(baixado))
    }

    @Test fun downloadQueFalhaAvisa() {
        // With a missing file on the stub, the download must end in the error toast.
        versao(2, arquivo = "nao-existe.apk")
        abrir()
        atualizarAgora()
        esperar { ShadowToast.getTextOfLatestToast() == "Erro ao baixar atualização. Tente novamente." }
    }

    @Test fun pingLevaOIdDoAparelho() {
        PainelStub.desviarHttps("panel.example", painel)
        abrir()
        // The pause gives a ping time to arrive; none may arrive while ANDROID_ID is unset.
        Thread.sleep(300)
        assertTrue("sem ANDROID_ID nada é enviado", painel.pings.isEmpty())
        // After ANDROID_ID is written, the next start must send exactly one ping carrying that id.
        Settings.Secure.putString(app().contentResolver, Settings.Secure.ANDROID_ID, "aparelho-1")
        abrir()
        esperar { painel.pings == listOf("aparelho-1") }
    }

    @Test fun logoBaixaGuardaEMostraOArquivoGuardado() {
        prefs().edit().putString("logo_url", painel.url + "arquivos/logo.png").commit()
        val logo = abrir().findViewById<LogoView>(R.id.logoView)
        val guardado = File(app().cacheDir, "logo_cached.png")
        val original = File("stubs/logo.png").readBytes()
        // Once the drawable appears, the cache file logo_cached.png must hold exactly the
        // downloaded bytes.
        esperar { logo.drawable != null }
        assertTrue(original.contentEquals(guardado.readBytes()))

        // Próxima partida: o arquivo guardado aparece já; uma falha no download mantém o último logo
        prefs().edit().putString("logo_url", painel.url + "arquivos/nao-existe.png").commit()
        // A new LogoView has a drawable right after construction, so it shows the cached file
        // without waiting for a download.
        assertNotNull(LogoView(app()).drawable)
        // The URL now points to a missing file; after the pause the cached file must still hold
        // the first logo, so a failed download leaves it in place.
        Thread.sleep(300)
        assertTrue(original.contentEquals(guardado.readBytes()))
    }
}
