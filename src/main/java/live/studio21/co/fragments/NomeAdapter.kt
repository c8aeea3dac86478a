/*
 * Shows plain strings as focusable text rows built in code, without a row layout file. Assigning
 * nomes redraws the whole list. A click reports the row's current position to onClick.
 */
package live.studio21.co.fragments

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import live.studio21.co.R

/**
 * Lista de nomes, uma linha focável cada; onClick recebe a posição escolhida.
 */
class NomeAdapter(private val onClick: (Int) -> Unit = {}) : RecyclerView.Adapter<NomeAdapter.Linha>() {

    // Every assignment triggers a full redraw, even when the new list equals the old one, because
    // no diffing is done.
    var nomes: List<String> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class Linha(val texto: TextView) : RecyclerView.ViewHolder(texto)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Linha {
        val texto = TextView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(24, 16, 24, 16)
            setTextColor(Color.WHITE)
            setBackgroundResource(R.drawable.bg_botao)
            // Being focusable lets D-pad navigation move between rows and deliver clicks.
            isFocusable = true
        }
        /**
         * The position is read at click time, so a reused row reports its current index; a row
         * being removed reports -1, and that click is ignored.
         */
        return Linha(texto).also { linha ->
            texto.setOnClickListener { linha.bindingAdapterPosition.takeIf { it >= 0 }?.let(onClick) }
        }
    }

    override fun onBindViewHolder(holder: Linha, position: Int) {
        holder.texto.text = nomes[position]
    }

    override fun getItemCount() = nomes.size
}
