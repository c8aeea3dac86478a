/*
 * Writes the expiry date into the given TextView. If the account has expired or expires within
 * seven days, the text becomes a red warning and the same warning is shown as a long toast;
 * otherwise the plain date is shown in white.
 */
package live.studio21.co.utils

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Mostra o vencimento da assinatura e avisa quando já venceu ou vence em até 7 dias.
 */
class VencimentoAlertHelper(private val context: Context) {

    // expDate em segundos; sem data, nada é mostrado
    fun verificarEExibirAlerta(expDate: Long?, textView: TextView) {
        if (expDate == null) {
            textView.text = ""
            return
        }
        // Converts seconds to milliseconds for Date and for the comparison with the current time.
        val vencimento = expDate * 1000
        val data = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(vencimento))
        // restante is zero or negative once the expiry instant has passed.
        val restante = vencimento - System.currentTimeMillis()
        val aviso = when {
            restante <= 0 -> "Assinatura vencida em $data"
            // toDays truncates, so 1 is added: with 30 hours left, toDays gives 1 and the text
            // says 2 dia(s).
            restante <= TimeUnit.DAYS.toMillis(7) -> "Assinatura vence em ${TimeUnit.MILLISECONDS.toDays(restante) + 1} dia(s): $data"
            else -> null
        }
        textView.text = aviso ?: "Vencimento: $data"
        // Red marks both warning cases; a date without a warning uses white.
        textView.setTextColor(if (aviso != null) Color.rgb(255, 82, 82) else Color.WHITE)
        aviso?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
    }
}
