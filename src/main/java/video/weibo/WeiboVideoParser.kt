/*
 * Turns Weibo-family share links into direct video stream URLs. parseVideoUrl first normalizes the
 * link: it resolves t.cn short links through followRedirects and unwraps passport.weibo.com links.
 * It then runs a chain of checks on the URL's shape. Each one pulls a stream URL from JSON
 * embedded in the page, from HTML attributes, or from a JSON endpoint fetched with fetchPage. The
 * checks run in order against the current url and pageHtml, which earlier steps may rewrite, so a
 * later step can overwrite videoUrl1. isSupportedUrl is a cheap substring check that callers can
 * run before parsing.
 */
package video.weibo

import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup
import video.weibo.FetchStatus.Fetch_Failed
import video.weibo.FetchStatus.Fetch_Succeed
import video.weibo.FetchStatus.Fetch_Timeout
import video.weibo.FetchStatus.Parse_Failed
import video.weibo.FetchStatus.Parse_Succeed
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.HashMap
import java.util.regex.Pattern

object WeiboVideoParser {
    /**
     * Follows redirects one hop at a time with automatic redirects turned off. Each Location it
     * meets is stored in redirectUrl, and the body of the first non-3xx response is stored in
     * pageHtml. If the first response is not a redirect, redirectUrl keeps whatever value
     * RedirectResult starts with. An IOException stops the loop and returns what has been gathered
     * so far; a 3xx response with no Location header throws NullPointerException from the !!, and
     * that catch does not handle it.
     */
    @JvmStatic
    fun followRedirects(url: String): RedirectResult {
        var initUrl = url
        val redirectResult = RedirectResult()
        var code = 200
        val client = OkHttpClient().newBuilder().apply {
            followRedirects(false)
            followSslRedirects(false)
        }.build()

        // Redirects are followed by hand so that the last Location is recorded
        do {
            val request = Request.Builder().apply {
                url(initUrl)
                addHeader(
                    "User-Agent",
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.157 Safari/537.36"
                )
                addHeader("Cookie", "Cookie: YOUR_WEIBO_COOKIE")
            }.build()
            try {
                val response = client.newCall(request).execute()
                response.use { resp ->
                    code = resp.networkResponse!!.code
                    // Any 3xx keeps the loop going with the Location value as the next request
                    // URL, which is used exactly as sent.
                    if (code in 300..399) {
                        val loc = resp.networkResponse!!.header("Location")!!
                        redirectResult.redirectUrl = loc
                        initUrl = loc
                    } else {
                        // Only the final, non-redirect response has its body read, and the whole
                        // body is read into memory as a string.
                        redirectResult.pageHtml = resp.body!!
                            .string()
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
        } while (code in 300..399)
        return redirectResult
    }

    /**
     * Returns a VideoResult whose pageContent holds the primary video URL and whose videoUrl2
     * holds the secondary one. Network errors from Jsoup and malformed JSON outside the guarded
     * parses propagate as the declared exceptions.
     */
    @JvmStatic
    @Throws(IOException::class, JSONException::class)
    fun parseVideoUrl(originalUrl: String): VideoResult {
        var pageHtml = ""
        var url = originalUrl
        var videoUrl1 = ""
        var videoUrl2 = ""
        val videoResult = VideoResult()

        // A short link is replaced by its last redirect target, and the final page HTML is kept so
        // the m.weibo.cn step below can parse it without fetching again.
        if (url.contains("t.cn")) {
            val redirectResult = followRedirects(url)
            url = redirectResult.redirectUrl
            pageHtml = redirectResult.pageHtml
        }

        if (url.contains("passport.weibo.com")) {
            url = url.split("url=").last()
        }

        if (url.contains("fx.weico")) {
            val fetchPageResult = fetchPage(url)
            // Here a failed fetch ends parsing at once and reports the fetch status instead of
            // Parse_Failed.
            if (fetchPageResult.fetchStatus != Fetch_Succeed) {
                videoResult.fetchStatus = fetchPageResult.fetchStatus
                return videoResult
            } else {
                pageHtml = fetchPageResult.pageContent
            }

            val videoTag = TextUtil.findMatch(pageHtml, "(<video id=\"video\")(.+)(video\")")
            videoUrl1 = TextUtil.extractVideoTag(videoTag)
        }

        // A sinaimg.cn URL skips every extraction step, so it ends as Parse_Failed unless the
        // fx.weico step already set videoUrl1.
        if (!url.contains("sinaimg.cn")) {
            with(url) {
                val isMWeiboVideoUrl = Pattern.compile("m.weibo.cn/[0-9]{5,}/[0-9]{5,}").matcher(this).find()
                        || contains("weibointl.api.weibo.cn/share/")
                        || contains("weibointl.api.weibo.com/share/")
                        || contains("m.weibo.cn/detail/")

                if (isMWeiboVideoUrl) {
                    // Reuses the HTML from the short-link redirect when there is some; otherwise
                    // it fetches the page with a desktop User-Agent.
                    val doc = if (pageHtml.isEmpty()) {
                        Jsoup.connect(url)
                            .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.157 Safari/537.36")
                            .get()
                    } else {
                        Jsoup.parse(pageHtml)
                    }
                    pageHtml = doc.body().html()

                    // split returns the whole string when the marker is absent, so a shorter last
                    // piece means "render_data = [" is present. For example, "x render_data =
                    // [{...}][0] || y" leaves "{...}][0] || y".
                    if (pageHtml.split("render_data = \\[".toRegex()).last().length != pageHtml.length) {
                        // The status JSON is embedded in the page after "render_data = ["
                        pageHtml = pageHtml.split("render_data = \\[".toRegex()).last()
                        // Cutting at "][0] ||" leaves just the first element of the render_data
                        // array, which is the JSON object text.
                        val status = pageHtml.split("\\]\\[0\\] \\|\\|".toRegex())[0]

                        // A render_data block that does not parse gives null here rather than
                        // throwing, so the fallback below can run.
                        var pageInfoJson = try {
                            JSONObject(status).getJSONObject("status")
                        } catch (e: Exception) {
                            null
                        }

                        // The retweeted post's page_info comes first, so a repost resolves to the
                        // original video; the post's own page_info is the fallback.
                        pageInfoJson = pageInfoJson?.let {
                            try {
                                it.getJSONObject("retweeted_status").getJSONObject("page_info")
                            } catch (e: Exception) {
                                try {
                                    it.getJSONObject("page_info")
                                } catch (e: Exception) {
                                    null
                                }
                            }
                        }

                        if (pageInfoJson == null) {
                            // Only international share links get a second try: the weibo_id digits
                            // are used to load the m.weibo.cn status page and extract from it the
                            // same way. Any other URL shape ends as Parse_Failed.
                            pageInfoJson = if (url.contains("weibointl.api.weibo.cn/share/") or url.contains("weibointl.api.weibo.com/share/")) {
                                val weiboId = TextUtil.findMatch(url, "weibo_id=[0-9]{5,}")
                                val id = TextUtil.findMatch(weiboId, "[0-9]{5,}")
                                val videoPageUrl = "https://m.weibo.cn/status/$id"
                                // The fetch status is not checked here. If the status JSON cannot
                                // be parsed, getJSONObject throws JSONException out of this
                                // method, while a missing page_info returns with the default
                                // fetchStatus.
                                val pageContent = fetchPage(videoPageUrl).pageContent
                                pageHtml = pageContent
                                    .split("render_data = \\[".toRegex())
                                    .last()
                                val status = pageHtml
                                    .split("\\]\\[0\\] \\|\\|".toRegex())[0]
                                val jsonStatus = JSONObject(status).getJSONObject("status")

                                try {
                                    jsonStatus.getJSONObject("retweeted_status").getJSONObject("page_info")
                                } catch (e: Exception) {
                                    try {
                                        jsonStatus.getJSONObject("page_info")
                                    } catch (e: Exception) {
                                        return videoResult
                                    }
                                }
                            } else {
                                videoResult.fetchStatus = Parse_Failed
                                return videoResult
                            }
                        }

                        // For video-type page_info, the HD stream goes into videoUrl1, which keeps
                        // any fx.weico value when the HD stream is empty, and the standard stream
                        // goes into videoUrl2.
                        if (pageInfoJson!!.optString("type").equals("video")) {
                            val mediaInfo = pageInfoJson.getJSONObject("media_info")
                            var streamUrl = mediaInfo.optString("stream_url_hd")
                            videoUrl1 = if (streamUrl.isNotEmpty()) streamUrl else videoUrl1
                            streamUrl = mediaInfo.optString("stream_url")
                            videoUrl2 = if (streamUrl.isNotEmpty()) streamUrl else ""

                        } else {
                            // For other types, the page_url video/index path is rewritten to the
                            // video/details JSON endpoint.
                            val pageUrl = pageInfoJson.optString("page_url").replace("video/index", "video/details")
                            pageHtml = fetchPage(pageUrl).pageContent
                            val urlJson = JSONObject(pageHtml)
                            val jsonArray = urlJson.getJSONObject("data")
                                .getJSONObject("segment")
                                .getJSONArray("resources")
                            // Takes the last entry of resources; an empty array makes
                            // getJSONObject(-1) throw JSONException.
                            videoUrl1 = jsonArray.getJSONObject(jsonArray.length() - 1).getString("hd_url")

                        }
                    } else {
                        // With no render_data, the body HTML is parsed again and searched for
                        // player markup. An exception raised inside this try falls back to the
                        // first video[src] within the first div.weibo-media.
                        var pageDoc = doc
                        try {
                            pageDoc = Jsoup.parse(pageHtml)
                            if (pageDoc.select("div.weibo-media").size > 0) {
                                pageDoc.select("div.weibo-media").first()
                                    .select("video#video").first()
                                    ?.let { videoUrl1 = it.attr("src") }
                            } else {
                                val text = pageDoc.select("div.weibo-text")
                                // The last div.weibo-text is treated as holding a link. Following
                                // it updates url and pageHtml, so the story, video/index and tv/v
                                // steps below can act on the target.
                                val redirectUrl = TextUtil.cleanText(text.last().html())

                                if (redirectUrl.isNullOrEmpty().not()) {
                                    val redirectResult = followRedirects(redirectUrl)
                                    url = redirectResult.redirectUrl
                                    pageHtml = redirectResult.pageHtml
                                }
                            }
                        } catch (e: Exception) {
                            videoUrl1 = pageDoc.select("div.weibo-media").first()
                                .select("video[src]").first()
                                .attr("src")
                        }
                    }
                }
            }

            // objectId takes the form "5–7 digits:11–16 digits", for example
            // "12345:4567890123456". sid is the first run of 11–16 digits in the URL, here
            // "4567890123456".
            if (url.contains("story")) {
                val objectId = TextUtil.findMatch(url, "[0-9]{5,7}\\:[0-9]{11,16}")
                val sid = TextUtil.findMatch(url, "[0-9]{11,16}")
                pageHtml = fetchPage("https://m.weibo.cn/s/video/details?object_id=$objectId&segment_id=$sid").pageContent
                val urlJson = JSONObject(pageHtml)
                val jsonArray = urlJson.getJSONObject("data")
                    .getJSONObject("segment")
                    .getJSONArray("resources")
                videoUrl1 = jsonArray.getJSONObject(jsonArray.length() - 1).getString("hd_url")
            }

            // video/index pages have a video/details JSON twin, which is read the same way as the
            // page_info case above.
            if (url.contains("video/index")) {
                pageHtml = fetchPage(url.replace("index", "details")).pageContent
                val urlJson = JSONObject(pageHtml)
                val jsonArray = urlJson.getJSONObject("data").getJSONObject("segment")
                    .getJSONArray("resources")
                videoUrl1 = jsonArray.getJSONObject(jsonArray.length() - 1).getString("hd_url")
            }

            if (url.contains("video/show")) {
                // The stream URL is tried in order as hd_url, then 720p_url, then url. If none is
                // present, parsing stops with Parse_Failed.
                pageHtml = fetchPage(url.replace("video/show", "video/object")).pageContent
                val stream = JSONObject(pageHtml).getJSONObject("data").getJSONObject("object").getJSONObject("stream")
                videoUrl1 = try {
                    stream.getString("hd_url")
                } catch (e: Exception) {
                    try {
                        stream.getString("720p_url")
                    } catch (e: Exception) {
                        try {
                            stream.getString("url")
                        } catch (e: Exception) {
                            videoResult.fetchStatus = Parse_Failed
                            return videoResult
                        }
                    }
                }
            }

            if (url.contains("miaopai")) {
                val result = followRedirects(url)
                // The media id is the last path piece after "media/" with ".htm" removed. For
                // example, ".../media/abc123.htm" gives "abc123".
                val mediaId = result.redirectUrl
                    .replace(".htm", "")
                    .split("media/")
                    .last()
                val infoUrl = "https://n.miaopai.com/api/aj_media/info.json?smid=$mediaId&appid=YOUR_APP_ID&_cb=_jsonpmnmn4geujdc"

                // The Referer is the link the caller passed in, not the normalized url. fetchPage
                // adds a User-Agent to this same map.
                val header = HashMap<String, String>().apply {
                    this["Referer"] = originalUrl
                }
                // The response is wrapped as a JSONP callback, so the leading "window...(" and the
                // ");" are removed to leave plain JSON.
                pageHtml = fetchPage(infoUrl, header).pageContent
                    .replace("window(.+?)\\(".toRegex(), "")
                    .replace(");", "")

                // meta_data is read from under "data" when it is there, and from the top level
                // otherwise.
                val metaData = JSONObject(pageHtml)
                    .run {
                        try {
                            getJSONObject("data")
                                .getJSONArray("meta_data")
                        } catch (e: Exception) {
                            getJSONArray("meta_data")
                        }
                    }

                // Backslashes are removed so that escaped slashes in the play URL become plain
                // "/".
                videoUrl1 = metaData
                    .getJSONObject(0)
                    .getJSONObject("play_urls")
                    .getString("l")
                    .replace("\\", "")
            }

            if (url.contains("weibo.com/tv/v/")) {
                // Parses whatever pageHtml holds at this point. If it is empty, no player div is
                // found and the info endpoint path is taken.
                Jsoup.parse(pageHtml).body()
                    .select("div.weibo_player_fa").let { sources ->
                        if (sources.isEmpty()) {
                            // bid takes the form "4 digits:12–17 digits" from the URL. A failed
                            // info fetch returns with the default fetchStatus.
                            val bid = TextUtil.findMatch(url, "([0-9]{4}\\:[0-9]{12,17})")
                            val infoUrl = "http://p.weibo.com/aj_media/info?appid=YOUR_APP_ID&fid=$bid"

                            fetchPage(infoUrl).let {
                                if (it.fetchStatus == Fetch_Succeed) {
                                    it.pageContent
                                } else {
                                    return videoResult
                                }
                            }.replace("window(.+?)\\(".toRegex(), "")
                                .replace(");", "")
                                .also {
                                    videoUrl1 = JSONObject(it).getJSONObject("data")
                                        .getJSONArray("meta_data")
                                        .getJSONObject(0)
                                        .getJSONObject("play_urls")
                                        .getString("l")
                                        .replace("\\", "")
                                }
                        } else {
                            sources.first()
                                .select("div[video-sources]")
                                .first()
                                .attr("video-sources")
                                .let {
                                    try {
                                        // UTF-8 is always supported on the JVM, so this catch is
                                        // not reached in practice.
                                        URLDecoder.decode(it, StandardCharsets.UTF_8.name())
                                    } catch (e: UnsupportedEncodingException) {
                                        return videoResult
                                    }
                                }
                                .let(TextUtil::extractSourceUrl)
                                .also { videoUrl1 = it }
                        }
                    }
            }
        }

        // Success depends only on whether either URL was found.
        videoResult.fetchStatus = if (videoUrl1.isEmpty() && videoUrl2.isEmpty()) Parse_Failed else Parse_Succeed

        // Each URL stands in for the other when one is empty. For example, if only stream_url was
        // found, both fields end up holding it.
        if (videoUrl1.isEmpty() && videoUrl2.isNotEmpty()) {
            videoUrl1 = videoUrl2
        }
        if (videoUrl2.isEmpty() && videoUrl1.isNotEmpty()) {
            videoUrl2 = videoUrl1
        }

        // pageContent carries the primary video URL here, not page HTML.
        videoResult.pageContent = videoUrl1
        videoResult.videoUrl2 = videoUrl2
        return videoResult
    }

    /**
     * GETs a URL with automatic redirects and returns the body in pageContent with Fetch_Succeed
     * only for 2xx responses. Any other status leaves both fields at VideoResult's defaults.
     * Timeouts map to Fetch_Timeout, and other IOExceptions and IllegalStateException map to
     * Fetch_Failed. A malformed URL makes url() throw IllegalArgumentException, which is not
     * caught.
     */
    @JvmStatic
    fun fetchPage(url: String, header: HashMap<String, String>? = null): VideoResult {
        val videoResult = VideoResult()
        val client = OkHttpClient().newBuilder()
            .apply {
                followRedirects(true)
                followSslRedirects(true)
            }.build()

        // A non-empty caller map is used as it is and changed in place, gaining a desktop
        // User-Agent if it lacks one. A null or empty map is replaced by a new map that holds only
        // that User-Agent.
        val requestHeader = if (header != null && header.isNotEmpty()) {
            header.apply {
                if (this["User-Agent"] == null) {
                    this["User-Agent"] =
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.157 Safari/537.36"
                }
            }
        } else {
            HashMap<String, String>().apply {
                this["User-Agent"] =
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.157 Safari/537.36"
            }
        }

        val request = Request.Builder().apply {
            url(url)
            headers(requestHeader.toHeaders())
        }.build()
        try {
            client.newCall(request).execute().use {
                if (it.code in 200..299) {
                    videoResult.pageContent = it.body!!.string()
                    videoResult.fetchStatus = Fetch_Succeed
                }
            }
        } catch (e: IllegalStateException) {
            videoResult.fetchStatus = Fetch_Failed
        } catch (e: IOException) {
            if (e is SocketTimeoutException) {
                videoResult.fetchStatus = Fetch_Timeout
            } else {
                videoResult.fetchStatus = Fetch_Failed
            }
        }
        return videoResult

    }

    /**
     * Accepts any string containing "weibo", "t.cn" or "miaopai", so weibo CDN hosts pass too,
     * even though parseVideoUrl may not find a video there.
     */
    @JvmStatic
    fun isSupportedUrl(url: String): Boolean {
        return url.nonNull()
                && (url.contains("weibo") || url.contains("t.cn") || url.contains("miaopai"))
    }
}
