/*
 * Runs the splash screen of a host activity. It inflates the ad views, fetches a SplashAdEntity
 * from the app's own server, and then shows one of that server's image ads or works through a
 * queue of third-party platforms until one of them loads. Loaders report back through the
 * SplashAdListener methods: success dispatches on currentAdType, while errors and timeouts move on
 * to the next queued platform. onCreateView must run first, because later paths use the lateinit
 * views it sets. Finishing always goes through finishIfReady, which waits on canFinish and on
 * AppStatus.isReady().
 */
package com.dorrerix.ad

import ad.AppConfig
import adcore.AdPlatform
import adcore.AdReportType
import adcore.SplashAdListener
import adreport.AdReportUtil
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import appstate.AppStatus
import coil.load
import coil.request.ImageRequest
import coil.request.ImageResult
import com.dorrerix.ad.entity.AdPlatformConfig
import com.dorrerix.ad.entity.SplashAdEntity
import com.dorrerix.ad.entity.SplashAdItemEntity
import http.HttpRequest
import http.OkHttpRequest
import http.RequestConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import logger.logD
import network.CommonInterceptor
import network.RequestException
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import thirdparty.AdCodeConfig
import thirdparty.SplashAdLoader
import util.getScreenWidth
import util.gone
import util.launchSafely
import util.updateMargins
import util.visible
import util.visibleOrGone
import java.util.ArrayList
import java.util.LinkedList
import java.util.Random
import java.util.Timer
import java.util.concurrent.TimeUnit
import kotlin.concurrent.timer

/**
 * isQuthing selects which of the two server host sets both URL builders use.
 */
abstract class SplashManager(private val activity: AppCompatActivity, private val isQuthing: Boolean) : SplashAdListener, LifecycleObserver {
    /**
     * Set just before each server request, and showAdAfterDelay measures elapsed display time from
     * it. When the cached-platform path skips the request it stays 0, so the computed delay is 0.
     */
    private var startTime = 0L

    private lateinit var tvSkip: TextView
    private lateinit var tvInfo: TextView
    private lateinit var adContainer: RelativeLayout
    private lateinit var splashImage: ImageView
    private var platformIcon: ImageView? = null
    private var splashAdEntity: SplashAdEntity? = null
    private var skipTimer: Timer? = null
    private var currentAdType: AdPlatform? = null
    private var adItemList: List<SplashAdItemEntity>? = null
    private var currentAdItem: SplashAdItemEntity? = null
    private val TAG = "SplashManagerLog"

    private val minDisplayTime = 500L
    /**
     * Cleared by onPause and when an info link is opened; onResume sets it again and retries
     * finishing.
     */
    private var canFinish = true

    companion object {
        /**
         * A companion var, so the server's skipTime is shared by every SplashManager and kept
         * after this one is gone.
         */
        var skipSeconds = 60
    }

    abstract fun isInfoVisible(): Boolean

    /**
     * adLayout is passed as the parent, so the inflated layout is attached to it, and
     * adaptStatusBar must come after the two TextViews are looked up. Registering as a lifecycle
     * observer is what makes onPause, onResume and onDestroy below run.
     */
    fun onCreateView(adLayout: ViewGroup) {
        logD("onCreate")
        val view = View.inflate(activity, R.layout.splash_ad_layout, adLayout)
        tvSkip = view.findViewById(R.id.tv_skip)
        tvInfo = view.findViewById(R.id.tv_info)
        adaptStatusBar()
        adContainer = view.findViewById(R.id.rl_container)
        splashImage = view.findViewById(R.id.splash_image)

        activity.lifecycle.addObserver(this)
    }

    // 顶部文字避开状态栏
    fun adaptStatusBar() {
        tvInfo.updateMargins(top = getStatusBarHeight() + activity.resources.getDimension(R.dimen.dp15).toInt())
        tvSkip.updateMargins(top = getStatusBarHeight() + activity.resources.getDimension(R.dimen.dp15).toInt())
    }

    /**
     * A platform returned by getCachedAdType bypasses the server and is loaded directly. Otherwise
     * the entity is fetched, and the onFail handler passed to launchSafely is showAdAfterDelay.
     */
    fun requestSplashAd() {
        val adType: AdPlatform? = getCachedAdType()
        if (adType != null) testPlatform(adType)
        else {
            activity.lifecycleScope.launchSafely(onFail = { showAdAfterDelay() }) {
                val sizeTag = getDeviceSize()
                val url = buildSplashUrl(sizeTag)
                startTime = System.currentTimeMillis()
                val request: HttpRequest = OkHttpRequest(RequestConfig(url, client = buildHttpClient()))
                // Suspends until SplashAdCallback resumes with the entity or an error; if
                // lifecycleScope is cancelled first, SplashAdCancelHandler cancels the OkHttp
                // call. A failure to create or enqueue the call resumes the coroutine with a
                // RequestException right away.
                val result = suspendCancellableCoroutine<SplashAdEntity> { continuation ->
                    try {
                        val call = request.newCall()
                        call.enqueue(SplashAdCallback(continuation, request))
                        continuation.invokeOnCancellation(SplashAdCancelHandler(call))
                    } catch (e: Exception) {
                        continuation.resumeWith(Result.failure(RequestException(e.message ?: "")))
                    }
                }
                logD("SplashAdEntity: $result")
                if (result.skipTime > 0) skipSeconds = result.skipTime
                showAd(result)
            }
        }


    }

