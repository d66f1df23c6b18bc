/*
 * Shows a list of news items in a RecyclerView, one row per item with a title, a Glide-loaded
 * image, a date, an unread star and a collapsible body rendered in a WebView. Tapping a row that
 * has a body reports it as read through the listener, then flips its flagged state. Flagged means
 * expanded: the body is shown, and only one row stays expanded after a tap. Links tapped inside a
 * body are routed by scheme to the dialer, an email app, an intent target or a browser. setItems
 * does not notify the adapter, so the caller must trigger the refresh.
 */
package ru.zenrenix.taxophone.ui.news

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.MailTo
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import java.net.URISyntaxException
import java.text.DateFormat
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.core.locale.LocaleProvider
import ru.zenrenix.taxophone.logging.Logger
import ru.zenrenix.taxophone.core.news.model.NewsItem
import ru.zenrenix.taxophone.utils.GraphicsUtils
import ru.zenrenix.taxophone.utils.PhoneUtils
import ru.zenrenix.taxophone.utils.ScreenUtils
import ru.zenrenix.taxophone.utils.animation.ViewUtils
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter

class NewsAdapter(private val context: Context) : BaseRecyclerAdapter<NewsAdapter.NewsViewHolder>() {
    init {
        // Kotlin runs init blocks and property initializers in declaration order, so injection
        // happens first. This is harmless because the injected lateinit fields have no
        // initializers that could overwrite them.
        TaxophoneApplication.application.injector.component.injectNewsActivity(this)
    }

    /**
     * Null means no rows. The list is held by reference, and toggleSelection changes the flagged
     * state of its elements in place.
     */
    private var newsItems: List<FlaggedNewsItem>? = null
    var listener: NewsItemListener? = null

    fun setItems(items: List<FlaggedNewsItem>?) {
        newsItems = items
    }

    @Inject
    lateinit var loggingProvider: Logger

    @Inject
    lateinit var localeProvider: LocaleProvider

    /**
     * Images are requested at full screen width and a fixed dimension height, so every row's
     * picture has the same box.
     */
    private val imageWidth = computeImageWidth()
    private val imageHeight = computeImageHeight()
    private val imageRadius = computeImageRadius()
    /**
     * Only the top-left and top-right corners are rounded; the two bottom radii are zero, so the
     * image meets the text below with a square edge.
     */
    private val imageOptions = RequestOptions().transform(CenterCrop(), GranularRoundedCorners(imageRadius, imageRadius, .0f, .0f))
    /**
     * Any `<...>` with at least one character inside counts as markup. For example, "<p>hi</p>"
     * matches, while "a < b" does not because no closing `>` follows.
     */
    private val htmlRegex by lazy { Regex(pattern = "<[^>]+>") } //checks if string looks like html layout.
    /**
     * A body fragment is substituted for %s. The viewport meta scales the page to the device
     * width, so text wraps inside the row instead of needing zoom.
     */
    private val templateHtmlBody = "<!DOCTYPE html>\n" +
            "<head>\n" +
            "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
            "    </head>\n" +
            " <body>%s</body>\n" +
            "</html>"

    override fun getItemCount() =
            newsItems?.count() ?: 0

    /**
     * The `!!` holds because RecyclerView binds only positions below getItemCount, which is 0
     * while the list is null.
     */
    override fun onBindViewHolder(holder: NewsViewHolder, position: Int) =
            holder.bind(newsItem = newsItems!![position], position = position)

