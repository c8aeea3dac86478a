package live.studio21.co.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import live.studio21.co.R
import live.studio21.co.viewmodel.MainViewModel

/**
 * Base das seções: a lista principal (recycler_canais) e, ao escolher uma linha, os itens dela
 * (recycler_itens). Refaz as listas sempre que o MainViewModel publica dados novos.
 */
abstract class SectionFragment : Fragment(R.layout.fragment_section) {

    protected lateinit var vm: MainViewModel
    private var linhas: List<Pair<String, List<String>>> = emptyList()
    private val principal = NomeAdapter { mostrarItens(it) }
    private val itens = NomeAdapter()

    /** Cada linha da lista principal: o nome e os itens mostrados ao escolhê-la. */
    protected abstract fun montarLinhas(): List<Pair<String, List<String>>>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        vm = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
        lista(R.id.recycler_canais).adapter = principal
        lista(R.id.recycler_itens).adapter = itens
        listOf<LiveData<*>>(vm.categorias, vm.canais, vm.vodCategories, vm.vodStreams, vm.seriesCategories, vm.series)
            .forEach { it.observe(viewLifecycleOwner) { atualizar() } }
    }

    private fun lista(id: Int) = requireView().findViewById<RecyclerView>(id).apply {
        layoutManager = LinearLayoutManager(context)
    }

    private fun atualizar() {
        linhas = montarLinhas()
        principal.nomes = linhas.map { it.first }
        itens.nomes = emptyList()
    }

    private fun mostrarItens(posicao: Int) {
        itens.nomes = linhas[posicao].second
    }

    /** Dá o foco à primeira linha da lista principal. */
    fun requestInitialFocus() {
        val lista = view?.findViewById<RecyclerView>(R.id.recycler_canais) ?: return
        lista.post { lista.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
    }

    /** Agrupa os nomes dos itens pela categoria (id, nome). */
    protected fun <T> porCategoria(categorias: List<Pair<String?, String?>>?, itens: List<T>?, categoriaDe: (T) -> String?, nomeDe: (T) -> String?) =
        categorias.orEmpty().map { (id, nome) ->
            (nome ?: "") to itens.orEmpty().filter { categoriaDe(it) == id }.mapNotNull(nomeDe)
        }

    /** Ids das categorias cujo nome contém alguma das palavras, sem diferenciar maiúsculas. */
    protected fun categoriasCom(categorias: List<Pair<String?, String?>>?, vararg palavras: String) =
        categorias.orEmpty().filter { (_, nome) -> palavras.any { nome?.contains(it, ignoreCase = true) == true } }
            .map { it.first }.toSet()
}

/** Canais ao vivo: categorias, depois os canais da escolhida. */
class CanaisFragment : SectionFragment() {
    override fun montarLinhas() = porCategoria(
        vm.categorias.value?.map { it.categoryId to it.categoryName }, vm.canais.value, { it.categoryId }, { it.name })
}

/** Filmes: categorias, depois os filmes da escolhida. */
class FilmesFragment : SectionFragment() {
    override fun montarLinhas() = porCategoria(
        vm.vodCategories.value?.map { it.categoryId to it.categoryName }, vm.vodStreams.value, { it.categoryId }, { it.name })
}

/** Séries: categorias, depois as séries da escolhida. */
class SeriesFragment : SectionFragment() {
    override fun montarLinhas() = porCategoria(
        vm.seriesCategories.value?.map { it.categoryId to it.categoryName }, vm.series.value, { it.categoryId }, { it.name })
}

/** Os dez filmes de maior nota, da maior para a menor. */
class Top10Fragment : SectionFragment() {
    override fun montarLinhas() = vm.vodStreams.value.orEmpty()
        .sortedByDescending { it.rating?.toDoubleOrNull() ?: 0.0 }
        .take(10)
        .map { (it.name ?: "") to emptyList<String>() }
}

/** Filmes e séries das categorias infantis ("kids" ou "infantil"). */
class KidsFragment : SectionFragment() {
    override fun montarLinhas(): List<Pair<String, List<String>>> {
        val filmes = categoriasCom(vm.vodCategories.value?.map { it.categoryId to it.categoryName }, "kids", "infantil")
        val series = categoriasCom(vm.seriesCategories.value?.map { it.categoryId to it.categoryName }, "kids", "infantil")
        return (vm.vodStreams.value.orEmpty().filter { it.categoryId in filmes }.map { it.name } +
                vm.series.value.orEmpty().filter { it.categoryId in series }.map { it.name })
            .map { (it ?: "") to emptyList() }
    }
}

/** Canais ao vivo das categorias de esporte ("jogos", "futebol" ou "esporte"). */
class JogosFragment : SectionFragment() {
    override fun montarLinhas(): List<Pair<String, List<String>>> {
        val jogos = categoriasCom(vm.categorias.value?.map { it.categoryId to it.categoryName }, "jogos", "futebol", "esporte")
        return vm.canais.value.orEmpty().filter { it.categoryId in jogos }.map { (it.name ?: "") to emptyList() }
    }
}
