/*
 * Hosts a news RecyclerView inside a swap layout. setNewsList only stores the items; onShow then
 * builds a new adapter from them, or hides the list when it is empty. While building, the item
 * that matches the repository's last id and key is flagged and marked read. After 250 ms it is
 * reported to the listener and scrolled to. A scroll listener calls onEndReached when scrolling
 * stops at the bottom and the first stored item is an action.
 */
package ru.zenrenix.taxophone.ui.news

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.news.NewsRepository
import ru.zenrenix.taxophone.core.news.model.NewsItem
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager2
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout

class NewsListWrapperView : BaseViewSwapLayout, NewsAdapter.NewsItemListener {

    @BindView(R.id.recycler_view)
    lateinit var recyclerView: RecyclerView

    /**
     * Holds the items between setNewsList and onShow; while it is null, the end-of-list check does
     * nothing.
     */
    private var newsList: List<NewsItem?>? = null
    var listener: NewsListener? = null

    //region Constructor
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setUpView()
    }
    //endregion

    fun setNewsList(newsList: List<NewsItem?>?) {
        this.newsList = newsList
    }

    //region Builders
    private fun buildNewsItems(newsItems: List<NewsItem?>?): List<FlaggedNewsItem> {
        val lastId = NewsRepository.getInstance().lastId
        val lastKey = NewsRepository.getInstance().lastKey

        val flaggedNewsItems = ArrayList<FlaggedNewsItem>()

        // Позиция считается только по непустым элементам, попавшим в список адаптера
        var index = -1
        newsItems?.takeIf { it.isNotEmpty() }
            ?.forEach { newsItem ->
                if (newsItem == null) return@forEach
                val flaggedNewsItem = FlaggedNewsItem(
                    newsItem.itemId,
                    newsItem.date,
                    newsItem.header,
                    newsItem.pictureUrl,
                    newsItem.vtmKey,
                    newsItem.isAction,
                    newsItem.body ?: "",
                    false,
                    newsItem.isRead
                )

                flaggedNewsItem.apply {
                    // The id and the key must both match for the item to count as the last one.
                    val isLastNewsItem = itemId == lastId && vtmKey == lastKey
                    // The counter moves only after null items are skipped, so it equals the item's
                    // position in the returned list: for [A, null, B], B gets index 1.
                    index++
                    isFlagged = isLastNewsItem

                    flaggedNewsItems.add(this)

                    if (isLastNewsItem) {
                        // The flagged copy is marked read now; the source item is marked read only
                        // when the delayed callback runs.
                        setRead(true)
                        onNewsItemRead(index, newsItem)
                    }
                }
            }

        return flaggedNewsItems
    }
    //endregion

    //region ViewSwapLayout
    fun onShow() {
        showNewsList()
    }
    //endregion

    //region SetUp
    private fun setUpView() {
        addView(LayoutInflater.from(context).inflate(R.layout.layout_news_list_wrapper, this, false))
        // Binding must follow inflation so that recyclerView exists before the scroll listener is
        // attached to it.
        ButterKnife.bind(this)
        setUpScrollListener()
    }

    private fun setUpScrollListener() {
        recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)

                    val newsList = newsList ?: return

                    // canScrollVertically(1) is false when nothing is left below; together with
                    // the idle state, the check runs once per stop at the bottom and not while the
                    // list is still moving.
                    if (!recyclerView.canScrollVertically(1)
                        && newState == RecyclerView.SCROLL_STATE_IDLE
                    ) {
                        // More items are requested only when the first stored item is an action.
                        if (newsList.isNotEmpty() && newsList[0]?.isAction == true) {
                            listener?.onEndReached()
                        }
                    }
                }
            }
        )
    }
    //endregion

    //region Show
    private fun showNewsList() {
        // Only a non-null empty list hides the recycler; a null list still gets an adapter, which
        // has no items.
        if (newsList?.isEmpty() == true) {
            recyclerView.visibility = View.GONE

            return
        }

        recyclerView.visibility = View.VISIBLE
        // Each call to onShow creates a new adapter and replaces the previous one.
        val adapter = NewsAdapter(context).apply {
            setItems(buildNewsItems(newsList))
            notifyDataSetChanged()
            listener = this@NewsListWrapperView
        }

        recyclerView.apply {
            (itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
            (itemAnimator as SimpleItemAnimator).changeDuration = 250
            layoutManager = CustomLayoutManager2(context)
            this.adapter = adapter
        }
    }
    //endregion

    //region NewsAdapter.NewsItemListener
    override fun onNewsItemRead(position: Int, newsItem: NewsItem) {
        // Delayed by 250 ms, the same value as the change duration set in showNewsList.
        recyclerView.handler.postDelayed(
            {
                newsItem.setRead(true)
                listener?.onNewsItemOpened(newsItem)
                val layoutManager = recyclerView.layoutManager
                // The position is the index counted in buildNewsItems; a fresh State object is
                // passed because the method's signature needs one.
                layoutManager?.smoothScrollToPosition(recyclerView, RecyclerView.State(), position)
            },
            250
        )
    }
    //endregion

    interface NewsListener {
        fun onNewsItemOpened(newsItem: NewsItem)

        fun onEndReached()
    }
}