    /**
     * A new client is built for every request, and an HttpLoggingInterceptor at BODY level is
     * created only when AppConfig.isDebug() is true.
     */
    private fun buildHttpClient(): OkHttpClient {
        val builder = OkHttpClient().newBuilder()
        builder.d(1, TimeUnit.SECONDS)
        builder.i(1, TimeUnit.SECONDS)
        builder.j(false)
        builder.k(1, TimeUnit.SECONDS)
        builder.a(CommonInterceptor())
        if (AppConfig.isDebug()) {
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            builder.a(loggingInterceptor)
        }
        return builder.build()
    }

    /**
     * Buckets the screen width: 720 gives "800x480", 1080 gives "1280x720" and 1440 gives
     * "1920x1080".
     */
    private fun getDeviceSize(): String {
        val width = getScreenWidth(activity)
        return when {
            width <= 800 -> "800x480"
            width <= 1280 -> "1280x720"
            else -> "1920x1080"
        }
    }

    private fun buildSplashUrl(sizeTag: String): String {
        return if (isQuthing) {
            if (AppConfig.isTestServer()) "https://base-d.app-one.example/base/ad/splash?size=$sizeTag"
            else "https://base.app-one.example/base/ad/splash?size=$sizeTag"
        } else {
            if (AppConfig.isTestServer()) "https://base-d.app-two.example/base/ad/splash?size=$sizeTag"
            else "https://base.app-two.example/base/ad/splash?size=$sizeTag"
        }
    }

    /**
     * Loads the server's own ad list when a queued platform is US. A failure, or a list with no
     * valid items, moves on to the next queued platform instead of ending the splash.
     */
    fun requestThirdSplashAds() {
        activity.lifecycleScope.launchSafely(onFail = { playNextAdPlatform() }) {
            val sizeTag = getDeviceSize()
            val url = buildThirdSplashUrl(sizeTag)
            startTime = System.currentTimeMillis()
            val request: HttpRequest = OkHttpRequest(RequestConfig(url, client = buildHttpClient()))
            val result = suspendCancellableCoroutine<List<SplashAdItemEntity>> { continuation ->
                try {
                    val call = request.newCall()
                    call.enqueue(ThirdSplashCallback(continuation, request))
                    continuation.invokeOnCancellation(ThirdSplashCancelHandler(call))
                } catch (e: Exception) {
                    continuation.resumeWith(Result.failure(RequestException(e.message ?: "")))
                }
            }
            val us = result.filter { it.isValid }
            if (us.isNullOrEmpty()) playNextAdPlatform()
            else showUsAdList(us)
        }
    }
    private fun buildThirdSplashUrl(sizeTag: String): String {
        return if (isQuthing) {
            if (AppConfig.isTestServer()) "https://base-d.app-one.example/base/ad/third/splash?size=$sizeTag"
            else "https://base.app-one.example/base/ad/third/splash?size=$sizeTag"
        } else {
            if (AppConfig.isTestServer()) "https://base-d.app-two.example/base/ad/third/splash?size=$sizeTag"
            else "https://base.app-two.example/base/ad/third/splash?size=$sizeTag"
        }
    }

    override fun finish() {
        finishIfReady()
    }

    /**
     * Both gates must hold; otherwise nothing happens now, and a later caller (onResume, the end
     * of the countdown, a skip tap or showAdAfterDelay) has to try again.
     */
    private fun finishIfReady() {
        logD("SplashManagerLog :$canFinish ${AppStatus.isReady()}")
        if (canFinish) {
            if (AppStatus.isReady()) {
                onAdFinished()
                activity.finish()
            }
        }
    }

