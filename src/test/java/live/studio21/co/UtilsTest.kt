/*
 * Robolectric tests of CacheManager, CredentialsManager, AppStorage favorites and
 * VencimentoAlertHelper, each acting directly on the app's storage. agora is the current Unix time
 * in seconds and dia one day in seconds; they build expiry times on either side of now.
 */
package live.studio21.co

import android.widget.TextView
import live.studio21.co.models.LiveCategory
import live.studio21.co.models.UserInfo
import live.studio21.co.utils.AppStorage
import live.studio21.co.utils.CacheManager
import live.studio21.co.utils.CredentialsManager
import live.studio21.co.utils.VencimentoAlertHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val agora = System.currentTimeMillis() / 1000
    private val dia = 86_400L

    @Test fun cacheGuardaELeListasEValidaASessao() {
        assertNull(CacheManager.loadCategories(app()))
        val categorias = listOf(LiveCategory("1", "Notícias"))
        CacheManager.saveCategories(app(), categorias)
        assertEquals(categorias, CacheManager.loadCategories(app()))

        fun valida(info: UserInfo): Boolean {
            CacheManager.saveUserInfo(app(), info)
            return CacheManager.hasValidUserCache(app())
        }
        // A session is valid only with status active in any letter case, an expiry after now and
        // an expiry present; a past date, Banned or null expiry each fail.
        assertTrue(valida(UserInfo("demo", "active", agora + dia)))
        assertFalse(valida(UserInfo("demo", "Active", agora - dia)))
        assertFalse(valida(UserInfo("demo", "Banned", agora + dia)))
        assertFalse(valida(UserInfo("demo", "Active", null)))

        CacheManager.clearCache(app())
        assertNull(CacheManager.loadUserInfo(app()))
        assertFalse(CacheManager.hasValidUserCache(app()))
    }

    @Test fun credenciaisCompletamABarraEEmBrancoContaComoFalta() {
        logar("http://servidor:8080")
        val credenciais = CredentialsManager(app())
        // A slash is added to a base URL that lacks one.
        assertEquals("http://servidor:8080/", credenciais.baseUrl)
        assertTrue(credenciais.areCredentialsAvailable())
        prefs().edit().putString("password", " ").commit()
        // The same CredentialsManager sees the changed password, so it reads the preferences on
        // each call; a lone space counts as missing.
        assertFalse(credenciais.areCredentialsAvailable())
    }

    @Test fun favoritosVemDosConjuntosGuardados() {
        app().getSharedPreferences("Favoritos", 0).edit()
            .putStringSet("live_ids", setOf("42")).putStringSet("movie_ids", setOf("7")).commit()
        AppStorage.cacheAddFavoriteSeries("9")
        // refreshFavorites rebuilds the sets from the Favoritos preferences, which is why the
        // series id added only to the cache is gone afterwards.
        AppStorage.refreshFavorites(app())
        // An id stored as "42" matches when asked as the Int 42 and as the String "42".
        assertTrue(AppStorage.isFavoriteLive(42))
        assertTrue(AppStorage.isFavoriteMovie("7"))
        assertFalse(AppStorage.isFavoriteSeries(9))
        AppStorage.cacheRemoveFavoriteLive("42")
        assertFalse(AppStorage.isFavoriteLive("42"))
    }

    @Test fun vencimentoMostraDataEAvisaPerto() {
        val texto = TextView(app())
        fun mostra(exp: Long?): String {
            VencimentoAlertHelper(app()).verificarEExibirAlerta(exp, texto)
            return texto.text.toString()
        }
        assertTrue(mostra(agora + 60 * dia).startsWith("Vencimento: "))
        // Just under three days ahead (3 × 86400 − 60 seconds) still reads as 3 days, so the count
        // is rounded up.
        assertTrue(mostra(agora + 3 * dia - 60).startsWith("Assinatura vence em 3 dia(s): "))
        assertTrue(mostra(agora - dia).startsWith("Assinatura vencida em "))
        // A null expiry leaves the text empty.
        assertEquals("", mostra(null))
    }
}
