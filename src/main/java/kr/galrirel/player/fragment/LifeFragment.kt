/*
 * Builds an 80 px high strip as wide as the layout data: a black strip view underneath, a time
 * WebView in a 200 px left pill, and a news WebView filling the rest after a 10 px gap. Each
 * WebView's client shares a retry handler and runnable through mutable boxes. A main-frame error,
 * an SSL error or a finished page with an empty title shows that slot's error text and reloads
 * every 10 seconds, and the next page start hides the text and cancels the pending reload. Each
 * error TextView must exist before its WebView is built. onDestroyView detaches and destroys both
 * WebViews, which also ends any reload loop.
 */
package kr.galrirel.player.fragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import kr.galrirel.player.App
import kr.galrirel.player.R
import kr.galrirel.player.data.LayoutData
import kr.galrirel.player.ui.BlackStripView
import kr.galrirel.player.ui.RoundedRightView
import kr.galrirel.player.util.LogUtil
import kotlin.jvm.internal.Ref

class LifeFragment : Fragment() {
    companion object {
        private const val ARG_LAYOUT = "layout"
        /**
         * Puts the layout data into the arguments as a Serializable under the same key onCreate
         * reads, so the fragment has to be created through this method rather than the bare
         * constructor.
         */
        fun newInstance(layout: LayoutData) = LifeFragment().apply {
            arguments = Bundle().apply { putSerializable(ARG_LAYOUT, layout) }
        }
    }
    /**
     * Set in onCreate and read in onCreateView, where its width sizes the strip and sets the width
     * left for the right slot.
     */
    private lateinit var layoutData: LayoutData

    // ───── 위쪽 레이아웃 설정 (좌/우) ─────
    private val FIXED_HEIGHT = 80                 // 좌/우 공통 높이(px)
    /**
     * Half of FIXED_HEIGHT, 80 / 2 = 40 px, so the corner radius equals half the pill's height.
     */
    private val PILL_RADIUS = FIXED_HEIGHT / 2f   // 좌측 알약 반경
    private val GAP_PX = 10                        // 좌/우 사이 간격(px)
    /**
     * Also sent as the width query parameter of the time URL, so the page request and the slot use
     * the same 200 px.
     */
    private val leftPillWidth = 200                // 좌측 알약 가로폭(px). 필요시 조정

    /**
     * Both stay null until onCreateView and are set back to null in onDestroyView, so the
     * lifecycle methods reach them only through safe calls.
     */
    private var timeWeb: WebView? = null
    private var newsWeb: WebView? = null

    // 에러 텍스트 & 재시도 리소스
    private var timeErrorTv: TextView? = null
    private var timeRetryHandler: Handler? = null
    private var timeRetryRunnable: Runnable? = null

    /**
     * Besides the two-argument builder's callbacks, the three-argument builder reads this field
     * once, at build time, for the news tag.
     */
    private var newsErrorTv: TextView? = null
    private var newsRetryHandler: Handler? = null
    private var newsRetryRunnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the arguments are missing or hold no LayoutData under the key, so a fragment
        // made without newInstance fails here.
        layoutData = requireArguments().getSerializable(ARG_LAYOUT) as LayoutData
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val ctx = requireContext()

        val root = FrameLayout(ctx).apply {
            // 전체 트랙 너비와 동일, 높이는 FIXED_HEIGHT
            layoutParams = FrameLayout.LayoutParams(layoutData.width, FIXED_HEIGHT)
            setBackgroundColor(Color.TRANSPARENT)
            isClickable = false
            isFocusable = false
        }

        // Added first, so the black strip is drawn underneath both slots added later.
        val strip = BlackStripView(ctx)
        root.addView(strip, FrameLayout.LayoutParams(layoutData.width, FIXED_HEIGHT))

        // ── 좌측 알약(WebView: 시간/날짜)
        val leftPillW = leftPillWidth
        // Both URLs start from the same base string resource and carry the device ID and API key
        // from App; only the time URL passes the pill width.
        val timeUrl = "${getString(R.string.base_url_meet)}webview/time/${App.deviceID}?apiKey=${App.apiKey}&size=40&width=${leftPillW}"
        val newsUrl = "${getString(R.string.base_url_meet)}webview/news/${App.deviceID}?apiKey=${App.apiKey}&size=40&left=0"

