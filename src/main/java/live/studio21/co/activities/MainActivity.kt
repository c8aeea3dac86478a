/*
 * Builds the home screen. Menu buttons swap content fragments into fragment_container, and a top
 * bar shows a clock, the logged-in user and expiry, plus Wi-Fi, reload, exit and DNS controls. At
 * start it fills AppStorage from CacheManager when all seven cached lists exist. Otherwise it
 * fetches user info and six catalogue lists on an IO coroutine, stores them and refreshes the UI
 * on the main thread. DNS choices go through DnsSelectorDialog, the VpnService consent screen and
 * LocalVpnService, and the choice is persisted under selected_dns. It also offers an APK update
 * from version data kept in preferences and sends a one-off background ping keyed by the device
 * ANDROID_ID.
 */
package live.studio21.co.activities

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.studio21.co.R
import live.studio21.co.databinding.ActivityMainBinding
import live.studio21.co.dns.DnsSelectorDialog
import live.studio21.co.dns.LocalVpnService
import live.studio21.co.fragments.CanaisFragment
import live.studio21.co.fragments.FilmesFragment
import live.studio21.co.fragments.JogosFragment
import live.studio21.co.fragments.KidsFragment
import live.studio21.co.fragments.SearchActivity
import live.studio21.co.fragments.SeriesFragment
import live.studio21.co.fragments.Top10Fragment
import live.studio21.co.models.SeriesCategory
import live.studio21.co.models.UserApiResponse
import live.studio21.co.network.RetrofitClient
import live.studio21.co.utils.AppStorage
import live.studio21.co.utils.CacheManager
import live.studio21.co.utils.Constants
import live.studio21.co.utils.VencimentoAlertHelper
import live.studio21.co.viewmodel.MainViewModel

