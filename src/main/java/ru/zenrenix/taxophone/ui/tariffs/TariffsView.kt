/*
 * Shows a tariffs text whose https addresses open when tapped. The constructor inflates the layout
 * and binds tariffsTextView, which is lateinit, so showTariffs only works after that binding.
 * showTariffs passes the text through linkifyText, which attaches ClickableSpans, then enables
 * link movement. setupTopBar styles the shared top bar and routes its clicks to the back callback.
 */
package ru.zenrenix.taxophone.ui.tariffs

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.mvp.base.BackCallback
import ru.zenrenix.taxophone.utils.StringUtils
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType

class TariffsView(context: Context) : BaseViewSwapLayout(context), TariffsMvpView {

    @BindView(R.id.tariffs_content)
    lateinit var tariffsTextView: TextView

    init {
        inflateAndBind()
    }

    private fun inflateAndBind() {
        addView(LayoutInflater.from(context).inflate(R.layout.layout_tariffs_view, this, false))
        // Binding runs after addView so the inflated child holding R.id.tariffs_content is found.
        ButterKnife.bind(this)
    }

    // Makes every whitespace-separated word starting with "https://" a clickable link
    private fun linkifyText(string: String?): SpannableString {
        if (string == null || string.isEmpty()) {
            return SpannableString("")
        }

        val spannableString = SpannableString(string)
        // Splitting on single whitespace characters yields empty strings for runs of spaces; they
        // fail the prefix check and are skipped.
        val words = string.split("\\s".toRegex())
        var searchFrom = 0

        for (word in words) {
            if (word.startsWith("https://")) {
                val span = object : ClickableSpan() {
                    override fun onClick(view: View) {
                        StringUtils.openLink(context, word)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        if (context != null) {
                            super.updateDrawState(ds)
                            ds.color = ContextCompat.getColor(context, R.color.hyperlink_color)
                        }
                    }
                }
                val startIndex = string.indexOf(word, searchFrom)
                searchFrom = startIndex + word.length
                // The end index is exclusive, so the span covers exactly the link's characters.
                spannableString.setSpan(span, startIndex, startIndex + word.trim().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return spannableString
    }

    /**
     * The unused View parameter lets this match the top bar's click lambda; a null callback makes
     * the click do nothing.
     */
    private fun invokeCallback(callback: BackCallback?, _ignored: View) {
        callback?.call()
    }

    override fun refreshView() {
    }

    override fun setupTopBar(topBarView: TopBarView, backCallback: BackCallback?) {
        with(topBarView) {
            setShouldShowTitle(true)
            setBackButtonState(true, false)
            setTitleBold()
            setBackgroundType(BackgroundType.WHITE)
            setBackBackgroundType(BackgroundType.WHITE)
            setClickListener { invokeCallback(backCallback, it) }
            setTitle(context.getString(R.string.menu_item_tariffs))
            refreshView()
        }
    }

    override fun showTariffs(tariffs: String?) {
        // This color is drawn behind a link while it is being pressed.
        val highlightColor = ContextCompat.getColor(context, R.color.hyperlink_highlight_color)
        tariffsTextView.setHighlightColor(highlightColor)

        tariffsTextView.setText(
            linkifyText(tariffs),
            TextView.BufferType.SPANNABLE
        )
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        tariffsTextView.movementMethod = LinkMovementMethod.getInstance()
    }
}
