/*
 * Holds process-wide, in-memory copies of the catalogue lists, the user info and three sets of
 * favourite ids, so screens can read them without loading them again. refreshFavorites fills the
 * favourite sets from FavoritesManager, and the cacheAdd and cacheRemove methods then patch them.
 * Those methods replace the whole set with a changed copy instead of mutating it, so a reader
 * holding the old reference never sees it change underneath.
 */
package live.studio21.co.utils

import android.content.Context
import live.studio21.co.models.LiveCategory
import live.studio21.co.models.LiveStream
import live.studio21.co.models.Series
import live.studio21.co.models.SeriesCategory
import live.studio21.co.models.UserInfo
import live.studio21.co.models.VodCategory
import live.studio21.co.models.VodStream

/**
 * Armazena dados em memória para compartilhamento entre Activities.
 */
object AppStorage {

    // Cache de dados (Listas e Informações do Usuário)
    var categorias: List<LiveCategory> = emptyList()
    var canais: List<LiveStream> = emptyList()
    var vodCategories: List<VodCategory> = emptyList()
    var vodStreams: List<VodStream> = emptyList()
    var series: List<Series> = emptyList()
    var seriesCategories: List<SeriesCategory> = emptyList()

    // Sets de favoritos em memória, substituídos por cópias a cada alteração
    @Volatile var favoriteLiveIds: Set<String> = emptySet(); private set
    @Volatile var favoriteMovieIds: Set<String> = emptySet(); private set
    @Volatile var favoriteSeriesIds: Set<String> = emptySet(); private set

    /**
     * Kept private behind getUserInfo and setUserInfo; it is null until set, and setUserInfo(null)
     * clears it again.
     */
    private var userInfo: UserInfo? = null

    fun getUserInfo(): UserInfo? = userInfo

    fun setUserInfo(userInfo: UserInfo?) { this.userInfo = userInfo }

    // ── Favoritos ──────────────────────────────────────────────────────────────
    fun refreshFavorites(context: Context) {
        // Each set is reloaded and assigned on its own, so a reader running between these three
        // assignments can see live ids already refreshed while movie ids are still the old ones.
        favoriteLiveIds   = FavoritesManager.getFavoriteLiveIds(context)
        favoriteMovieIds  = FavoritesManager.getFavoriteMovieIds(context)
        favoriteSeriesIds = FavoritesManager.getFavoriteSeriesIds(context)
    }

    fun isFavoriteLive(id: String)   = favoriteLiveIds.contains(id)
    /**
     * An Int id is turned into its decimal text, so 42 and "42" match the same stored entry.
     */
    fun isFavoriteLive(id: Int)      = isFavoriteLive(id.toString())
    fun isFavoriteMovie(id: String)  = favoriteMovieIds.contains(id)
    fun isFavoriteMovie(id: Int)     = isFavoriteMovie(id.toString())
    fun isFavoriteSeries(id: String) = favoriteSeriesIds.contains(id)
    fun isFavoriteSeries(id: Int)    = isFavoriteSeries(id.toString())

    fun cacheAddFavoriteLive(id: String) {
        // The copy is changed and then assigned. Adding an id that is already present, or removing
        // one that is absent, still swaps in an equal new set. These methods change memory only
        // and do not call FavoritesManager.
        favoriteLiveIds = favoriteLiveIds.toMutableSet().also { it.add(id) }
    }
    fun cacheRemoveFavoriteLive(id: String) {
        favoriteLiveIds = favoriteLiveIds.toMutableSet().also { it.remove(id) }
    }
    fun cacheAddFavoriteMovie(id: String) {
        favoriteMovieIds = favoriteMovieIds.toMutableSet().also { it.add(id) }
    }
    fun cacheRemoveFavoriteMovie(id: String) {
        favoriteMovieIds = favoriteMovieIds.toMutableSet().also { it.remove(id) }
    }
    fun cacheAddFavoriteSeries(id: String) {
        favoriteSeriesIds = favoriteSeriesIds.toMutableSet().also { it.add(id) }
    }
    fun cacheRemoveFavoriteSeries(id: String) {
        favoriteSeriesIds = favoriteSeriesIds.toMutableSet().also { it.remove(id) }
    }
}