        // The time slot sits at the left edge with no margin, the same 200 x 80 px as the pill
        // drawn behind its content.
        val timeSlot = FrameLayout(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(leftPillW, FIXED_HEIGHT)
        }
        val pill = RoundedRightView(ctx).apply {
            setCornerRadiusPx(PILL_RADIUS)
            setColorInt(Color.parseColor("#282828"))
        }
        timeSlot.addView(pill, FrameLayout.LayoutParams(leftPillW, FIXED_HEIGHT))

        // Must be assigned before buildWebView runs for the time tag, because the builder copies
        // this field at build time; it starts hidden at 40 sp and is resized by
        // adjustErrorTextSize once shown.
        timeErrorTv = TextView(ctx).apply {
            text = "인터넷 연결을 확인해주세요"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#80000000"))
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            ellipsize = null
            setPadding(12, 8, 12, 8)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 40f)
            visibility = View.GONE
        }
        // -1 is MATCH_PARENT, so the error text covers the whole 200 px slot; it is added before
        // the WebView, so the WebView is drawn above it.
        timeSlot.addView(timeErrorTv, FrameLayout.LayoutParams(-1, -1))

        // The load starts right after the client is set, so the first attempt already goes through
        // the retry callbacks.
        timeWeb = buildWebView(ctx, timeUrl, "time").also { it.loadUrl(timeUrl) }
        timeSlot.addView(timeWeb, FrameLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.CENTER
            // 시간 y축 위치 조정
            topMargin = 3
        })

        root.addView(timeSlot)

        // ── 우측 알약(WebView: 뉴스 등)
        val rightW = (layoutData.width - leftPillW - GAP_PX).coerceAtLeast(0)
        // Right width is the strip width minus pill and gap, floored at zero: with width 1920 it
        // is 1920 - 200 - 10 = 1710 px, and with width 150 the result -60 becomes 0. The left
        // margin of 210 px places the slot just after the gap.
        val newsSlot = FrameLayout(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(rightW, FIXED_HEIGHT).apply {
                leftMargin = leftPillW + GAP_PX
            }
        }

        // 1) 먼저 "에러 텍스트"를 만들고 newsSlot에 추가
        newsErrorTv = TextView(ctx).apply {
            text = "인터넷 연결을 확인해주세요"
            setTextColor(Color.WHITE)

            // 가독성용 반투명 배경
            setBackgroundColor(Color.parseColor("#80000000"))

            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            ellipsize = null
            setPadding(12, 8, 12, 8)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 40f)
            visibility = View.GONE
        }
        // Added before the news WebView so the WebView draws above it; the field is already set
        // here, as buildWebView below needs it for the news tag.
        newsSlot.addView(
            newsErrorTv,
            FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // 2) WebView 추가
        newsWeb = buildWebView(ctx, newsUrl, "news").also { it.loadUrl(newsUrl) }
        newsSlot.addView(newsWeb, FrameLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.CENTER })

        // Children are added strip, time, news, so both slots draw over the strip.
        root.addView(newsSlot)
        return root
    }
    /**
     * Picks a size from the laid-out width: under 160 px gives 12 sp, under 220 gives 14 sp, under
     * 300 gives 18 sp, else 40 sp. The 200 px time slot's text gets 14 sp, and a 1710 px news slot
     * keeps 40 sp. A width of 0 means layout has not happened yet, so the size stays as it is.
     */
    private fun adjustErrorTextSize(tv: TextView) {
        val w = tv.width
        if (w <= 0) return
        val sp = when {
            w < 160 -> 12f
            w < 220 -> 14f
            w < 300 -> 18f
            else    -> 40f
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        LogUtil.writeAppLog("[LIFE][ERR_TV_SIZE] w=$w -> ${sp}sp")
    }
    /**
     * super runs first here, while onPause pauses the WebViews before calling super, the reverse
     * order.
     */
    override fun onResume() {
        super.onResume()
        timeWeb?.onResume()
        newsWeb?.onResume()
    }

    override fun onPause() {
        timeWeb?.onPause()
        newsWeb?.onPause()
        super.onPause()
    }

    /**
     * Each WebView is detached from its slot before it is stopped and destroyed; the detach ends
     * the three-argument builder's reload loop, whose run returns once the WebView has no parent.
     * runCatching keeps a failure on one WebView from skipping the other or super.onDestroyView.
     */
    override fun onDestroyView() {
        listOfNotNull(timeWeb, newsWeb).forEach {
            runCatching {
                (it.parent as? ViewGroup)?.removeView(it)
                it.stopLoading()
                it.loadUrl("about:blank")
                it.removeAllViews()
                it.destroy()
            }
        }
        timeWeb = null; newsWeb = null

        // Cancels a reload pending in the news retry fields; the three-argument builder keeps its
        // loops in local boxes, which end through the detach above.
        newsRetryRunnable?.let { newsRetryHandler?.removeCallbacks(it) }
        newsRetryRunnable = null; newsRetryHandler = null; newsErrorTv = null; timeErrorTv = null

        super.onDestroyView()
    }
    // ───────────────── WebView 공통 빌더 ─────────────────
    private fun buildWebView(ctx: android.content.Context): WebView {
        return WebView(ctx).apply {
            setBackgroundColor(Color.TRANSPARENT)
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                cacheMode = WebSettings.LOAD_NO_CACHE
                loadsImagesAutomatically = true
                mediaPlaybackRequiresUserGesture = false
            }
            overScrollMode = View.OVER_SCROLL_NEVER
        }
    }

    private fun buildWebView(ctx: android.content.Context, initialUrl: String): WebView {
        return WebView(ctx).apply {
            setBackgroundColor(Color.TRANSPARENT)
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                cacheMode = WebSettings.LOAD_NO_CACHE
                loadsImagesAutomatically = true
                mediaPlaybackRequiresUserGesture = false
            }

            // 상태 변수
            var pendingUrl: String? = null
            var decided = false
            var failed = false
            val tag = "life"

            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    pendingUrl = url
                    decided = false
                    failed = false
                    newsErrorTv?.visibility = View.GONE
                    newsRetryRunnable?.let { newsRetryHandler?.removeCallbacks(it) }
                    newsRetryRunnable = null
                }

                override fun onPageFinished(view: WebView, url: String) {
                    if (!decided && !failed) {
                        // evaluateJavascript hands back the result as a string, so a body text
                        // length of 1234 parses to 1234, and a missing body yields -1, which is
                        // logged as an empty DOM.
                        val js = "(function(){return document && document.body ? document.body.innerText.length : -1;})()"
                        view.evaluateJavascript(js) { resultStr ->
                            val len = resultStr!!.toIntOrNull() ?: -1
                            decided = true
                            val u = pendingUrl ?: url
                            LogUtil.writeApiLog("Y", tag, u)
                            LogUtil.writeApiLog(" ", tag, "FINISHED bodyTextLen=$len")
                            if (len <= 0) {
                                LogUtil.writeApiLog("N", tag, "EMPTY_DOM bodyTextLen=$len")
                            }
                        }
                    }
                }

                override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                    if (!request.isForMainFrame) return
                    if (decided) return
                    failed = true
                    decided = true
                    val code = errorResponse.statusCode
                    val url = pendingUrl ?: request.url?.toString() ?: "unknown"
                    LogUtil.writeApiLog("N", tag, url)
                    LogUtil.writeApiLog(" ", tag, "HTTP $code")
                    showNewsErrorAndRetry(this@apply, initialUrl)
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    if (!request.isForMainFrame) return
                    if (decided) return
                    failed = true
                    decided = true
                    val u = pendingUrl ?: request.url?.toString() ?: "unknown"
                    val code = error.errorCode
                    val desc = error.description
                    LogUtil.writeApiLog("N", tag, u)
                    LogUtil.writeApiLog(" ", tag, "ERR code=$code desc=$desc")
                    showNewsErrorAndRetry(this@apply, initialUrl)
                }

                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                    // The SSL load is cancelled in both branches, whether or not the outcome was
                    // already decided.
                    if (decided) { handler.cancel(); return }
                    failed = true
                    decided = true
                    val u = pendingUrl ?: "unknown"
                    LogUtil.writeApiLog("N", tag, u)
                    LogUtil.writeApiLog(" ", tag, "SSL primary=${error.primaryError}")
                    showNewsErrorAndRetry(this@apply, initialUrl)
                    handler.cancel()
                }

                // Runs only while the news error text exists and no loop is pending; it shows the
                // text, sizes it after layout, then reloads every 10 seconds, each run re-posting
                // itself until onPageStarted removes it.
                private fun showNewsErrorAndRetry(webView: WebView, initialUrl: String) {
                    if (newsErrorTv == null) return
                    if (newsRetryRunnable != null) return

                    newsErrorTv?.visibility = View.VISIBLE
                    newsErrorTv?.post { adjustErrorTextSize(newsErrorTv!!) }

                    if (newsRetryHandler == null) newsRetryHandler = Handler(Looper.getMainLooper())
                    newsRetryRunnable = Runnable {
                        webView.loadUrl(initialUrl)
                        newsRetryHandler?.postDelayed(newsRetryRunnable!!, 10_000L)
                    }
                    newsRetryHandler?.postDelayed(newsRetryRunnable!!, 10_000L)
                }
            }

            webChromeClient = WebChromeClient()
            overScrollMode = View.OVER_SCROLL_NEVER
        }
    }
    /**
     * The tag picks which error TextView the callbacks drive, and the retry state lives in two
     * boxes created per WebView, so each slot runs its own loop.
     */
    private fun buildWebView(ctx: android.content.Context, initialUrl: String, tag: String): WebView {
        return WebView(ctx).apply {
            setBackgroundColor(Color.TRANSPARENT)
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                cacheMode = WebSettings.LOAD_NO_CACHE
                loadsImagesAutomatically = true
                mediaPlaybackRequiresUserGesture = false
            }

            // The field is read once, now, so the matching TextView must already be assigned; were
            // it still null, startRetry would return at once and no retry would ever start for
            // this WebView.
            val errorTv = if (tag == "news") newsErrorTv else timeErrorTv
            // Mutable boxes let stopRetry and startRetry change the handler and runnable that
            // every callback of this WebView sees.
            val retryHandler = Ref.ObjectRef<Handler?>()
            val retryRunnable = Ref.ObjectRef<Runnable?>()

            webViewClient = object : WebViewClient() {
                // Any page start, including one a retry triggered, hides the error text and
                // cancels the pending reload.
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    stopRetry(errorTv, retryRunnable, retryHandler)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    // A null or empty title counts as a failure. onPageFinished can also follow a
                    // failed load, so this may call startRetry after an error callback already
                    // did; the guard in startRetry then ignores the second call.
                    if (view?.title.isNullOrEmpty()) {
                        startRetry(errorTv, retryRunnable, retryHandler, this@LifeFragment, this@apply, initialUrl)
                    }
                }

                override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                    // Only main-frame errors count, so a failing subresource leaves the page and
                    // the error text as they are.
                    if (request?.isForMainFrame == true) {
                        startRetry(errorTv, retryRunnable, retryHandler, this@LifeFragment, this@apply, initialUrl)
                    }
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    if (request?.isForMainFrame == true) {
                        startRetry(errorTv, retryRunnable, retryHandler, this@LifeFragment, this@apply, initialUrl)
                    }
                }

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    // Unlike the other error callbacks, this one checks no frame, and the load is
                    // cancelled after the retry is set up.
                    startRetry(errorTv, retryRunnable, retryHandler, this@LifeFragment, this@apply, initialUrl)
                    handler?.cancel()
                }
            }

            webChromeClient = WebChromeClient()
            overScrollMode = View.OVER_SCROLL_NEVER
        }
    }
    /**
     * Hides the text, removes any scheduled run and clears the box so the next failure can start a
     * new loop; the handler stays for reuse.
     */
    private fun stopRetry(
        errorTv: TextView?,
        retryRunnable: Ref.ObjectRef<Runnable?>,
        retryHandler: Ref.ObjectRef<Handler?>
    ) {
        errorTv?.visibility = View.GONE
        retryRunnable.element?.let { retryHandler.element?.removeCallbacks(it) }
        retryRunnable.element = null
    }

    /**
     * Does nothing when there is no error text or a loop is already scheduled, so repeated failure
     * callbacks for one load start a single loop. The resize is posted so it runs after the
     * now-visible text has a width.
     */
    private fun startRetry(
        errorTv: TextView?,
        retryRunnable: Ref.ObjectRef<Runnable?>,
        retryHandler: Ref.ObjectRef<Handler?>,
        fragment: LifeFragment,
        webView: WebView,
        initialUrl: String
    ) {
        if (errorTv == null || retryRunnable.element != null) return
        errorTv.visibility = View.VISIBLE
        errorTv.post { fragment.adjustErrorTextSize(errorTv) }

        // One main-looper handler per WebView, created on the first failure and reused by later
        // loops.
        if (retryHandler.element == null) retryHandler.element = Handler(Looper.getMainLooper())

        // Reloads every 10 s and re-posts itself. When a reload starts a page, onPageStarted calls
        // stopRetry, which removes the re-posted run and hides the error text. A WebView that
        // onDestroyView took out of its slot ends the loop.
        retryRunnable.element = object : Runnable {
            override fun run() {
                if (webView.parent == null) return
                webView.loadUrl(initialUrl)
                retryHandler.element?.postDelayed(this, 10_000L)
            }
        }
        // The first reload runs 10 seconds after the failure, not at once.
        retryHandler.element?.postDelayed(retryRunnable.element!!, 10_000L)
    }

}