class MainActivity : AppCompatActivity() {
    /**
     * Scoped by viewModels(), so it outlives configuration changes. This activity only calls
     * loadDataFromStorage and setLoading on it and observes error.
     */
    private val viewModel: MainViewModel by viewModels()
    private lateinit var binding: ActivityMainBinding
    /**
     * Assigned in setupGlobalUI during onCreate, before btnChangeDns can be clicked; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var dnsSelectorDialog: DnsSelectorDialog

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Preferences key for the active DNS choice. DNS_NONE is the sentinel meaning no VPN; both
         * the dialog callback and stopVpnService write it.
         */
        private const val PREF_DNS = "selected_dns"
        private const val DNS_NONE = "none"
        private const val REQUEST_VPN_PERMISSION = 1001 // Código de requisição para permissão VPN
    }

    /**
     * Held only in memory while the system consent screen is open. onActivityResult reads it back
     * to start LocalVpnService with the chosen server.
     */
    private var pendingDns: String? = null // DNS pendente para iniciar após permissão
    /**
     * Bound to the main looper, so the clock runnable can touch views directly. onDestroy removes
     * every callback posted on it.
     */
    private val handler = Handler(Looper.getMainLooper()) // relógio da barra superior

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Oculta a status bar e navigation bar
        supportActionBar?.hide()
        // Immersive sticky mode with fullscreen and hidden navigation. A swipe shows the bars only
        // briefly before they hide again.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The flag lasts only while this window is shown, so the device does not sleep during
        // browsing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Carrega dados iniciais
        loadInitialData()

        // Observa o ViewModel
        observeViewModel()

        // Configura o painel superior
        setupGlobalUI()
        setupNavigation()

        // A View keeps a single click listener, so these replace the identical ones from
        // setupNavigation. The btnJogos listener is replaced once more by setupBtnJogosZoomEffect,
        // which runs next and adds the click pulse.
        binding.btnCanais.setOnClickListener { replaceFragment(CanaisFragment()) }
        binding.btnFilmes.setOnClickListener { replaceFragment(FilmesFragment()) }
        binding.btnSeries.setOnClickListener { replaceFragment(SeriesFragment()) }
        binding.btnTop10.setOnClickListener { replaceFragment(Top10Fragment()) }
        binding.btnJogos.setOnClickListener { replaceFragment(JogosFragment()) }

        setupBtnKidsZoomEffect()
        setupBtnJogosZoomEffect()

        // Botão de pesquisa abre a SearchActivity
        binding.root.findViewById<View>(R.id.btnSearch)?.apply {
           setOnFocusChangeListener { view, hasFocus -> }
            setOnClickListener { openSearch() }
        }

        // Define um fragmento inicial
        if (savedInstanceState == null) {
            // Only on a fresh start. After recreation the FragmentManager restores its own
            // fragment, and replacing it here would throw that state away.
            replaceFragment(Top10Fragment())
            // commit() is asynchronous. The 100 ms delay lets the transaction run before
            // findFragmentById looks for the Top10Fragment to hand it initial focus.
            Handler(Looper.getMainLooper()).postDelayed({
                supportFragmentManager.findFragmentById(R.id.fragment_container)?.let {
                    if (it is Top10Fragment) {
                        it.requestInitialFocus()
                    }
                }
            }, 100)
        }
        // Verifica atualizações de versão
        checkForUpdates()
        // Envia sinal de vida ao servidor
        sendHeartbeat()
    }



    /**
     * On focus the view grows to 120% over 200 ms and shrinks back to 100% on blur. On click a 100
     * ms grow is followed by a 100 ms shrink, and the fragment swap is committed at once, so the
     * pulse and the swap overlap.
     */
    private fun setupBtnZoomEffect(button: View, fragmentToLoad: Fragment) {
        button.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(200).start()

            } else {

                view.animate().scaleX(1f).scaleY(1f).setDuration(200).start()

            }
        }

        button.setOnClickListener {
            // Animação de clique (pulinho/contração)
            it.animate().scaleX(1.2f).scaleY(1.2f).setDuration(100).withEndAction {
                // withEndAction queues the shrink only after the grow ends, so one click pulse
                // lasts about 200 ms in total.
                it.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
            }.start()

            replaceFragment(fragmentToLoad)
        }
    }


    // Zoom e clique do botão Kids
    private fun setupBtnKidsZoomEffect() {
        // Same focus zoom and click pulse as setupBtnZoomEffect, but a new KidsFragment is built
        // on each click.
        binding.btnKids.apply {
            setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(200).start()

                } else {

                    view.animate().scaleX(1f).scaleY(1f).setDuration(200).start()

                }
            }
            setOnClickListener {
                // Animação de clique (pulinho/contração)
                it.animate().scaleX(1.2f).scaleY(1.2f).setDuration(100).withEndAction {
                    it.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
                }.start()

                replaceFragment(KidsFragment())
            }
        }
    }

