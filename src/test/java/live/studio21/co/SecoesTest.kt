/*
 * Robolectric tests of MainActivity's section buttons, category lists, D-pad focus and search, run
 * after a login against a PainelStub whose data gives the expected names. abrir logs in, opens
 * MainActivity and waits until recycler_canais has names, so every test starts with data loaded.
 * secao clicks a section button and reads recycler_canais; escolher clicks a row and reads
 * recycler_itens; both read NomeAdapter.nomes instead of the drawn rows. Lists are compared in
 * order, so these tests also pin the sort order.
 */
package live.studio21.co

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import live.studio21.co.activities.MainActivity
import live.studio21.co.fragments.NomeAdapter
import live.studio21.co.fragments.SearchActivity
import live.studio21.co.stubs.PainelStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecoesTest {
    private val painel = PainelStub()
    private lateinit var main: MainActivity

    @Before fun abrir() {
        logar(painel.url)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        esperar { nomes(R.id.recycler_canais).isNotEmpty() }
    }

    @After fun parar() = painel.parar()

    private fun lista(id: Int) = main.findViewById<RecyclerView>(id)
    /**
     * The cast throws if the list's adapter is not a NomeAdapter.
     */
    private fun nomes(id: Int) = (lista(id).adapter as NomeAdapter).nomes

    private fun secao(botao: Int): List<String> {
        main.findViewById<View>(botao).performClick()
        // idleFor moves the looper clock 100 ms ahead and runs the work due in that time, so list
        // updates posted after the click are applied before nomes is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return nomes(R.id.recycler_canais)
    }

    private fun escolher(posicao: Int): List<String> {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and the !!
        // then throws, so only visible positions (0 and 1 here) can be chosen.
        lista(R.id.recycler_canais).findViewHolderForAdapterPosition(posicao)!!.itemView.performClick()
        return nomes(R.id.recycler_itens)
    }

    private fun focoNaPrimeiraLinha(): Boolean {
        // The wait lets a focus request posted after the list update run; getChildAt(0) is the
        // first attached row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        return lista(R.id.recycler_canais).getChildAt(0).hasFocus()
    }

    @Test fun top10MostraOsDezDeMaiorNotaComFocoNoPrimeiro() {
        // Checked before any section button is pressed, on the list shown when the activity opens.
        assertTrue(focoNaPrimeiraLinha())
        assertEquals(listOf("Último Tiro", "Missão Final", "O Dragão Amigo", "Aventura na Floresta", "O Resgate",
            "Alvo Duplo", "Tempestade de Fogo", "Piratas Mirins", "Cidade Sombria", "Fuga no Deserto"),
            secao(R.id.btnTop10))
    }

    @Test fun secoesPorCategoriaListamOsItensDaEscolhida() {
        assertEquals(listOf("Notícias", "Esportes", "Jogos do Brasileirão"), secao(R.id.btnCanais))
        assertEquals(listOf("Jornal 24 Horas", "Notícias Agora"), escolher(0))
        assertEquals(listOf("Ação", "Filmes Infantil"), secao(R.id.btnFilmes))
        assertEquals(listOf("Aventura na Floresta", "O Dragão Amigo", "Piratas Mirins"), escolher(1))
        assertEquals(listOf("Drama", "KIDS"), secao(R.id.btnSeries))
        assertEquals(listOf("A Casa da Colina", "Fuga da Ilha"), escolher(0))
    }

    @Test fun kidsEJogosFiltramPeloNomeDaCategoria() {
        assertEquals(listOf("Aventura na Floresta", "O Dragão Amigo", "Piratas Mirins", "Turma do Parque"), secao(R.id.btnKids))
        assertEquals(listOf("Esporte Total", "Futebol Ao Vivo"), secao(R.id.btnJogos))
    }

    @Test fun setaParaBaixoNoMenuFocaOsCanais() {
        secao(R.id.btnCanais)
        shadowOf(main).setCurrentFocus(main.findViewById(R.id.btnFilmes)) // o Robolectric não acompanha o foco
        // With focus on a menu button, DPAD_DOWN must move it to the first row of recycler_canais.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue(focoNaPrimeiraLinha())
    }

    @Test fun pesquisaAchaCanaisFilmesESeriesPeloNome() {
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH))
        // KEYCODE_SEARCH makes MainActivity start SearchActivity, and that recorded intent is used
        // to build it.
        val pesquisa = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val campo = pesquisa.findViewById<EditText>(R.id.edtPesquisa)
        val resultados = pesquisa.findViewById<RecyclerView>(R.id.recycler_resultados).adapter as NomeAdapter
        // "FU" matches ignoring case and across channels, movies and series; text with no match
        // and empty text both give an empty list, so a cleared field does not list everything.
        campo.setText("FU")
        assertEquals(listOf("Futebol Ao Vivo", "Fuga no Deserto", "Fuga da Ilha"), resultados.nomes)
        campo.setText("xyz")
        assertEquals(emptyList<String>(), resultados.nomes)
        campo.setText("")
        assertEquals(emptyList<String>(), resultados.nomes)
        main.findViewById<View>(R.id.btnSearch).performClick()
        assertEquals(SearchActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
