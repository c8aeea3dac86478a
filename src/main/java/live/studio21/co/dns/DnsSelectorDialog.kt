/*
 * Shows a single-choice list of DNS options with the stored choice preselected, and passes the
 * picked value to onSelected. Tapping an item closes the dialog at once. The dialog never writes
 * the preference itself.
 */
package live.studio21.co.dns

import android.app.Activity
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog

/**
 * Escolha de DNS: "Nenhum" (noneValue) ou um DNS público; a escolha guardada vem marcada.
 */
class DnsSelectorDialog(
    private val activity: Activity,
    private val prefs: SharedPreferences,
    private val prefKey: String,
    private val noneValue: String,
    private val onSelected: (String) -> Unit
) {
    private val nomes = arrayOf("Nenhum", "Google (8.8.8.8)", "Cloudflare (1.1.1.1)", "Quad9 (9.9.9.9)")
    /**
     * valores must stay index-aligned with nomes, because the clicked position indexes valores.
     */
    private val valores = arrayOf(noneValue, "8.8.8.8", "1.1.1.1", "9.9.9.9")

    fun show() {
        // A stored value that is not in valores gives -1, which leaves no item checked.
        val atual = valores.indexOf(prefs.getString(prefKey, noneValue))
        AlertDialog.Builder(activity)
            .setTitle("Selecionar DNS")
            .setSingleChoiceItems(nomes, atual) { dialog, which ->
                dialog.dismiss()
                onSelected(valores[which])
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
