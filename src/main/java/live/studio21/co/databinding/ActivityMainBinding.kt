/*
 * Holds typed references to the views of activity_main. inflate creates the root with no parent,
 * and each property is looked up once from that root during construction. Because the root is not
 * attached anywhere, the caller must pass root to setContentView itself.
 */
package live.studio21.co.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import live.studio21.co.R

/**
 * Escrita à mão como a gerada pelo view binding (nenhum gerador roda no Maven),
 * para res/layout/activity_main.xml.
 */
class ActivityMainBinding private constructor(val root: View) {
    /**
     * Lookups run in declaration order as soon as root is set, so an id that is missing or bound
     * to a view of another type throws here rather than at first use.
     */
    val txtHoraAtual: TextView = root.findViewById(R.id.txtHoraAtual)
    val txtUsuarioLogado: TextView = root.findViewById(R.id.txtUsuarioLogado)
    val txtVencimento: TextView = root.findViewById(R.id.txtVencimento)
    val imgWifi: ImageView = root.findViewById(R.id.imgWifi)
    val btnChangeDns: Button = root.findViewById(R.id.btnChangeDns)
    /**
     * imgReload and imgSair are typed as Button, so the layout must hold Button views (or
     * subclasses) under these ids.
     */
    val imgReload: Button = root.findViewById(R.id.imgReload)
    val imgSair: Button = root.findViewById(R.id.imgSair)
    val btnCanais: Button = root.findViewById(R.id.btnCanais)
    val btnFilmes: Button = root.findViewById(R.id.btnFilmes)
    val btnSeries: Button = root.findViewById(R.id.btnSeries)
    val btnTop10: Button = root.findViewById(R.id.btnTop10)
    val btnKids: Button = root.findViewById(R.id.btnKids)
    val btnJogos: Button = root.findViewById(R.id.btnJogos)

    companion object {
        // Lets Java callers use inflate as a static method.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
