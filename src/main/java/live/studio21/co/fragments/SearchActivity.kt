/*
 * Filters the names already held in AppStorage as the user types and shows the matches in a
 * NomeAdapter with no click action. Nothing is fetched here, so results only cover what was loaded
 * before this screen opened.
 */
package live.studio21.co.fragments

import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import live.studio21.co.R
import live.studio21.co.utils.AppStorage

/**
 * Pesquisa por nome (sem diferenciar maiúsculas) entre canais, filmes e séries carregados.
 */
class SearchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        val resultados = NomeAdapter()
        findViewById<RecyclerView>(R.id.recycler_resultados).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = resultados
        }
        findViewById<EditText>(R.id.edtPesquisa).doAfterTextChanged { texto ->
            val busca = texto?.toString()?.trim().orEmpty()
            // Empty or whitespace-only input clears the results instead of matching everything.
            // Channels come first, then movies, then series, each in stored order, and entries
            // without a name are dropped. For example, "jor" matches both "Jornal" and "JORNADA".
            resultados.nomes = if (busca.isEmpty()) emptyList() else
                (AppStorage.canais.map { it.name } + AppStorage.vodStreams.map { it.name } + AppStorage.series.map { it.name })
                    .filterNotNull()
                    .filter { it.contains(busca, ignoreCase = true) }
        }
    }
}