    /**
     * 确保最小展示时间后结束开屏
     */
    private fun showAdAfterDelay() {
        // While paused this returns at once, and onResume later calls finishIfReady directly,
        // without the minimum delay.
        if (!canFinish) return
        // 计算需要延迟的时间（确保至少展示minDisplayTime毫秒）
        val elapsedTime = System.currentTimeMillis() - startTime
        // delayTime = minDisplayTime - min(elapsed, minDisplayTime): 120 ms elapsed gives 380 ms,
        // and 900 ms elapsed gives 0.
        val delayTime = minDisplayTime - if (elapsedTime > minDisplayTime) minDisplayTime else elapsedTime

        // 使用Lifecycle-aware协程，设置延迟后检查生命周期状态
        activity.lifecycleScope.launchSafely {
            delay(delayTime)
            // 只有在Activity可以完成时才调用finish（生命周期感知）
            finishIfReady()
        }
    }

    /**
     * Stops the countdown so that its timer no longer posts work to the destroyed activity's
     * views.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        logD("onDestroy")
        skipTimer?.cancel()
        skipTimer = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        logD("onPause")
        // Keeps the end of the countdown, or a loader callback, from finishing the activity while
        // another screen is in front.
        canFinish = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        logD("onResume")
        if (!canFinish) {
            canFinish = true
            finishIfReady()
        }
    }

    /**
     * Filled in showAd with the enabled platform configs in server order, and drained one entry
     * per attempt by playNextAdPlatform.
     */
    private val platformQueue = LinkedList<AdPlatformConfig>()

    /**
     * Each failure path calls this again, so entries are tried in order until one loader reports
     * success; an empty queue ends the splash after the minimum display time.
     */
    private fun playNextAdPlatform() {
        if (platformQueue.isEmpty()) {
            showAdAfterDelay()
        } else {
            val platformConfig = platformQueue.poll()!!
            val platformName = platformConfig.platform
            logD("playPlatformAd: $platformName")
            platformIcon?.run { visibleOrGone(platformConfig.logoType == 0) }
            // A name that maps to none of GDT, TT or US starts nothing and polls the next entry.
            when (AdPlatform.fromName(platformName)) {
                AdPlatform.GDT -> playTencentAd()
                AdPlatform.TT -> playToutiaoAd()
                AdPlatform.US -> requestThirdSplashAds()
                else -> playNextAdPlatform()
            }
        }
    }




    /**
     * currentAdType is set before loading so that success() dispatches to the Toutiao countdown;
     * with no code id configured, the next platform is tried at once.
     */
    private fun playToutiaoAd() {
        logD("playToutiaoAd width:${adContainer.width} height: ${adContainer.height}")
        currentAdType = AdPlatform.TT
        val id = AdCodeConfig.getSplashCodeId(currentAdType!!) ?: return playNextAdPlatform()
        SplashAdLoader(activity, id, adContainer, this).loadTtAd()
    }

    private fun playTencentAd() {
        logD("playTencentAd")
        currentAdType = AdPlatform.GDT
        val id = AdCodeConfig.getSplashCodeId(currentAdType!!) ?: return playNextAdPlatform()
        SplashAdLoader(activity, id, adContainer, this).loadGdtAd()
    }

    /**
     * Picks one item at random, for example an index from 0 to 2 for three items, and loads its
     * image. Success calls success(), which shows the item as a US ad; an error ends the splash
     * through finish().
     */
    private fun showUsAdList(list: List<SplashAdItemEntity>?) {
        currentAdType = AdPlatform.US
        adItemList = list
        if (list != null) {
            currentAdItem = list[Random().nextInt(list.size)]
            val url = currentAdItem!!.imageUrl
            splashImage.load(url) {
                listener(object : ImageRequest.Listener {
                    override fun onError(request: ImageRequest, throwable: Throwable) {
                        //加载失败直接跳过该广告（预加载失败）
                        finish()
                    }

                    override fun onStart(request: ImageRequest) {

                    }

                    override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {
                        success()
                    }

                    override fun onCancel(request: ImageRequest) {
                    }
                })
            }
        }
    }

    /**
     * Valid non-ad items go into both lists, and valid ads go only into vipAds, and only with
     * adType 0. For [non-ad A, ad B type 0, ad C type 1], vipAds is [A, B] and allAds is [A]. Test
     * mode uses allAds only; otherwise vipAds win over the platforms.
     */
    private fun showAd(entity: SplashAdEntity) {
        splashAdEntity = entity
        logD("showAd: $entity")
        var splashItemList = entity.ads
        val vipAds = ArrayList<SplashAdItemEntity>()
        val allAds = ArrayList<SplashAdItemEntity>()
        splashItemList.asSequence().filter { it.isValid }.forEach {
            if (it.isAd) {
                if (it.adType == 0) vipAds.add(it)
            } else {
                vipAds.add(it)
                allAds.add(it)
            }
        }
        when {
            isTestModeAbstract() -> {
                if (allAds.size > 0) showUsAdList(allAds)
                else showAdAfterDelay()
            }
            vipAds.size > 0 -> showUsAdList(vipAds)
            entity.platforms.isNotEmpty() -> {
                // If every config is disabled the queue stays empty, and playNextAdPlatform ends
                // the splash.
                entity.platforms.asSequence().filter { it.enabled }.forEach { platformQueue.offer(it) }
                playNextAdPlatform()
            }
            else -> showAdAfterDelay()
        }
    }

