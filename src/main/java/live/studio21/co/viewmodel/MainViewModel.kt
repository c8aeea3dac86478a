/*
 * Holds one LiveData per catalog list plus loading and error state. The section fragments observe
 * the lists and rebuild their rows on each change. loadDataFromStorage copies AppStorage into the
 * lists, so AppStorage has to be filled first. The setters assign value directly, so they must be
 * called on the main thread.
 */
package live.studio21.co.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import live.studio21.co.models.LiveCategory
import live.studio21.co.models.LiveStream
import live.studio21.co.models.Series
import live.studio21.co.models.SeriesCategory
import live.studio21.co.models.VodCategory
import live.studio21.co.models.VodStream
import live.studio21.co.utils.AppStorage

/**
 * Publica as listas do AppStorage para as seções; chamado na thread principal.
 */
class MainViewModel : ViewModel() {
    /**
     * The list LiveData start with no value, so observers receive nothing until the first
     * loadDataFromStorage.
     */
    val isLoading = MutableLiveData(false)
    val categorias = MutableLiveData<List<LiveCategory>>()
    val canais = MutableLiveData<List<LiveStream>>()
    val vodCategories = MutableLiveData<List<VodCategory>>()
    val vodStreams = MutableLiveData<List<VodStream>>()
    val seriesCategories = MutableLiveData<List<SeriesCategory>>()
    val series = MutableLiveData<List<Series>>()

    private val _error = MutableLiveData<String>()
    /**
     * Exposed read-only, so only this view model posts messages.
     */
    val error: LiveData<String> = _error

    fun setLoading(loading: Boolean) {
        isLoading.value = loading
    }

    fun loadDataFromStorage() {
        categorias.value = AppStorage.categorias
        canais.value = AppStorage.canais
        vodCategories.value = AppStorage.vodCategories
        vodStreams.value = AppStorage.vodStreams
        seriesCategories.value = AppStorage.seriesCategories
        series.value = AppStorage.series
        // The message is posted only when all three content lists are empty; categories do not
        // count. A non-empty load does not clear an earlier message.
        if (AppStorage.canais.isEmpty() && AppStorage.vodStreams.isEmpty() && AppStorage.series.isEmpty()) {
            _error.value = "Nenhum conteúdo encontrado no servidor."
        }
    }
}
