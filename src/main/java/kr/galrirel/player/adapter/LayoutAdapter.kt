/*
 * Backs a RecyclerView of LayoutData cards, keeping them in its own list. Each mutator changes
 * that list and then sends the matching notify call, so the view rebinds or animates only the
 * affected rows. setData and onItemMove also hand the whole list to the redrawView callback, and
 * clicks report the card's adapter position through clickEvent. Each card shows a lane color, a
 * type icon loaded with Glide, and position and size text. A touch-down on a card asks the
 * attached ItemTouchHelperCallback to start a drag, and onItemMove swaps entries as the card
 * moves.
 */
package kr.galrirel.player.adapter

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kr.galrirel.player.R
import kr.galrirel.player.data.LayoutData
import kr.galrirel.player.databinding.ItemLayoutBinding
import kr.galrirel.player.util.LaneColor
import java.util.Collections

/* --- 카드 생성 / 할당 해제 / 할당 설정 / 하나 제거 할당 설정 --- */
class LayoutAdapter: RecyclerView.Adapter<LayoutAdapter.ViewHolder>() {
    /**
     * Backing list read by onBindViewHolder and getItemCount; it is public, so editing it directly
     * skips every notify call.
     */
    val data = ArrayList<LayoutData>()
    /**
     * Receives the full list after setData and onItemMove; addData, removeData and clearData never
     * call it.
     */
    var redrawView: (ArrayList<LayoutData>)->Unit = {}
    /**
     * Gets the card's bindingAdapterPosition, which is RecyclerView.NO_POSITION (-1) while the
     * item is being removed.
     */
    var clickEvent: (Int)->Unit = {}

    fun addData(d: LayoutData) {
        data.add(d)
        notifyItemInserted(data.size-1)
    }
    fun addData(d: ArrayList<LayoutData>) {
        data.addAll(d)
        // The start index is the old size: appending 3 items to a list of 5 gives size 8, so
        // positions 5 to 7 are announced.
        notifyItemRangeInserted(data.size-d.size, d.size)
    }
    fun removeData(d: LayoutData) {
        // The index must be found before removal because it cannot be looked up afterward. It is
        // the first match, the one remove() drops, and stays -1 when the item is absent.
        var deleteIndex = -1
        for (index in 0 until data.size) {
            if (deleteIndex < 0 && d == data[index]) deleteIndex = index
        }
        data.remove(d)
        try {
            if (deleteIndex >= 0) notifyItemRemoved(deleteIndex)
        } catch (e: Exception) { }
    }
    fun clearData() {
        data.clear()
        notifyDataSetChanged()
    }
    /**
     * An out-of-range index throws inside the try, so the list is unchanged and no notification is
     * sent.
     */
    fun removeData(i: Int) {
        try {
            data.removeAt(i)
            notifyItemRemoved(i)
        } catch (e: Exception) { }
    }
    fun setData(d: ArrayList<LayoutData>) {
        data.clear()
        data.addAll(d)
        // the old items are gone too, so the whole list is new
        notifyDataSetChanged()
        redrawView(data)
    }
    /**
     * If i is out of range, the assignment throws and the item is appended instead, without
     * calling redrawView.
     */
    fun setData(i: Int, d: LayoutData) {
        try {
            data[i] = d
            notifyItemChanged(i)
            redrawView(data)
        } catch (e: Exception) {
            addData(d)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemLayoutBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data[position])
    }

    override fun getItemCount(): Int = data.size

    inner class ViewHolder(
        private val binding: ItemLayoutBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.apply {
                setOnClickListener {
                    clickEvent(bindingAdapterPosition)
                }
                // Start dragging as soon as the card is pressed
                setOnTouchListener { view, event ->
                    if(event.action == MotionEvent.ACTION_DOWN) {
                        // Does nothing while no callback is attached.
                        mItemTouchHelperCallback?.onSelectedChanged(this@ViewHolder, ItemTouchHelper.ACTION_STATE_DRAG)
                    }
                    // Returning false lets the view keep handling the event, so the click listener
                    // still fires.
                    false
                }
            }
        }
        fun bind(data: LayoutData) {
            val context = binding.root.context
            val color = LaneColor.of(context, data.lane)

            binding.clCardView.setBackgroundColor(color)

            val position = "Position(${data.left}, ${data.top})"
            val size = "Size(${data.width}x${data.height})"
            // Only "chan" and "life" are matched; any other type falls back to the cell-tower
            // icon.
            val typeImage = when(data.type) {
                "chan" -> R.drawable.ic_tower_cell
                "life" -> R.drawable.ic_robot
                else -> R.drawable.ic_tower_cell
            }

            binding.clCardView.setBackgroundColor(color)
            binding.tvType.text = data.type
            Glide.with(binding.root).load(typeImage).into(binding.ivType)
            binding.tvPosition.text = position
            binding.tvSize.text = size
        }
    }

    /**
     * Set from outside the adapter; while it is null, pressing a card starts no drag.
     */
    var mItemTouchHelperCallback: ItemTouchHelperCallback? = null

    fun onItemMove(fromPosition: Int, toPosition: Int) {
        // Swap exchanges just the two entries, e.g. swapping 1 and 2 in [A,B,C] gives [A,C,B], and
        // the list is redrawn before the move is announced.
        Collections.swap(data, fromPosition, toPosition)
        redrawView(data)
        notifyItemMoved(fromPosition, toPosition)
    }

}
