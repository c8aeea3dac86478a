/*
 * Holds top-level helpers that MainActivity's loading steps call with the activity. storeUserData
 * puts the fetched lists into AppStorage and CacheManager. onUserDataStored then has the shared
 * MainViewModel re-read AppStorage, so it must run after storeUserData. The show* helpers each
 * pass one fixed message to MainActivity.showError, and some add the HTTP code or the start of a
 * bad reply.
 */
package live.studio21.co.activities

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import live.studio21.co.models.LiveCategory
import live.studio21.co.models.LiveStream
import live.studio21.co.models.Series
import live.studio21.co.models.SeriesCategory
import live.studio21.co.models.UserInfo
import live.studio21.co.models.VodCategory
import live.studio21.co.models.VodStream
import live.studio21.co.utils.AppStorage
import live.studio21.co.utils.CacheManager
import live.studio21.co.viewmodel.MainViewModel
import okhttp3.ResponseBody
import retrofit2.Response

// Etapas do carregamento de MainActivity.loadUserDataFromServer.

// Guarda as listas na memória (AppStorage) e no cache entre sessões (CacheManager)
fun storeUserData(
    context: Context,
    userInfo: UserInfo,
    categorias: List<LiveCategory>,
    canais: List<LiveStream>,
    vodCategories: List<VodCategory>,
    vodStreams: List<VodStream>,
    seriesCategories: List<SeriesCategory>,
    series: List<Series>
) {
    // Each assignment replaces the previous list in AppStorage rather than merging with it.
    AppStorage.setUserInfo(userInfo)
    AppStorage.categorias = categorias
    AppStorage.canais = canais
    AppStorage.vodCategories = vodCategories
    AppStorage.vodStreams = vodStreams
    AppStorage.seriesCategories = seriesCategories
    AppStorage.series = series

    CacheManager.saveUserInfo(context, userInfo)
    CacheManager.saveCategories(context, categorias)
    CacheManager.saveStreams(context, canais)
    CacheManager.saveVodCategories(context, vodCategories)
    CacheManager.saveVodStreams(context, vodStreams)
    CacheManager.saveSeriesCategories(context, seriesCategories)
    CacheManager.saveSeries(context, series)
}

/**
 * Scoping the provider to the activity returns the same MainViewModel that the section fragments
 * get through requireActivity, so updates made here reach their observers.
 */
private fun viewModelOf(activity: MainActivity) = ViewModelProvider(activity).get(MainViewModel::class.java)

/**
 * Pushing the stored lists into the LiveData makes every observing section rebuild its rows; the
 * user header is redrawn afterwards.
 */
fun onUserDataStored(activity: MainActivity) {
    viewModelOf(activity).loadDataFromStorage()
    activity.displayUserInfo()
}

/**
 * Only clears isLoading; any error already posted stays as it is.
 */
fun finishLoading(activity: MainActivity) {
    viewModelOf(activity).setLoading(false)
}

fun showMissingCredentials(activity: MainActivity) {
    activity.showError("Credenciais não encontradas. Faça login novamente.")
}

/**
 * The status code is appended, e.g. a 401 reply shows "(HTTP 401)".
 */
fun showUserInfoFailure(response: Response<ResponseBody>, activity: MainActivity) {
    activity.showError("Falha ao obter informações do usuário (HTTP ${response.code()}).")
}

fun showNoUserInfo(activity: MainActivity) {
    activity.showError("O servidor não retornou as informações do usuário.")
}

fun showFetchFailure(activity: MainActivity) {
    activity.showError("Falha ao carregar as listas do servidor.")
}

/**
 * Only the first 100 characters of the body are shown; a shorter body is shown whole because take
 * stops at the end of the string.
 */
fun showParseError(rawJson: String, activity: MainActivity) {
    activity.showError("Resposta inválida do servidor: ${rawJson.take(100)}")
}

fun showLoadFailure(activity: MainActivity) {
    activity.showError("Erro ao carregar os dados. Verifique a conexão.")
}
