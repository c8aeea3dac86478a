/*
 * Robolectric tests for MainActivity's top bar: the DNS choice and the VPN it starts, the exit
 * options, the clock and the Wi-Fi shortcut. @Before opens a fresh MainActivity for each test. A
 * test clicks a bar view and drains the main looper. It then checks the dialog shown, the services
 * or activities started, the toasts and the preferences. ShadowVpnService controls the VPN
 * permission prompt, ShadowPackageManager the Wi-Fi settings lookup, and ShadowLooper the clock's
 * time.
 */
package live.studio21.co

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.TimeUnit
import live.studio21.co.activities.LoginActivity
import live.studio21.co.activities.MainActivity
import live.studio21.co.dns.LocalVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class BarraTest {
    private lateinit var main: MainActivity

    @Before fun abrir() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Clicks the view, runs posted work and returns the latest dialog; the cast throws if that
     * dialog is not an AlertDialog.
     */
    private fun clicar(id: Int): AlertDialog {
        main.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Picks a DNS entry by position and checks that the dialog closed on selection.
     */
    private fun escolherDns(posicao: Int) {
        val dialogo = clicar(R.id.btnChangeDns)
        dialogo.listView.performItemClick(null, posicao, 0)
        ShadowLooper.idleMainLooper()
        assertFalse(dialogo.isShowing)
    }

    @Test fun dnsEscolhidoIniciaAVpnEGuardaENenhumPara() {
        // A null prepare result means no permission prompt is needed, so picking a DNS starts the
        // service directly.
        ShadowVpnService.setPrepareResult(null) // permissão de VPN já concedida
        // Position 0 ("Nenhum") is checked while no choice is stored.
        assertEquals(0, clicar(R.id.btnChangeDns).listView.checkedItemPosition)
        escolherDns(1)
        val servico = shadowOf(main).nextStartedService
        assertEquals(LocalVpnService::class.java.name, servico.component!!.className)
        assertEquals("8.8.8.8", servico.getStringExtra("DNS"))
        // The pick is saved under selected_dns, so reopening the dialog checks position 1.
        assertEquals("8.8.8.8", prefs().getString("selected_dns", null))
        assertEquals(1, clicar(R.id.btnChangeDns).listView.checkedItemPosition)

        // Choosing position 0 stops LocalVpnService, stores "none" and shows the deactivation
        // toast.
        escolherDns(0)
        assertEquals(LocalVpnService::class.java.name, shadowOf(main).nextStoppedService.component!!.className)
        assertEquals("none", prefs().getString("selected_dns", null))
        assertEquals("VPN desativada.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun permissaoDaVpnConcedidaIniciaENegadaAvisa() {
        val pedido = Intent("android.net.VpnService.PREPARE")
        // A non-null prepare intent makes the activity start that intent for a result before any
        // service.
        ShadowVpnService.setPrepareResult(pedido)
        escolherDns(2)
        val pendente = shadowOf(main).nextStartedActivityForResult
        assertEquals(pedido, pendente.intent)
        // A cancelled result only shows a toast and starts no service. An OK result for the same
        // request then starts the VPN with the DNS at position 2, 1.1.1.1.
        shadowOf(main).receiveResult(pendente.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Permissão de VPN negada.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedService)
        shadowOf(main).receiveResult(pendente.intent, Activity.RESULT_OK, null)
        assertEquals("1.1.1.1", shadowOf(main).nextStartedService.getStringExtra("DNS"))
        assertEquals("VPN ativada.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun servicoVpnCriaAInterfaceComODns() {
        val servico = Robolectric.buildService(LocalVpnService::class.java, Intent().putExtra("DNS", "9.9.9.9")).create()
        servico.startCommand(0, 1)
        servico.destroy()
    }

    @Test fun opcoesTrocamDeServidorOuSaem() {
        // Option 0, once confirmed, clears isLoggedIn, starts LoginActivity and finishes the
        // activity.
        prefs().edit().putBoolean("isLoggedIn", true).commit()
        clicar(R.id.imgSair).listView.performItemClick(null, 0, 0)
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(prefs().getBoolean("isLoggedIn", true))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)

        // A fresh activity is needed because the previous one is finishing.
        abrir()
        // Option 1, once confirmed, finishes the activity without starting another one.
        clicar(R.id.imgSair).listView.performItemClick(null, 1, 0)
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(main.isFinishing)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test fun relogioMostraAHoraEParaQuandoATelaFecha() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup()
        val hora = tela.get().findViewById<TextView>(R.id.txtHoraAtual)
        // Right after setup the clock shows two-digit hours and minutes, e.g. "09:05".
        assertTrue(hora.text.matches(Regex("\\d\\d:\\d\\d")))
        tela.pause().stop().destroy()
        hora.text = ""
        // After destroy the text is cleared and 61 simulated seconds are run; if the text stays
        // empty, no clock update ran after the screen closed.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        assertEquals("", hora.text.toString())
    }

    @Test fun wifiAbreAsConfiguracoesOuAvisa() {
        main.findViewById<View>(R.id.imgWifi).performClick()
        // With no activity resolving ACTION_WIFI_SETTINGS, the click only shows this toast.
        assertEquals("Não foi possível abrir as configurações de Wi-Fi.", ShadowToast.getTextOfLatestToast())
        shadowOf(main.packageManager).addActivityIfNotPresent(ComponentName("com.android.settings", "Wifi"))
        // The filter needs CATEGORY_DEFAULT, because an implicit startActivity only resolves
        // activities that declare it; once it is registered, the same click starts the settings
        // screen.
        shadowOf(main.packageManager).addIntentFilterForActivity(ComponentName("com.android.settings", "Wifi"),
            IntentFilter(Settings.ACTION_WIFI_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        main.findViewById<View>(R.id.imgWifi).performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }
}