// Zoom e clique do botão Jogos
    private fun setupBtnJogosZoomEffect() {
        // Runs after onCreate and setupNavigation have wired btnJogos, so this click listener,
        // with its pulse, is the one that stays.
        binding.btnJogos.apply {
            setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(200).start()

                } else {

                    view.animate().scaleX(1f).scaleY(1f).setDuration(200).start()

                }
            }
            setOnClickListener {
                // Animação de clique (pulinho/contração)
                it.animate().scaleX(1.2f).scaleY(1.2f).setDuration(100).withEndAction {
                    it.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
                }.start()

                replaceFragment(JogosFragment())
            }
        }
    }





    /**
     * Wires the menu clicks and sends D-pad down from btnKids to recycler_canais, a view that must
     * exist when focus search runs.
     */
    private fun setupNavigation() {
        binding.btnCanais.setOnClickListener { replaceFragment(CanaisFragment()) }
        binding.btnFilmes.setOnClickListener { replaceFragment(FilmesFragment()) }
        binding.btnSeries.setOnClickListener { replaceFragment(SeriesFragment()) }
        binding.btnTop10.setOnClickListener { replaceFragment(Top10Fragment()) }
        binding.btnJogos.setOnClickListener { replaceFragment(JogosFragment()) }

        // Configuração de foco
        binding.btnKids.nextFocusDownId = R.id.recycler_canais
    }

    /**
     * The activity sees every key before the focused view. Returning true consumes the event, and
     * anything else falls through to the normal dispatch in super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Kotlin infix and binds tighter than != and &&, so this reads as keyCode == F &&
            // (metaState and CTRL) != 0. For example, Ctrl+F sets META_CTRL_ON, the masked value
            // is non-zero, and the search opens.
            val isCtrlF = event.keyCode == KeyEvent.KEYCODE_F && event.metaState and KeyEvent.META_CTRL_ON != 0
            if (event.keyCode == KeyEvent.KEYCODE_SEARCH || isCtrlF) {
                openSearch()
                return true
            }
        }

        // Se o usuário apertar a SETA PARA BAIXO enquanto estiver em um dos botões de menu,
        // força a abertura de uma categoria no RecyclerView.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Only focus on btnFilmes, btnSeries, btnTop10, btnKids or btnJogos is checked;
            // btnCanais is not in the list.
            val currentFocus = this.currentFocus

            // Verifica se o foco atual está em um dos botões do menu
            if (currentFocus == binding.btnFilmes ||
                currentFocus == binding.btnSeries || currentFocus == binding.btnTop10 ||
                currentFocus == binding.btnKids || currentFocus == binding.btnJogos) {

                // Solicita que o fragmento atual dê o foco inicial (ex: abre a primeira categoria do RecyclerView)
                val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                // The redirect happens only when the container holds a CanaisFragment. With any
                // other fragment the key goes to super, and default focus search picks the target.
                if (currentFragment is CanaisFragment) {
                    currentFragment.requestInitialFocus()
                    return true
                }
            }
        }
        // Non-down events, up events and unmatched keys all reach the default handling here.
        return super.dispatchKeyEvent(event)
    }

    /**
     * replace removes whatever fragment is in the container. The transaction is not added to the
     * back stack, so Back does not return to the previous tab. commit() runs later on the main
     * thread and throws if called after the state has been saved.
     */
    private fun replaceFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    private fun openSearch() {
        // Abre a tela de pesquisa
        val intent = Intent(this, SearchActivity::class.java)
        startActivity(intent)
    }

    /**
     * All-or-nothing cache check. If even one of the seven cached values is null, nothing is taken
     * from the cache and the whole set is reloaded from the server.
     */
    private fun loadInitialData() {
        val cachedUserInfo = CacheManager.loadUserInfo(this)
        val cachedCategories = CacheManager.loadCategories(this)
        val cachedStreams = CacheManager.loadStreams(this)
        val cachedVodCategories = CacheManager.loadVodCategories(this)
        val cachedVodStreams = CacheManager.loadVodStreams(this)
        val cachedSeriesCategories = CacheManager.loadSeriesCategories(this)
        val cachedSeries = CacheManager.loadSeries(this)

        if (cachedCategories != null && cachedStreams != null && cachedUserInfo != null &&
            cachedVodCategories != null && cachedVodStreams != null && cachedSeriesCategories != null &&
            cachedSeries != null
        ) {

            // AppStorage must be filled before loadDataFromStorage, which the ViewModel uses to
            // build its state from these globals.
            AppStorage.setUserInfo(cachedUserInfo)
            AppStorage.categorias = cachedCategories
            AppStorage.canais = cachedStreams
            AppStorage.vodCategories = cachedVodCategories
            AppStorage.vodStreams = cachedVodStreams
            AppStorage.seriesCategories = cachedSeriesCategories
            AppStorage.series = cachedSeries

            viewModel.loadDataFromStorage()
            displayUserInfo()

            Log.d(TAG, "Dados carregados do cache para todos os tipos de conteúdo.")
        } else {
            // The server path does not call displayUserInfo here; the UI refresh happens later on
            // the main thread once the data is stored.
            loadUserDataFromServer()
            Log.d(TAG, "Carregando dados do servidor...")
        }
    }



    override fun onDestroy() {
        // A null token removes every callback and message on this handler, which ends the
        // self-reposting clock loop so it no longer writes to binding after destroy.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun setupGlobalUI() {
        // HH gives 24-hour time, so 14:05 is shown rather than 2:05.
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        handler.post(object : Runnable {
            override fun run() {
                binding.txtHoraAtual.text = timeFormat.format(Date())
                // Each run reposts itself 60 s later, timed from the run and not from the minute
                // boundary. Started at 10:00:45, the text next changes at 10:01:45.
                handler.postDelayed(this, 60_000)
            }
        })

        Glide.with(this)
            .load(R.drawable.wifi)
            .into(binding.imgWifi)

        binding.imgWifi.setOnClickListener {
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            // resolveActivity returns null when no app handles the Wi-Fi settings action. Checking
            // it avoids ActivityNotFoundException and shows a toast instead.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                Toast.makeText(this, "Não foi possível abrir as configurações de Wi-Fi.", Toast.LENGTH_SHORT).show()
            }
        }

        binding.imgSair.setOnClickListener {
            val opcoes = arrayOf("Trocar de Servidor", "Sair do aplicativo")
            AlertDialog.Builder(this)
                .setTitle("Opções")
                .setItems(opcoes) { _, which ->
                    when (which) {
                        // which is the index into opcoes: 0 is the server switch and 1 is the app
                        // exit.
                        0 -> {
                            AlertDialog.Builder(this)
                                .setTitle("Confirmação")
                                .setMessage("Deseja trocar de servidor mesmo?")
                                .setPositiveButton("Sim") { _, _ ->
                                    getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE).edit()
                                        .putBoolean(Constants.KEY_IS_LOGGED_IN, false).apply()
                                    val intent = Intent(this, LoginActivity::class.java).apply {
                                        // NEW_TASK together with CLEAR_TASK empties the task, so
                                        // Back from LoginActivity cannot return here. The
                                        // logged-in flag is cleared first, so the login screen
                                        // does not skip ahead.
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    }
                                    startActivity(intent)
                                    finish()
                                }
                                .setNegativeButton("Cancelar", null)
                                .show()
                        }
                        // finishAffinity closes this activity and every activity below it in the
                        // task that shares its affinity.
                        1 -> {
                            AlertDialog.Builder(this)
                                .setTitle("Confirmação")
                                .setMessage("Deseja sair do aplicativo mesmo?")
                                .setPositiveButton("Sim") { _, _ -> finishAffinity() }
                                .setNegativeButton("Cancelar", null)
                                .show()
                        }
                    }
                }
                .show()
        }

        // Botão de reload: atualiza dados
        binding.imgReload.setOnClickListener {
            // Reload always goes to the server, skipping the cache check in loadInitialData.
            Toast.makeText(this, "Atualizando a lista Aguarde...", Toast.LENGTH_SHORT).show()
            // Recarrega do servidor
            loadUserDataFromServer()
        }

        // Configuração VPN
        val prefs = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE)
        // The callback receives either DNS_NONE or a DNS value. Non-none values go through the VPN
        // consent flow before anything is persisted.
        dnsSelectorDialog = DnsSelectorDialog(this, prefs, PREF_DNS, DNS_NONE) { dnsEscolhido ->
            if (dnsEscolhido == DNS_NONE) {
                val dnsAnterior = prefs.getString(PREF_DNS, DNS_NONE)
                // The service is stopped only if a DNS was active before. Choosing none twice just
                // rewrites the sentinel.
                if (dnsAnterior != DNS_NONE) stopVpnService()
                prefs.edit().putString(PREF_DNS, DNS_NONE).apply()
            } else {
                startVpnWithDns(dnsEscolhido)
            }
        }

        binding.btnChangeDns.setOnClickListener { dnsSelectorDialog.show() }
    }


   private fun loadUserDataFromServer() {
    // Set on the main thread before the coroutine starts. The matching finishLoading is in the
    // finally block, so it runs on every exit path.
    viewModel.setLoading(true)

    // All network and storage work runs on IO threads. Every UI call is wrapped in
    // withContext(Dispatchers.Main).
    CoroutineScope(Dispatchers.IO).launch {
        try {
            val prefs = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE)
            val username = prefs.getString(Constants.KEY_USERNAME, "")
            val password = prefs.getString(Constants.KEY_PASSWORD, "")
            val baseUrlFromPrefs = prefs.getString(Constants.KEY_BASE_URL, null)

            // Missing keys default to an empty string or null, and either case stops the load
            // before any request is made.
            if (username.isNullOrEmpty() || password.isNullOrEmpty() || baseUrlFromPrefs.isNullOrEmpty()) {
                withContext(Dispatchers.Main) { showMissingCredentials(this@MainActivity) }
                return@launch
            }

            // Configura base URL escolhida
            RetrofitClient.configureRetrofit(baseUrlFromPrefs)
            // configureRetrofit must run before api is read, so requests target the base URL saved
            // at login.
            val api = RetrofitClient.api

            // 1) userinfo
            val userInfoResponse = api.getUserInfo(username, password)
            // A non-2xx status or an absent body ends the load. AppStorage keeps whatever it held
            // before.
            if (!userInfoResponse.isSuccessful || userInfoResponse.body() == null) {
                withContext(Dispatchers.Main) { showUserInfoFailure(userInfoResponse, this@MainActivity) }
                return@launch
            }

            // The body is read once as a raw string, because string() consumes the stream. The
            // same text can then be passed to showParseError if Gson rejects it.
            val rawJson = userInfoResponse.body()!!.string()
            try {
                val userInfoResponseObj = Gson().fromJson(rawJson, UserApiResponse::class.java)

                // The return@launch inside run exits the whole coroutine when userInfo is absent;
                // the finally block still runs.
                val userInfo = userInfoResponseObj.userInfo ?: run {
                    withContext(Dispatchers.Main) { showNoUserInfo(this@MainActivity) }
                    return@launch
                }

                // 2) Buscar live categories, live streams, vod categories, vod streams, series categories, series (paralelo)
                // num escopo próprio: a falha de uma busca volta como exceção, sem cancelar esta corrotina
                coroutineScope {
                // The six requests start at once on the IO dispatcher, so total time is close to
                // the slowest one rather than the sum of all six.
                val catDeferred = async { RetrofitClient.api.getCategories(username, password) }
                val streamsDeferred = async { RetrofitClient.api.getStreams(username, password) }
                val vodCatDeferred = async { RetrofitClient.api.getVodCategories(username, password) }
                val vodStreamsDeferred = async { RetrofitClient.api.getVodStreams(username, password) }
                val seriesCatDeferred = async { RetrofitClient.api.getSeriesCategories(username, password) }
                val seriesDeferred = async { RetrofitClient.api.getSeries(username, password) }

                // Awaits run in a fixed order. If any request throws, coroutineScope cancels the
                // other five and rethrows, and the outer catch shows showLoadFailure.
                val catResp = catDeferred.await()
                val streamsResp = streamsDeferred.await()
                val vodCatResp = vodCatDeferred.await()
                val vodStreamsResp = vodStreamsDeferred.await()
                val seriesCatResp = seriesCatDeferred.await()
                val seriesResp = seriesDeferred.await()

                // Six successes are needed before anything is stored. A single non-2xx status
                // means no list is written.
                if (!catResp.isSuccessful || !streamsResp.isSuccessful || !vodCatResp.isSuccessful ||
                    !vodStreamsResp.isSuccessful || !seriesCatResp.isSuccessful || !seriesResp.isSuccessful
                ) {
                    withContext(Dispatchers.Main) { showFetchFailure(this@MainActivity) }
                    // This leaves only the coroutineScope block. Nothing after it runs, and the
                    // finally block still clears the loading state.
                    return@coroutineScope
                }

                // A successful response with a null body becomes an empty list, so storage never
                // receives null.
                val categorias = catResp.body() ?: emptyList()
                val canais = streamsResp.body() ?: emptyList()

                val vodCategories = vodCatResp.body() ?: emptyList()
                val vodStreams = vodStreamsResp.body() ?: emptyList()

                // Series category items are copied into SeriesCategory using categoryId,
                // categoryName and parentId before storage.
                val seriesCategories = seriesCatResp.body()?.map {
                    SeriesCategory(it.categoryId, it.categoryName, it.parentId)
                } ?: emptyList()

                val series = seriesResp.body() ?: emptyList()

                // 3) Armazena os dados em background (IO)
                withContext(Dispatchers.IO) {
                    // Storage finishes before onUserDataStored runs on the main thread, so the UI
                    // refresh reads the new data.
                    storeUserData(
                        context = this@MainActivity,
                        userInfo = userInfo,
                        categorias = categorias,
                        canais = canais,
                        vodCategories = vodCategories,
                        vodStreams = vodStreams,
                        seriesCategories = seriesCategories,
                        series = series
                    )
                }

                // 4) Atualiza UI na Main thread
                withContext(Dispatchers.Main) {
                    onUserDataStored(this@MainActivity)
                }
                }
            } catch (e: JsonSyntaxException) {
                // Shown with the raw userinfo text captured before parsing.
                withContext(Dispatchers.Main) { showParseError(rawJson, this@MainActivity) }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // Any other exception, including one rethrown from the parallel requests, ends with
            // showLoadFailure on the main thread.
            withContext(Dispatchers.Main) { showLoadFailure(this@MainActivity) }
        } finally {
            withContext(Dispatchers.Main) { finishLoading(this@MainActivity) }
        }
    }
}

    private fun observeViewModel() {
        // The observer is tied to this activity's lifecycle, so toasts stop after it is destroyed.
        viewModel.error.observe(this) { error ->
            Toast.makeText(this, error, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Does nothing while AppStorage holds no user info. Otherwise it passes exp_date and
     * txtVencimento to VencimentoAlertHelper and shows the saved username.
     */
    fun displayUserInfo() {
        AppStorage.getUserInfo()?.let { info ->
            // Verifica o vencimento e exibe o alerta no txtVencimento
            VencimentoAlertHelper(this).verificarEExibirAlerta(
                info.exp_date,
                binding.txtVencimento
            )

            val prefs = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE)
            // Desconhecido appears only when the key is absent from preferences.
            val username = prefs.getString(Constants.KEY_USERNAME, "Desconhecido")

            binding.txtUsuarioLogado.text = "Usuário: $username"
        }
    }


    fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        Log.e(TAG, message)
    }
    // --- Interação com VPN ---
    private fun startVpnWithDns(dns: String) {
        Log.d(TAG, "Iniciando VPN com DNS: $dns")
        // VpnService.prepare returns null when consent was already granted, so the service starts
        // at once. Otherwise it returns the system consent Intent.
        val vpnIntent = VpnService.prepare(this)
        if (vpnIntent != null) {
            pendingDns = dns
            // The result arrives in onActivityResult under REQUEST_VPN_PERMISSION, which matches
            // the request code here.
            startActivityForResult(vpnIntent, REQUEST_VPN_PERMISSION)
        } else {
            startVpnService(dns)
        }
    }
    private fun startVpnService(dns: String) {
        // The chosen DNS travels to LocalVpnService as the string extra DNS.
        val intent = Intent(this, LocalVpnService::class.java).apply {
            putExtra("DNS", dns)
        }
        startService(intent)
        // The choice is saved only after startService is called, so a denied consent leaves the
        // previous preference unchanged.
        getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE).edit().apply {
            putString(PREF_DNS, dns)
            apply()
        }
        Log.d(TAG, "VPN ativada com DNS: $dns")
    }
    private fun stopVpnService() {
        // DNS_NONE is written after the stop, which is why the dialog callback's own write is a
        // repeat of the same value.
        stopService(Intent(this, LocalVpnService::class.java))
        getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE).edit().apply {
            putString(PREF_DNS, DNS_NONE)
            apply()
        }
        Toast.makeText(this, "VPN desativada.", Toast.LENGTH_SHORT).show()
        Log.d(TAG, "VPN desativada")
    }
    // Trata o resultado do pedido de permissão de VPN
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are ignored. On RESULT_OK the pending DNS is started, and any other
        // result only shows the denial toast.
        if (requestCode == REQUEST_VPN_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                pendingDns?.let { dns ->
                    startVpnService(dns)
                    Toast.makeText(this, "VPN ativada.", Toast.LENGTH_SHORT).show()
                } ?: Log.w(TAG, "pendingDns é null no onActivityResult")
            } else {
                Toast.makeText(this, "Permissão de VPN negada.", Toast.LENGTH_SHORT).show()
                Log.w(TAG, "Permissão de VPN negada pelo usuário")
            }
        }
    }
    /**
     * Works only from values already stored in preferences. When no positive remote code is saved,
     * no dialog appears.
     */
    private fun checkForUpdates() {
        try {
            val prefs = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE)

            // Lê o versionCode remoto salvo nas preferências
            val remoteCode = prefs.getInt("app_version_code", 0)

            if (remoteCode <= 0) return // sem versão remota

            val localCode = packageManager.getPackageInfo(packageName, 0).versionCode

            // Example: a remote code of 12 against a local code of 11 shows the dialog, while 11
            // against 11 returns.
            if (remoteCode <= localCode) return // sem atualização

            val remoteName       = prefs.getString("app_version_name", "")
            val apkUrl           = prefs.getString("update_apk_url", "")
            val changelog        = prefs.getString("update_changelog",   "")
            val mandatoryFlag    = prefs.getInt("update_mandatory", 0)

            val builder = android.app.AlertDialog.Builder(this)
            builder.setTitle("Nova Atualização Disponível!")

            val sb = StringBuilder("Versão $remoteName disponível!")
            if (!changelog.isNullOrEmpty()) sb.append("\n\n").append(changelog)
            builder.setMessage(sb.toString())

            builder.setPositiveButton("Atualizar Agora", UpdateBtnListener(this, apkUrl))

            // With update_mandatory equal to 1 there is no Depois button and the dialog cannot be
            // cancelled, so only Atualizar Agora closes it.
            if (mandatoryFlag != 1) builder.setNegativeButton("Depois", null)

            builder.setCancelable(mandatoryFlag != 1)
            builder.show()

        } catch (_: Throwable) { }
    }


    /**
     * Serves as both the dialog's click handler and the body of the download thread.
     * progressDialog is the state shared between the two roles.
     */
    private class UpdateBtnListener(
        private val activity: Activity,
        private val apkUrl: String?
    ) : DialogInterface.OnClickListener, Runnable {

        private var progressDialog: ProgressDialog? = null

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            // An empty or null URL just closes the dialog without starting a download.
            if (apkUrl.isNullOrEmpty()) return

            // Assigned before the thread starts, so run() sees the same dialog and can pass it on
            // for dismissal.
            progressDialog = ProgressDialog(activity).apply {
                setMessage("Baixando atualização...")
                setCancelable(false)
                show()
            }

            Thread(this).start()
        }

        // Roda em background — baixa o APK e notifica a UI quando pronto
        override fun run() {
            try {
                // apkUrl is non-null here because onClick returns before starting the thread when
                // it is null or empty.
                val url = URL(apkUrl!!)
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 15_000
                conn.readTimeout    = 60_000
                conn.connect()

                // Any status other than 200, including redirects, is thrown and handled by the
                // error runnable.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    conn.disconnect()
                    throw Exception("HTTP error")
                }

                val input = conn.inputStream
                // A fixed name in cacheDir, so each download overwrites the previous file.
                val apkFile = File(activity.cacheDir, "update.apk")
                val output = FileOutputStream(apkFile)

                try {
                    val buf = ByteArray(8192)
                    var n: Int
                    // also assigns the byte count to n before the comparison. The loop copies
                    // 8192-byte chunks until read returns -1 at the end of the stream.
                    while (input.read(buf).also { n = it } != -1) {
                        output.write(buf, 0, n)
                    }
                } finally {
                    // Both streams and the connection are closed even if the copy throws. The
                    // exception then reaches the outer catch.
                    output.close()
                    input.close()
                    conn.disconnect()
                }

                // Transferir para a thread principal para montar e lançar o Intent de instalação
                activity.runOnUiThread(UpdateInstallRunnable(activity, progressDialog, apkFile))

            } catch (e: Exception) {
                activity.runOnUiThread(UpdateErrorRunnable(activity, progressDialog))
            }
        }
    }

    // Roda na UI thread após download bem-sucedido — fecha dialog e abre o instalador
    private class UpdateInstallRunnable(
        private val activity: Activity,
        private val progressDialog: ProgressDialog?,
        private val apkFile: File
    ) : Runnable {

        /**
         * Runs on the UI thread, so it may dismiss the dialog and start the installer activity.
         */
        override fun run() {
            try {
                progressDialog?.dismiss()

                // O FileProvider resolve a URI correta para a API 24+.
                // Em APIs antigas usamos Uri.fromFile() diretamente.
                val uri: Uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Uri.fromFile(apkFile)
                } else {
                    // FileProvider.getUriForFile requires this authority to match a provider
                    // declared for the app, and the file must sit under one of its configured
                    // paths; otherwise it throws, and the toast below is shown.
                    FileProvider.getUriForFile(activity, "live.studio21.co.fileprovider", apkFile)
                }

                val install = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // The read grant lets the installer open the content URI. NEW_TASK is set
                    // because the Intent may start outside the current task's flow.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                activity.startActivity(install)
            } catch (e: Exception) {
                Toast.makeText(activity, "Erro ao instalar. Tente novamente.", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Roda na UI thread quando o download falhou
    private class UpdateErrorRunnable(
        private val activity: Activity,
        private val progressDialog: ProgressDialog?
    ) : Runnable {

        override fun run() {
            // Dismiss failures are swallowed, so the error toast still shows.
            progressDialog?.let { pd ->
                try { pd.dismiss() } catch (e: Exception) { /* ignore */ }
            }
            Toast.makeText(activity, "Erro ao baixar atualização. Tente novamente.", Toast.LENGTH_LONG).show()
        }
    }


   
    /**
     * Skipped when ANDROID_ID is null or empty. Any failure while building or starting the ping is
     * silently ignored.
     */
    private fun sendHeartbeat() {
        try {
            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

            if (androidId.isNullOrEmpty()) return

            // The device ID is sent as the did query parameter of a GET request.
            val pingUrl = "https://panel.example/api/ping.php?did=$androidId"

            Thread(HeartbeatRunnable(pingUrl)).start()
        } catch (_: Throwable) { }
    }



    // Runnable para disparar o ping em background sem travar a tela do usuário
    private class HeartbeatRunnable(private val url: String?) : Runnable {
        /**
         * A null URL does nothing. Timeouts are 3 s for connecting and 3 s for reading, and any
         * network exception is dropped.
         */
        override fun run() {
            try {
                url?.let {
                    val connection = URL(it).openConnection() as HttpURLConnection
                    connection.connectTimeout = 3000 // 3 segundos de tolerância
                    connection.readTimeout = 3000
                    connection.requestMethod = "GET"
                    connection.connect()
                    // Reading responseCode sends the request and waits for the status line; the
                    // body is never read.
                    connection.responseCode // Consulta o servidor, mas ignora o retorno
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Falhas de rede são ignoradas
            }
        }
    }
}
