/*
 * Binds a list of epoch-millisecond timestamps to a RecyclerView, one row per value in list order.
 * Each row shows day.month.year, the literal word "at" and the 24-hour time.
 */
package com.bralazo.randomizer.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bralazo.randomizer.R
import java.text.SimpleDateFormat
import java.util.Date

class TimestampsAdapter(val context: Context, val timestampsList: ArrayList<Long>) :
    RecyclerView.Adapter<TimestampsAdapter.ItemHolder>() {

    /**
     * Uses the default locale and time zone, and one instance serves every row.
     */
    val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy 'at' HH:mm")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_timestamp, parent, false)
        return ItemHolder(view)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        holder.itemTextView.text = simpleDateFormat.format(Date(timestampsList[position]))
    }

    override fun getItemCount(): Int {
        return timestampsList.size
    }

    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up once per holder, so binding only sets text.
         */
        val itemTextView = itemView.findViewById<AppCompatTextView>(R.id.item_text_view)
    }
}
