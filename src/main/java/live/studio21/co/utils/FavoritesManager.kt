package live.studio21.co.utils

import android.content.Context

/**
 * Favoritos guardados como conjuntos de ids (texto) nas SharedPreferences.
 */
object FavoritesManager {
    private const val PREFS_NAME = "Favoritos"

    fun getFavoriteLiveIds(context: Context): Set<String> = ids(context, "live_ids")
    fun getFavoriteMovieIds(context: Context): Set<String> = ids(context, "movie_ids")
    fun getFavoriteSeriesIds(context: Context): Set<String> = ids(context, "series_ids")

    // Cópia: o conjunto devolvido pelas SharedPreferences não deve ser alterado
    private fun ids(context: Context, key: String): Set<String> =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(key, null)?.toSet() ?: emptySet()
}
