// Servidor substituto (stand-in) do painel IPTV, só para testes e para a partida local:
// HTTP em 127.0.0.1 que confere usuário e senha, responde cada "action" de player_api.php com
// stubs/dados.json, anota o "did" de cada ping e serve os arquivos de stubs/ (logo, atualização).
package live.studio21.co.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class PainelStub(private val pasta: File = File("stubs"), porta: Int = 0) {
    private val dados: JsonObject = JsonParser.parseString(File(pasta, "dados.json").readText()).asJsonObject
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0)

    val chamadasApi = AtomicInteger()
    val pings = CopyOnWriteArrayList<String>()
    @Volatile var ultimoUserAgent: String? = null
    /** Action cuja conexão é fechada sem resposta, como uma queda de rede. */
    @Volatile var derrubar: String? = null

    val url: String get() = "http://127.0.0.1:${servidor.address.port}/"

    init {
        servidor.createContext("/player_api.php") { troca ->
            chamadasApi.incrementAndGet()
            ultimoUserAgent = troca.requestHeaders.getFirst("User-Agent")
            val q = parametros(troca)
            val conta = dados.getAsJsonObject("conta")
            val acao = q["action"]
            when {
                q["username"] != conta["username"].asString || q["password"] != conta["password"].asString ->
                    responder(troca, 401, "{\"user_info\":{\"auth\":0}}")
                acao != null && acao == derrubar -> troca.close()
                acao == null -> responder(troca, 200, JsonObject().apply { add("user_info", dados["user_info"]) }.toString())
                dados.has(acao) -> responder(troca, 200, dados[acao].toString())
                else -> responder(troca, 400, "[]")
            }
        }
        servidor.createContext("/api/ping.php") { troca ->
            parametros(troca)["did"]?.let { pings += it }
            responder(troca, 200, "ok")
        }
        servidor.createContext("/arquivos/") { troca ->
            val arquivo = File(pasta, troca.requestURI.path.substringAfterLast('/'))
            if (arquivo.isFile) responder(troca, 200, arquivo.readBytes()) else responder(troca, 404, "")
        }
        servidor.executor = Executors.newCachedThreadPool()
        servidor.start()
    }

    fun parar() = servidor.stop(0)

    private fun parametros(troca: HttpExchange): Map<String, String> =
        troca.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun responder(troca: HttpExchange, codigo: Int, corpo: String) = responder(troca, codigo, corpo.toByteArray())

    private fun responder(troca: HttpExchange, codigo: Int, corpo: ByteArray) {
        troca.sendResponseHeaders(codigo, if (corpo.isEmpty()) -1 else corpo.size.toLong())
        troca.responseBody.use { it.write(corpo) }
    }

    companion object {
        /**
         * Desvia as chamadas https ao host (endereço fixo no código, como o do ping) para este
         * servidor, por um URLStreamHandlerFactory da JVM; os outros hosts seguem o tratador padrão.
         */
        fun desviarHttps(host: String, painel: PainelStub) {
            System.setProperty("painel.desvio.$host", painel.servidor.address.port.toString())
            if (System.getProperty("painel.desvio") != null) return
            System.setProperty("painel.desvio", "instalado")
            val padrao = Class.forName("sun.net.www.protocol.https.Handler").getDeclaredConstructor().newInstance() as URLStreamHandler
            URL.setURLStreamHandlerFactory { protocolo ->
                if (protocolo != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection {
                        val porta = System.getProperty("painel.desvio.${u.host}")
                            ?: return URL(null, u.toExternalForm(), padrao).openConnection()
                        return URL("http", "127.0.0.1", porta.toInt(), u.file).openConnection()
                    }
                }
            }
        }
    }
}
