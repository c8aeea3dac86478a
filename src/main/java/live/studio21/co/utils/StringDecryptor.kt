package live.studio21.co.utils

/**
 * Substituto: os textos ocultos do app não são decodificados aqui. decrypt devolve o texto
 * recebido sem mudança, de modo que os endereços padrão ocultos ficam inalcançáveis.
 */
object StringDecryptor {
    fun decrypt(value: String): String = value
}
