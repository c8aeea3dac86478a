/*
 * Each start command carrying a DNS extra replaces the current VPN interface with a new one. The
 * new interface has a fixed /32 address and that DNS server. The open descriptor is kept in
 * vpnInterface so that the next command or onDestroy can close it.
 */
package live.studio21.co.dns

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.net.InetAddress

/**
 * VPN local cuja única função é definir o servidor DNS (extra "DNS") da interface.
 */
class LocalVpnService : VpnService() {

    private var vpnInterface: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without the extra the service builds nothing and asks not to be restarted.
        val dns = intent?.getStringExtra("DNS") ?: return START_NOT_STICKY
        // Closing first means that two commands in a row leave only the newest interface open.
        fecharInterface()
        vpnInterface = Builder()
            .setSession("DNS $dns")
            .addAddress(InetAddress.getByName("10.111.222.1"), 32)
            .addDnsServer(InetAddress.getByName(dns))
            .establish()
        Log.d("LocalVpnService", "Interface VPN com DNS $dns")
        // START_STICKY lets the system recreate the service after it is killed. Such a restart may
        // pass a null intent, which the first line turns into START_NOT_STICKY.
        return START_STICKY
    }

    override fun onDestroy() {
        fecharInterface()
        super.onDestroy()
    }

    private fun fecharInterface() {
        vpnInterface?.close()
        vpnInterface = null
    }
}
