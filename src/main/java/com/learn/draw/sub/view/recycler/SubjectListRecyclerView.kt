/*
 * Lists subjects grouped by calendar month in a vertical list, where each month takes three
 * adapter rows: a header with the month text, a nested SubjectsRecyclerView with that month's
 * subjects, and a divider. setData stores the subjects and builds the MonthData groups, and only
 * then creates the adapter and decoration, so it must run before anything is shown. The view also
 * acts as LayoutListener for every nested list: a size report is saved as that month's offset and
 * handed back on the next bind, and item layout reports are forwarded to listener with the
 * subject's id.
 */
package com.learn.draw.sub.view.recycler

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.DrawListener
import com.learn.draw.sub.callback.LayoutListener
import com.learn.draw.sub.database.entity.Subject
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class SubjectListRecyclerView : RecyclerView, LayoutListener{

    private var subjects: ArrayList<Subject>? = null
    private var months: ArrayList<MonthData>? = null
    /**
     * Base padding unit; month headers are indented by twice this.
     */
    private  var indent = resources.getDimensionPixelOffset(R.dimen.dimen_8dp)
    var listener: DrawListener? = null

    constructor(context: Context) : super (context) {
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
    }

    constructor(context: Context, attr: AttributeSet?,  defStyle: Int) : super(context, attr, defStyle) {
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
    }


    fun setData(subjects: ArrayList<Subject>){
        this.subjects = subjects
        // Rebuilt from scratch so a second call does not append to the earlier months.
        months = ArrayList()
        buildMonths()
        adapter = SubjectAdapter()
        addItemDecoration(SubjectItemDecoration())
    }

    // Groups the subjects by month; dates are stored as days since the epoch
    private fun buildMonths(){
        if(subjects.isNullOrEmpty()){
            return
        }
        // Holds the current group; a new one is created whenever the year-month key changes.
        var month: MonthData? = null
        // GMT keeps a day count from shifting to another calendar day through the local time-zone
        // offset.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        var last = -1
        for(index in 0 until subjects!!.size){
            val subject = subjects!![index]
            var date = subject.getDate()
            // A zero date is replaced by a fixed day count, so such subjects group under that
            // day's month.
            if(date == 0){
                date = 17793
            }
            // Days to milliseconds; for example, day 1 is 86,400,000 ms, which is 1970-01-02 in
            // GMT.
            calendar.timeInMillis = date.toLong() * 24 * 60 * 60 * 1000
            // Each subject is compared only with the one before it, so a month that reappears
            // after another month, or in another year, starts a new group.
            if(last == calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH)){
                month?.subjects?.add(subject)
            } else {
                last = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH)
                // Header text is the year, then the year suffix string, then the localized full
                // month name.
                val monthText = "${calendar.get(Calendar.YEAR)}${resources.getString(R.string.subject_list_year)}" +
                        "${calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())}"
                month = MonthData(monthText, ArrayList(), 0)
                month.subjects.add(subject)
                months?.add(month)
            }
        }
    }


    override fun onSizeChanged(size: Int, module: Int) {
        // module is mapped to a month by module / 3, the same mapping the adapter uses from
        // position to month; values outside the month list are ignored.
        if (module >= 0 && module/3 < (months?.size ?: 0)) {
            // Saved per month and passed to the nested list's setData on each bind, so a recycled
            // nested list receives that month's value.
            months?.get(module / 3)?.offset = size
        }
    }

    override fun onItemLaidOut(position: Int, module: Int, view: View, left: Int, top: Int, right: Int, bottom: Int) {
        if (module >= 0 && module/3 < (months?.size ?: 0)) {
            // position indexes into that month's subject list, and the subject id is forwarded
            // only when non-null.
            months?.get(module / 3)?.subjects?.get(position)?.getId()?.let {
                listener?.onFrameDrawn(it, view, left, top, right, bottom)
            }
        }
    }

    private inner class SubjectAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val holder: ViewHolder
            // Type 1 is the header text, type 2 the nested list, and any other type the divider,
            // as assigned by getItemViewType.
            when (viewType) {
                1 -> {
                    val textView = TextView(this@SubjectListRecyclerView.context)
                    textView.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.dimen_18sp).toFloat())
                    textView.setPadding(indent * 2, 0, 0, 0)
                    holder = TextHolder(textView)
                }
                2 -> {
                    val subjectsRecyclerView = SubjectsRecyclerView(this@SubjectListRecyclerView.context)
                    val params = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
                    subjectsRecyclerView.layoutParams = params
                    // Each nested list reports its size and item layouts back to this view.
                    subjectsRecyclerView.mSubjectListener = this@SubjectListRecyclerView
                    holder = SubjectsHolder(subjectsRecyclerView)
                }
                else -> {
                    val dividerView = View(this@SubjectListRecyclerView.context)
                    dividerView.setBackgroundColor(Color.argb(255, 228, 228, 228))
                    val height = resources.getDimensionPixelSize(R.dimen.dimen_1dp)
                    val dividerParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            height)
                    dividerView.layoutParams = dividerParams
                    holder = DividerHolder(dividerView)
                }
            }

            return holder
        }

        override fun getItemCount(): Int {
            // Three rows per month minus the trailing divider: 2 months give 5 rows, positions 0
            // to 4 with types 1, 2, 3, 1, 2.
            return if (months != null && months!!.size == 0) {
                0
            } else months!!.size * 3 - 1
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (holder is TextHolder) {
                // position / 3 picks the month for both header and nested list; position 4 in the
                // example above binds months[1].
                holder.bindText(months!![position / 3].monthText)
            } else if (holder is SubjectsHolder) {
                val data = months!![position / 3]
                // The holder is set on the nested list before setData, together with the month's
                // saved offset.
                holder.bind(data.subjects, data.offset)
            }
        }

        override fun getItemViewType(position: Int): Int {
            // Row type depends only on position modulo 3, matching the three rows per month.
            return when (position % 3) {
                0 -> 1
                1 -> 2
                else -> 3
            }
        }
    }

    private inner class SubjectsHolder : RecyclerView.ViewHolder {
        private val subjectsView: SubjectsRecyclerView = itemView as SubjectsRecyclerView

        constructor(itemView: View) : super(itemView)

        fun bind(subjects: ArrayList<Subject>, offset: Int) {
            subjectsView.holder = this
            subjectsView.setData(subjects, offset)
        }
    }

    private inner class TextHolder : RecyclerView.ViewHolder {

        private val textView: TextView = itemView as TextView

        constructor(itemView: View) : super(itemView)

        fun bindText(text: String) {
            textView.text = text
        }
    }

    private inner class DividerHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView)
    }

    private inner class SubjectItemDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
            // A negative position means the view has no adapter position, so no offsets are set
            // here.
            val position = parent?.getChildAdapterPosition(view) ?: -1
            if(position < 0){
                return
            }

            // Rows span the full width; only the vertical gaps vary by type.
            outRect?.left = 0
            outRect?.right = 0

            // Headers get 18dp above and 6dp below, nested lists none, and dividers 6dp above.
            when (adapter!!.getItemViewType(position)) {
                1 -> {
                    outRect?.top = resources.getDimensionPixelSize(R.dimen.dimen_18dp)
                    outRect?.bottom = resources.getDimensionPixelSize(R.dimen.dimen_6dp)
                }
                2 -> {
                    outRect?.top = 0
                    outRect?.bottom = 0
                }
                3 -> {
                    outRect?.top = resources.getDimensionPixelSize(R.dimen.dimen_6dp)
                    outRect?.bottom = 0
                }
            }
        }

    }

    /**
     * Per-month group: header text, its subjects in input order, and the last size reported by its
     * nested list.
     */
    private class MonthData(val monthText: String, val subjects: ArrayList<Subject>, var offset: Int) {

        /**
         * Equality compares all three fields, including the subject lists element by element
         * through ArrayList equality.
         */
        override fun equals(other: Any?): Boolean {
            return if (this === other) {
                true
            } else other is MonthData && (monthText == other.monthText && subjects == other.subjects
                    && offset == other.offset)

        }

        /**
         * Combines the same three fields as equals with the usual factor 31, so equal groups hash
         * equally.
         */
        override fun hashCode(): Int {
            var result = monthText.hashCode()
            result = result * 31 + subjects.hashCode()
            result = result * 31 + offset
            return result
        }

        override fun toString(): String {
            return "MonthData(monthText=$monthText, subjects=$subjects, offset=$offset)"
        }
    }

}
