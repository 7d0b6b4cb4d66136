package kr.galrirel.player.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import kr.galrirel.player.databinding.FragmentWebviewWebBinding
import kr.galrirel.player.util.LogUtil

/**
 * 채널 레인 위에 겹쳐지는 날씨 웹뷰. MainActivity 가 레인마다 미리 깔아 두고,
 * showWeather 때 날씨 페이지를 불러오며 다 불러올 때까지 로딩 화면을 덮어 둔다.
 */
class WebviewFragment : Fragment() {

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_WIDTH = "width"
        private const val ARG_HEIGHT = "height"

        fun newInstance(url: String, width: Int, height: Int) = WebviewFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_URL, url)
                putInt(ARG_WIDTH, width)
                putInt(ARG_HEIGHT, height)
            }
        }
    }

    private var binding: FragmentWebviewWebBinding? = null
    private val url: String get() = requireArguments().getString(ARG_URL).orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentWebviewWebBinding.inflate(inflater, container, false)
        binding = b
        val args = requireArguments()
        b.root.layoutParams = FrameLayout.LayoutParams(args.getInt(ARG_WIDTH), args.getInt(ARG_HEIGHT))
        b.webview.apply {
            setBackgroundColor(Color.BLACK)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, loadedUrl: String?) {
                    // about:blank after hideWeather is not the weather page
                    if (loadedUrl == url) {
                        binding?.weatherLoading?.root?.visibility = View.GONE
                        LogUtil.writeAppLog("[WEATHER] page loaded $loadedUrl")
                    }
                }
            }
        }
        return b.root
    }

    /** 로딩 화면을 덮고 날씨 페이지를 새로 불러온다. */
    fun showWeather() {
        val b = binding ?: return
        b.weatherLoading.root.visibility = View.VISIBLE
        b.webview.loadUrl(url)
        LogUtil.writeAppLog("[WEATHER] show $url")
    }

    /** 페이지를 비우고 다음 표시 때까지 로딩 화면으로 둔다. */
    fun hideWeather() {
        val b = binding ?: return
        b.webview.stopLoading()
        b.webview.loadUrl("about:blank")
        b.weatherLoading.root.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        binding?.webview?.destroy()
        binding = null
        super.onDestroyView()
    }
}