    /**
     * Passing false leaves attaching the inflated row to RecyclerView while still using the
     * parent's layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            NewsViewHolder(
                    itemView = LayoutInflater.from(parent.context).inflate(
                            R.layout.list_item_news_actions, parent, false))


    private fun computeImageHeight() =
            context.resources.getDimension(R.dimen.news_item_image_height).toInt()

    private fun computeImageRadius() =
            context.resources.getDimension(R.dimen.news_item_image_radius)

    private fun computeImageWidth() =
            ScreenUtils.getScreenWidth()

    /**
     * First tries the link as an intent URI. If any activity resolves it, that activity is started
     * and the method returns; otherwise it falls back to extracting a phone number.
     */
    private fun dialOrCall(link: String) {
        try {

            Intent.parseUri(link, Intent.URI_INTENT_SCHEME)?.let { intent ->
                restrictToBrowsable(intent)
                if (context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    if (context is AppCompatActivity) {
                        // Launching needs an AppCompatActivity context. With any other context the
                        // resolved link is dropped silently, yet the method still returns early.
                        context.startActivity(intent)
                    }
                    return
                }

                // callto: links are rewritten to tel: before the number is taken out
                var str = link.replace("callto:", "tel:")
                if (str.isNotEmpty() && str.startsWith("tel:")) {
                    str = str.substring(link.indexOf("tel:") + 5).trim { it <= ' ' }
                    if (context is AppCompatActivity && str.isNotEmpty()) {
                        PhoneUtils.dialPhone(context, str)
                    }
                }
            }
        } catch (e1: URISyntaxException) {
            loggingProvider.logException(e1)
        }
    }

    /**
     * Keeps whatever follows the first "tel:" and trims characters up to space, including control
     * characters. For example, "tel: +7900" gives "+7900". An empty result dials nothing.
     */
    private fun dialTel(phone: String) {
        val str = phone.substring(phone.indexOf("tel:") + 4).trim { it <= ' ' }
        if (context is AppCompatActivity && str.isNotEmpty()) {
            PhoneUtils.dialPhone(context, str)
        }
    }

