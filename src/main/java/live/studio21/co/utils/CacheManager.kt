/*
 * Keeps the catalogue lists and user info across sessions by turning them into Gson JSON strings
 * stored under fixed keys of one private SharedPreferences file. Each save writes one key through
 * apply, and the matching load reads that key back. A load returns null when nothing was saved,
 * and otherwise rebuilds the list through a TypeToken so Gson knows the element type. clearCache
 * wipes every key at once, and hasValidUserCache uses loadUserInfo to decide whether the stored
 * account is still active and unexpired.
 */
package live.studio21.co.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import live.studio21.co.models.LiveCategory
import live.studio21.co.models.LiveStream
import live.studio21.co.models.Series
import live.studio21.co.models.SeriesCategory
import live.studio21.co.models.UserInfo
import live.studio21.co.models.VodCategory
import live.studio21.co.models.VodStream
import java.util.Date

/**
 * Gerenciador de cache para persistir dados entre sessões
 */
object CacheManager {

    /**
     * All keys live in this one file, which is separate from Constants.PREFS_NAME, so clearCache
     * here leaves the stored login credentials untouched.
     */
    private const val PREFS_NAME = "AppCache"
    private const val KEY_USER_INFO = "user_info"
    private const val KEY_CATEGORIES = "categories"
    private const val KEY_STREAMS = "streams"
    private const val KEY_VOD_CATEGORIES = "vod_categories"
    private const val KEY_VOD_STREAMS = "vod_streams"
    private const val KEY_SERIES = "series"
    private const val KEY_SERIES_CATEGORIES = "series_categories"

    /**
     * One Gson instance is shared by every save and load.
     */
    private val gson = Gson()

    // Salvar categorias de TV ao Vivo
    fun saveCategories(context: Context, categories: List<LiveCategory>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = gson.toJson(categories)
        // apply writes to disk in the background, but it updates the in-memory preferences at
        // once, so a load straight after a save already sees the new JSON.
        prefs.edit().putString(KEY_CATEGORIES, json).apply()
    }

    // Carregar categorias de TV ao Vivo
    fun loadCategories(context: Context): List<LiveCategory>? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_CATEGORIES, null)
        return if (json != null) {
            // The anonymous TypeToken subclass keeps the generic List<LiveCategory> type at
            // runtime; without it Gson would have no element type to build the items from.
            val type = object : TypeToken<List<LiveCategory>>() {}.type
            gson.fromJson(json, type)
        } else null
    }

    // Salvar streams de TV ao Vivo
    fun saveStreams(context: Context, streams: List<LiveStream>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = gson.toJson(streams)
        prefs.edit().putString(KEY_STREAMS, json).apply()
    }

    // Carregar streams de TV ao Vivo
    fun loadStreams(context: Context): List<LiveStream>? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_STREAMS, null)
        return if (json != null) {
            val type = object : TypeToken<List<LiveStream>>() {}.type
            gson.fromJson(json, type)
        } else null
    }

    // Salvar categorias de VOD
    fun saveVodCategories(context: Context, categories: List<VodCategory>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = gson.toJson(categories)
        prefs.edit().putString(KEY_VOD_CATEGORIES, json).apply()
    }

    // Carregar categorias de VOD
    fun loadVodCategories(context: Context): List<VodCategory>? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_VOD_CATEGORIES, null)
        return if (json != null) {
            val type = object : TypeToken<List<VodCategory>>() {}.type
            gson.fromJson(json, type)
        } else null
    }

    // Salvar streams de VOD
    fun saveVodStreams(context: Context, streams: List<VodStream>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = gson.toJson(streams)
        prefs.edit().putString(KEY_VOD_STREAMS, json).apply()
    }

    // Carregar streams de VOD
    fun loadVodStreams(context: Context): List<VodStream>? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_VOD_STREAMS, null)
        return if (json != null) {
            val type = object : TypeToken<List<VodStream>>() {}.type
            gson.fromJson(json, type)
        } else null
    }

    // Salvar séries
    fun saveSeries(context: Context, series: List<Series>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = gson.toJson(series)
        prefs.edit().putString(KEY_SERIES, json).apply()
    }

    // Carregar séries
    fun loadSeries(context: Context): List<Series>? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_SERIES, null)
        return if (json != null) {
            val type = object : TypeToken<List<Series>>() {}.type
            gson.fromJson(json, type)
        } else null
    }

    // Salvar categorias de séries
    fun saveSeriesCategories(context: Context, categories: List<SeriesCategory>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = gson.toJson(categories)
        prefs.edit().putString(KEY_SERIES_CATEGORIES, json).apply()
    }

    // Carregar categorias de séries
    fun loadSeriesCategories(context: Context): List<SeriesCategory>? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_SERIES_CATEGORIES, null)
        return if (json != null) {
            val type = object : TypeToken<List<SeriesCategory>>() {}.type
            gson.fromJson(json, type)
        } else null
    }

    // Salvar informações do usuário
    fun saveUserInfo(context: Context, userInfo: UserInfo?) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Saving null stores the JSON text "null", so the key exists and loadUserInfo returns null
        // through Gson instead of through the missing-key branch.
        val json = gson.toJson(userInfo)
        prefs.edit().putString(KEY_USER_INFO, json).apply()
    }

    // Carregar informações do usuário
    fun loadUserInfo(context: Context): UserInfo? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_USER_INFO, null)
        return if (json != null) {
            // UserInfo has no type parameters, so a plain Class is enough for Gson here.
            gson.fromJson(json, UserInfo::class.java)
        } else null
    }

    // Limpar todo o cache
    fun clearCache(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // clear removes every key in this file, user info included, so hasValidUserCache returns
        // false afterwards.
        prefs.edit().clear().apply()
    }

    // Verificar se existe sessão válida armazenada em cache
    fun hasValidUserCache(context: Context): Boolean {
        // Without a stored user there is no session, so the check fails early.
        val userInfo = loadUserInfo(context)
        if (userInfo == null) return false
        // Verificar se a data de expiração ainda é válida
        val expDate = userInfo.exp_date
        if (expDate != null) {
            // exp_date is read as seconds since the epoch and multiplied by 1000 to get the
            // milliseconds Date expects; for example, an exp_date of 100 gives 100000 ms, which is
            // long past, so the result is false.
            val expirationDate = Date(expDate * 1000)
            // Both conditions must hold: the expiry must be strictly after the current time, and
            // the status must equal Active in any letter case, such as "active". A null status
            // fails the equals check.
            return expirationDate.after(Date())
                && "Active".equals(userInfo.status, ignoreCase = true)
        }
        // A missing exp_date counts as invalid rather than as never expiring.
        return false
    }
}