    /**
     * Runs after the image has loaded. It reports SUCCESS, shows the info text for ads that have
     * one, starts a countdown of item.duration / 1000 seconds (3500 ms gives 3) and wires the
     * image click.
     */
    fun showUsAd() {
        val item = currentAdItem ?: return
        splashImage.visible()
        val adReportUtil = AdReportUtil(item.adCode, item.id.toString(), "", item.requestId)

        adReportUtil.report(AdReportType.SUCCESS)
        if (isTestModeAbstract()) {
            tvInfo.gone()
        } else {
            if (item.isAd) {
                if (!splashAdEntity?.infoText.isNullOrEmpty()) {
                    tvInfo.visibility = if (isInfoVisible()) View.VISIBLE else View.GONE
                    tvInfo.text = splashAdEntity?.infoText ?: ""
                    tvInfo.setOnClickListener {
                        // Blocks finishing while the info link is open; onResume clears the block.
                        canFinish = false
                        openAdUrl(splashAdEntity!!.infoUrl)
                    }
                }
            }
        }

        startSkipCountdown(item.duration / 1000) { adReportUtil.report(AdReportType.CLOSE) }

        splashImage.setOnClickListener {
            if (currentAdItem!!.linkUrl.isEmpty()) return@setOnClickListener
            adReportUtil.report(AdReportType.CLICK)
            onPlatformAdClick(currentAdItem!!.linkUrl)
        }
    }

    abstract fun getStatusBarHeight(): Int

    /**
     * The first tick is immediate and the rest follow every second on a background thread, so each
     * tick is posted to the UI thread. For seconds = 3 the text shows 3, 2 and 1, and the fourth
     * tick cancels the timer and tries to finish; for seconds = 0 the first tick tries at once.
     */
    fun startSkipCountdown(
            seconds: Int,
            closeReport: () -> Unit
    ) {
        tvSkip.visible()
        var countdown = seconds
        skipTimer = timer(initialDelay = 0L, period = 1000L) {
            activity.runOnUiThread {
                if (countdown > 0) {
                    tvSkip.text = "跳过 ${countdown}S"
                    countdown--
                } else {
                    skipTimer?.cancel()
                    skipTimer = null
                    finishIfReady()
                }
            }
        }
        tvSkip.setOnClickListener {
            closeReport()
            //主动关闭广告
            finishIfReady()
        }
    }

    /**
     * Without a fetched entity, as on the cached-platform path, only the skip text changes.
     */
    fun showToutiaoCountdown() {
        tvSkip.visible()
        tvSkip.text = "跳过 5S"
        splashAdEntity?.run {
            tvInfo.visibility = if (isInfoVisible()) View.VISIBLE else View.GONE
            tvInfo.text = infoText
            tvInfo.setOnClickListener {
                canFinish = false
                openAdUrl(infoUrl)
            }
        }
    }


    fun showToutiaoCountdownReport() {
        val adReportUtil = AdReportUtil(AdPlatform.TT)
        showToutiaoCountdown()
        startSkipCountdown(5) { adReportUtil.report(AdReportType.CLOSE) }
    }

    abstract fun onPlatformAdClick(url: String)
    abstract fun onAdFinished()

    open fun getCachedAdType(): AdPlatform? {
        return null
    }

    /**
     * Loads GDT or TT after 200 ms; any other platform starts nothing.
     */
    fun testPlatform(platform: AdPlatform) {
        activity.lifecycleScope.launchSafely {
            delay(200)
            logD("$TAG testPlatform: $platform")
            when (platform) {
                AdPlatform.GDT -> playTencentAd()
                AdPlatform.TT -> playToutiaoAd()
                else -> {}
            }
        }
    }

    abstract fun openAdUrl(url: String)

    abstract fun isTestModeAbstract(): Boolean

    /**
     * Dispatches on the platform last started, so currentAdType must be set before a loader can
     * call back.
     */
    override fun success() {
        when (currentAdType) {
            AdPlatform.GDT -> playGdtAdCallback()
            AdPlatform.US -> showUsAd()
            AdPlatform.TT -> showToutiaoCountdownReport()
            else -> {}
        }
    }

    /**
     * Errors and timeouts from any loader move on to the next queued platform.
     */
    override fun onError(code: Int, message: String) {
        playNextAdPlatform()
    }

    override fun onTimeout() {
        playNextAdPlatform()
    }

    fun playGdtAdCallback() {
    }
}