    /**
     * Opens an http(s) link with ACTION_VIEW so the system browser or a matching app handles it.
     */
    private fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (context is AppCompatActivity) {
                context.startActivity(intent)
            }
        } catch (e1: URISyntaxException) {
            loggingProvider.logException(e1)
        }
    }

    /**
     * Handles intent: and market: links. The activity is started only after resolveActivity finds
     * a handler, and URIs that fail to parse are logged rather than thrown.
     */
    private fun openIntentLink(intentLink: String) {
        try {
            Intent.parseUri(intentLink, Intent.URI_INTENT_SCHEME)?.let { intent ->
                restrictToBrowsable(intent)
                if (context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    if (context is AppCompatActivity) {
                        context.startActivity(intent)
                    }
                }
            }
        } catch (e1: URISyntaxException) {
            loggingProvider.logException(e1)
        }
    }

    /**
     * The BROWSABLE category, together with clearing the explicit component and selector, limits a
     * link-supplied intent to activities that declare themselves browsable. It cannot name an
     * arbitrary component.
     */
    private fun restrictToBrowsable(intent: Intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
    }

    /**
     * Only the recipient from the mailto link is passed on. The "message/rfc822" type narrows the
     * chooser to email-capable apps, and a missing email app is logged instead of crashing.
     */
    private fun sendEmail(mailToCall: String) {
        val mailTo = MailTo.parse(mailToCall)
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
        emailIntent.type = "message/rfc822"
        if (context is AppCompatActivity) {
            try {
                context.startActivity(emailIntent)
            } catch (e: ActivityNotFoundException) {
                loggingProvider.logException(e)
            }
        }
    }

    /**
     * Returning true stops the WebView from loading the URL itself because the app has handled it.
     * Null, empty or unknown schemes return false and load inside the WebView.
     */
    private fun createWebViewClient() =
            object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?) =
                        (url != null
                                && url.isNotEmpty()
                                && when {
                            url.startsWith("tel:") -> {
                                dialTel(phone = url)
                                true
                            }
                            // The "mailto" prefix is matched without its colon.
                            url.startsWith("mailto") -> {
                                sendEmail(mailToCall = url)
                                true
                            }
                            url.startsWith("callto:") -> {
                                dialOrCall(link = url)
                                true
                            }
                            url.startsWith("intent") || url.startsWith("market") -> {
                                openIntentLink(intentLink = url)
                                true
                            }
                            url.startsWith("http") -> {
                                openUrl(url = url)
                                true
                            }
                            else -> false
                        })
            }

    /**
     * An inner class, so it reads the adapter's list, listener and image settings and can call
     * notifyItemChanged.
     */
    inner class NewsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rootView: View = itemView.findViewById(R.id.root_view)
        private val image: ImageView = itemView.findViewById(R.id.news_item_image)
        private val waitBar: ProgressBar = itemView.findViewById(R.id.news_item_image_wait_bar)
        private val titleView: TextView = itemView.findViewById(R.id.news_item_title)
        private val dateView: TextView = itemView.findViewById(R.id.news_item_date)
        private val openIcon: ImageView = itemView.findViewById(R.id.news_item_open)
        private val unreadIcon: ImageView = itemView.findViewById(R.id.news_item_unread)
        private val webView: WebView = itemView.findViewById(R.id.web_view)
        private val clickableFirst: View = itemView.findViewById(R.id.news_item_clickable_0)
        private val clickableSecond: View = itemView.findViewById(R.id.news_item_clickable_1)

        /**
         * DiskCacheStrategy.ALL keeps both the downloaded data and the cropped, rounded result on
         * disk. The listener swaps the spinner for the image when loading finishes.
         */
        private fun loadImage(newsItem: FlaggedNewsItem) =
                Glide.with(context)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .load(newsItem.imageUrl)
                        .override(imageWidth, imageHeight)
                        .apply(imageOptions)
                        .listener(createImageListener())
                        .into(image)

        /**
         * Holders are recycled, so each bind step sets every view it owns in both of its branches;
         * otherwise state from a previous item would show through.
         */
        fun bind(newsItem: FlaggedNewsItem, position: Int) {
            animateItem(rootView, position)
            bindTitle(newsItem = newsItem)
            bindImage(newsItem = newsItem)
            bindDate(newsItem = newsItem)
            bindOpenAction(newsItem = newsItem, position = position, clickableFirst = clickableFirst, clickableSecond = clickableSecond)
            bindUnreadIcon(newsItem = newsItem)
            bindBody(newsItem = newsItem)
        }

        private fun bindUnreadIcon(newsItem: FlaggedNewsItem) {
            // The star marks only unread, collapsed items; an expanded item hides it even if
            // unread.
            if (newsItem.isRead() || newsItem.isFlagged()) {
                unreadIcon.setImageDrawable(null)
                unreadIcon.setVisibility(View.GONE)
            } else {
                unreadIcon.setImageDrawable(GraphicsUtils.getAccentTintedDrawable(R.drawable.ic_multi_star))
                unreadIcon.setVisibility(View.VISIBLE)
            }
        }

        /**
         * Both clickable areas behave the same. The read callback fires only when the item is
         * about to expand, before its flag is toggled, and it uses the position captured at bind
         * time.
         */
        private fun bindOpenAction(newsItem: FlaggedNewsItem, position: Int, clickableFirst: View, clickableSecond: View) {
            if (!newsItem.body.isNullOrEmpty()) {
                // The arrow is rotated 180 degrees while the item is expanded.
                openIcon.setRotation(if (newsItem.isFlagged()) 180F else 0F)
                openIcon.setVisibility(View.VISIBLE)
                openIcon.setImageResource(R.drawable.ic_arrow)
                clickableFirst.setOnClickListener {
                    if (!newsItem.isFlagged()) {
                        listener?.onNewsItemRead(position = position, newsItem = newsItem)
                    }
                    toggleSelection(newsItem = newsItem)
                }
                clickableSecond.setOnClickListener {
                    if (!newsItem.isFlagged()) {
                        listener?.onNewsItemRead(position = position, newsItem = newsItem)
                    }
                    toggleSelection(newsItem = newsItem)
                }
            } else {
                clickableFirst.setOnClickListener(null)
                clickableSecond.setOnClickListener(null)
                openIcon.setImageBitmap(null)
                openIcon.setVisibility(View.GONE)
            }
        }

        private fun bindImage(newsItem: FlaggedNewsItem) {
            val imageLink = newsItem.imageUrl
            if (!imageLink.isNullOrEmpty()) {
                // INVISIBLE keeps the image's layout space while the spinner shows. Clearing the
                // old bitmap stops a recycled row from flashing the previous picture.
                image.setVisibility(View.INVISIBLE)
                waitBar.setVisibility(View.VISIBLE)
                image.setImageBitmap(null)
                loadImage(newsItem = newsItem)
            } else {
                // Clearing cancels any pending request, so a late result cannot land in a row that
                // now has no image.
                Glide.with(context).clear(image)
                waitBar.setVisibility(View.GONE)
                image.setVisibility(View.GONE)
            }
        }

        private fun createImageListener() =
                object : RequestListener<Bitmap> {
                    // Returning false lets Glide continue its normal handling of the target after
                    // the views are updated.
                    override fun onLoadFailed(exception: GlideException?, model: Any, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                        image.setVisibility(View.GONE)
                        waitBar.setVisibility(View.GONE)
                        return false
                    }

                    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        image.setVisibility(View.VISIBLE)
                        waitBar.setVisibility(View.GONE)
                        return false
                    }
                }

        /**
         * A SHORT date formatter is built on each bind for the provider's current locale. A null
         * date blanks the text, but the view stays visible.
         */
        private fun bindDate(newsItem: FlaggedNewsItem) {
            val formatter = DateFormat.getDateInstance(DateFormat.SHORT, localeProvider.getLocale())
            if (newsItem.date != null) {
                dateView.setText(formatter.format(newsItem.date))
            } else {
                dateView.setText(null as CharSequence?)
            }
            dateView.setVisibility(View.VISIBLE)
        }

        private fun bindBody(newsItem: FlaggedNewsItem) {
            val body = newsItem.body
            if (body != null) {
                if (htmlRegex.containsMatchIn(input = body)) {
                    // A body that already contains "<body>" is loaded as-is; a fragment is wrapped
                    // in the template first.
                    val html = if (body.contains(other = "<body>")) body else String.format(templateHtmlBody, body)
                    // An alpha of 1 out of 255 leaves the WebView almost fully transparent, so the
                    // row background shows through.
                    webView.setBackgroundColor(Color.argb(1, 255, 255, 255))
                    webView.settings.defaultFontSize = 12
                    webView.getSettings().standardFontFamily = "Roboto-Regular"
                    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                    webView.setWebChromeClient(WebChromeClient())
                    // Only the markup branch installs the link-routing client. The plain-text
                    // branch leaves whatever client the view already has.
                    webView.setWebViewClient(createWebViewClient())
                } else {
                    // Plain text is wrapped in a font tag so it renders in the row's text colour.
                    val html = "<font color='#3e4446'>" + body + "</font>"
                    webView.setBackgroundColor(Color.argb(1, 255, 255, 255))
                    webView.settings.defaultFontSize = 12
                    webView.getSettings().standardFontFamily = "Roboto-Regular"
                    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                }
            }
            ViewUtils.setupWebView(webView)
            // This visibility switch is what expands and collapses the row.
            webView.setVisibility(if (newsItem.isFlagged()) View.VISIBLE else View.GONE)
        }

        /**
         * Walks the whole list and matches items by itemId. Every other flagged item is unflagged
         * and redrawn, and the tapped one flips. For example, with A expanded, tapping B collapses
         * A at index 0 and expands B at index 1; tapping B again collapses it.
         */
        private fun toggleSelection(newsItem: FlaggedNewsItem) {
            newsItems?.let { items ->

                items.forEachIndexed { index, item ->
                    if (item.itemId != newsItem.itemId) {
                        if (item.isFlagged()) {
                            item.setFlagged(false)
                            notifyItemChanged(index)
                        }
                    } else {
                        newsItem.setFlagged(!newsItem.isFlagged())
                        notifyItemChanged(index)
                    }
                }
            }
        }

        private fun bindTitle(newsItem: FlaggedNewsItem) =
                titleView.setText(newsItem.title)
    }

    /**
     * Receives the tapped item as a NewsItem together with the adapter position captured when the
     * row was bound.
     */
    interface NewsItemListener {
        fun onNewsItemRead(position: Int, newsItem: NewsItem)
    }

}
