/*
 * End-to-end tests of WeiboVideoParser against StandInWeb: each test writes pages as host, path
 * and query under one shared site folder, then parses a link and checks its status and both links.
 * Web's init runs on its first use and points the JVM's proxies and trust store at StandInWeb, so
 * Web must be touched before the parser makes a request. Pages stay for the whole run, so each
 * test uses ids of its own.
 */
package video.weibo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.StandInWeb
import video.weibo.FetchStatus.Fetch_Failed
import video.weibo.FetchStatus.Fetch_Timeout
import video.weibo.FetchStatus.Parse_Failed
import video.weibo.FetchStatus.Parse_Succeed
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration

// One stand-in web for the whole test run: the JVM's default SSL context is fixed at its first use
object Web {
    /**
     * Created once per run and never removed; its files answer every request StandInWeb gets.
     */
    private val site: File = Files.createTempDirectory("site").toFile()

    init {
        StandInWeb(site).point()
    }

    /**
     * Folders follow the link, so "t.cn/Tv6" becomes site/t.cn/Tv6 and a query stays in the file
     * name; writing the same path again overwrites it.
     */
    fun page(hostAndPath: String, body: String) =
        File(site, hostAndPath).apply { parentFile.mkdirs() }.writeText(body)

    /**
     * The \$ keeps Kotlin from treating $render_data as a template; the script sets it to the
     * first array element, {"status": ...}, which the parser reads.
     */
    fun renderData(status: String) =
        "<html><body><script>var \$render_data = [{\"status\": $status}][0] || {};</script></body></html>"

    fun video(hd: String, sd: String) =
        """{"page_info": {"type": "video", "media_info": {"stream_url_hd": "$hd", "stream_url": "$sd"}}}"""

    /**
     * joinToString's default ", " separates entries, so details("a", "b") lists [{"hd_url": "a"},
     * {"hd_url": "b"}].
     */
    fun details(vararg hdUrls: String) =
        """{"data": {"segment": {"resources": [${hdUrls.joinToString { "{\"hd_url\": \"$it\"}" }}]}}}"""
}

class WeiboVideoParserTest {
    /**
     * Comparing one list puts status and both links in a failure message; second defaults to first
     * for sources that give one link.
     */
    private fun assertParsed(link: String, first: String, second: String = first) {
        val result = WeiboVideoParser.parseVideoUrl(link)
        assertEquals(listOf(Parse_Succeed, first, second), listOf(result.fetchStatus, result.pageContent, result.videoUrl2))
    }

    @Test
    fun `a detail page gives its video's links, a retweeted one first, none without media`() {
        Web.page("m.weibo.cn/detail/4800000000000001", Web.renderData(Web.video("https://v/a-hd.mp4", "https://v/a.mp4")))
        assertParsed("https://m.weibo.cn/detail/4800000000000001", "https://v/a-hd.mp4", "https://v/a.mp4")

        // The brace dropped here is added back after $retweeted below, so the status holds the
        // retweeted post's full page_info beside a video page_info of its own with no media_info,
        // and the retweeted links must win.
        val retweeted = Web.video("https://v/rt-hd.mp4", "https://v/rt.mp4").removeSuffix("}")
        Web.page("m.weibo.cn/1234567/4800000000000002", Web.renderData("""{"retweeted_status": $retweeted}, "page_info": {"type": "video"}}"""))
        assertParsed("https://m.weibo.cn/1234567/4800000000000002", "https://v/rt-hd.mp4", "https://v/rt.mp4")

        Web.page("m.weibo.cn/detail/4800000000000010", Web.renderData("{\"text\": \"no media\"}"))
        assertEquals(Parse_Failed, WeiboVideoParser.parseVideoUrl("https://m.weibo.cn/detail/4800000000000010").fetchStatus)
    }

    @Test
    fun `a page_info of another type reads the video details JSON`() {
        // This page_info is not a video, so the parser must follow the object_id in its page_url
        // to the details JSON written next; with two resources both links are the last hd_url.
        Web.page("m.weibo.cn/detail/4800000000000003", Web.renderData("""{"page_info": {"type": "article", "page_url": "https://m.weibo.cn/s/video/index?object_id=1034:4800000000000003"}}"""))
        Web.page("m.weibo.cn/s/video/details?object_id=1034:4800000000000003", Web.details("https://v/b-1.mp4", "https://v/b-2.mp4"))
        assertParsed("https://m.weibo.cn/detail/4800000000000003", "https://v/b-2.mp4")
    }

    @Test
    fun `a weibointl share link reads the status page`() {
        // The share page holds an empty status; the links come from the m.weibo.cn status page
        // named by weibo_id.
        Web.page("weibointl.api.weibo.cn/share/1.html?weibo_id=4800000000000004", Web.renderData("{}"))
        Web.page("m.weibo.cn/status/4800000000000004", Web.renderData(Web.video("https://v/c-hd.mp4", "https://v/c.mp4")))
        assertParsed("https://weibointl.api.weibo.cn/share/1.html?weibo_id=4800000000000004", "https://v/c-hd.mp4", "https://v/c.mp4")
    }

    @Test
    fun `a page without render_data gives its video tag, or follows the link in its text`() {
        Web.page("m.weibo.cn/detail/4800000000000005", """<div class="weibo-media"><video id="video" src="https://v/d.mp4"></video></div>""")
        assertParsed("https://m.weibo.cn/detail/4800000000000005", "https://v/d.mp4")

        // Only the second weibo-text holds a link; it leads through t.cn to a tv page whose
        // video-sources hold the links.
        Web.page("m.weibo.cn/detail/4800000000000006", """<div class="weibo-text">old</div><div class="weibo-text">see <b>http://t.cn/Tv6</b> now</div>""")
        // A first line starting "Location: " makes StandInWeb answer 302 to that url.
        Web.page("t.cn/Tv6", "Location: https://weibo.com/tv/v/Tv6?fid=1034:4800000000000006")
        val sources = "fluency=http%3A%2F%2Fv%2Fl.mp4%3Fa%3D1%26b%3D2&720=http%3A%2F%2Fv%2Fh.mp4&qType=720"
        Web.page("weibo.com/tv/v/Tv6?fid=1034:4800000000000006", """<div class="weibo_player_fa"><div video-sources="$sources"></div></div>""")
        assertParsed("https://m.weibo.cn/detail/4800000000000006", "http://v/l.mp4?a=1&b=2")

        Web.page("m.weibo.cn/detail/4800000000000007", """<div class="weibo-text">no link here</div>""")
        assertEquals(Parse_Failed, WeiboVideoParser.parseVideoUrl("https://m.weibo.cn/detail/4800000000000007").fetchStatus)
    }

    @Test
    fun `a t_cn link is followed over two hops, and stops where a hop fails`() {
        // Two 302s in a row must both be followed before the detail page is read.
        Web.page("t.cn/Two1", "Location: http://t.cn/Two2")
        Web.page("t.cn/Two2", "Location: https://m.weibo.cn/detail/4800000000000008")
        Web.page("m.weibo.cn/detail/4800000000000008", Web.renderData(Web.video("https://v/e-hd.mp4", "https://v/e.mp4")))
        val redirect = WeiboVideoParser.followRedirects("http://t.cn/Two1")
        assertEquals("https://m.weibo.cn/detail/4800000000000008", redirect.redirectUrl)
        assertTrue(redirect.pageHtml.contains("e-hd.mp4"))
        assertParsed("http://t.cn/Two1", "https://v/e-hd.mp4", "https://v/e.mp4")

        // use closes the socket at once, leaving a loopback port that no longer listens.
        val gone = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { "http://127.0.0.1:${it.localPort}/" }
        Web.page("t.cn/Gone", "Location: $gone")
        // The hop to the closed port fails, so redirectUrl stays at that last Location; the
        // preemptive timeout keeps a hang from stalling the run.
        assertEquals(gone, assertTimeoutPreemptively<RedirectResult>(Duration.ofSeconds(30)) { WeiboVideoParser.followRedirects("http://t.cn/Gone") }.redirectUrl)
    }

    @Test
    fun `a passport link goes on with its url`() {
        Web.page("m.weibo.cn/detail/4800000000000009", Web.renderData(Web.video("https://v/f-hd.mp4", "https://v/f.mp4")))
        // Only the detail page exists, so the passport link must be read through its url
        // parameter.
        assertParsed("https://passport.weibo.com/visitor/visitor?entry=mweibo&url=https://m.weibo.cn/detail/4800000000000009", "https://v/f-hd.mp4", "https://v/f.mp4")
    }

    @Test
    fun `a weico page gives its video tag's src, a failed fetch its status`() {
        // The tag has attributes after src and an &amp; that must reach the result as &.
        Web.page("fx.weico.cc/share/10.html", """<p>x</p><video id="video" src="https://v/g.mp4?a=1&amp;b=2" class="video" controls></video>""")
        assertParsed("https://fx.weico.cc/share/10.html", "https://v/g.mp4?a=1&b=2")
        assertEquals(Fetch_Failed, WeiboVideoParser.parseVideoUrl("https://fx.weico.cc/share/missing.html").fetchStatus)
    }

    @Test
    fun `story and video index links read the video details JSON`() {
        // The story's object_id goes to the details JSON, with the id after the colon repeated as
        // segment_id.
        Web.page("m.weibo.cn/s/video/details?object_id=2300043:4800000000000011&segment_id=4800000000000011", Web.details("https://v/h.mp4"))
        assertParsed("https://weibo.com/story/show?object_id=2300043:4800000000000011", "https://v/h.mp4")

        Web.page("m.weibo.cn/s/video/details?object_id=1034:4800000000000012", Web.details("https://v/i.mp4"))
        assertParsed("https://m.weibo.cn/s/video/index?object_id=1034:4800000000000012", "https://v/i.mp4")
    }

    @Test
    fun `a video show link takes hd, else 720p, else fails`() {
        // hd_url wins over url; with no hd_url, 720p_url does, and an empty stream fails.
        Web.page("m.weibo.cn/video/object?fid=13", """{"data": {"object": {"stream": {"url": "https://v/j.mp4", "hd_url": "https://v/j-hd.mp4"}}}}""")
        assertParsed("https://m.weibo.cn/video/show?fid=13", "https://v/j-hd.mp4")
        Web.page("m.weibo.cn/video/object?fid=14", """{"data": {"object": {"stream": {"url": "https://v/j.mp4", "720p_url": "https://v/j-720.mp4"}}}}""")
        assertParsed("https://m.weibo.cn/video/show?fid=14", "https://v/j-720.mp4")
        Web.page("m.weibo.cn/video/object?fid=15", """{"data": {"object": {"stream": {}}}}""")
        assertEquals(Parse_Failed, WeiboVideoParser.parseVideoUrl("https://m.weibo.cn/video/show?fid=15").fetchStatus)
    }

    @Test
    fun `a miaopai link reads meta_data under data or at the top`() {
        // String.format fills %s below, putting meta_data under data for k16 and at the top for
        // k17.
        for ((id, json) in listOf("k16" to """{"data": {"meta_data": [%s]}}""", "k17" to """{"meta_data": [%s]}""")) {
            // The show link redirects to a media page, whose id the info request then carries as
            // smid.
            Web.page("www.miaopai.com/show/$id", "Location: https://n.miaopai.com/media/$id.htm")
            Web.page("n.miaopai.com/media/$id.htm", "<html></html>")
            val meta = json.format("""{"play_urls": {"l": "https:\/\/v\/$id.mp4"}}""")
            // The file name holds the exact query the parser must send, and the JSON arrives
            // wrapped in a callback call.
            Web.page("n.miaopai.com/api/aj_media/info.json?smid=$id&appid=YOUR_APP_ID&_cb=_jsonpmnmn4geujdc", "window._jsonpmnmn4geujdc && window._jsonpmnmn4geujdc($meta);")
            assertParsed("http://www.miaopai.com/show/$id", "https://v/$id.mp4")
        }
    }

    @Test
    fun `a tv link reached directly reads p_weibo_com, a failed fetch fails`() {
        // The tv link's fid goes straight into the p.weibo.com info request; Tv19 has no such
        // file, so it gets a 404.
        Web.page("p.weibo.com/aj_media/info?appid=YOUR_APP_ID&fid=1034:4800000000000018", """window.cb({"data": {"meta_data": [{"play_urls": {"l": "https:\/\/v\/l.mp4"}}]}});""")
        assertParsed("https://weibo.com/tv/v/Tv18?fid=1034:4800000000000018", "https://v/l.mp4")
        assertEquals(Fetch_Failed, WeiboVideoParser.parseVideoUrl("https://weibo.com/tv/v/Tv19?fid=1034:4800000000000019").fetchStatus)
    }

    @Test
    fun `fetchPage reports a missing page as failed and no answer as a timeout`() {
        assertEquals(Fetch_Failed, WeiboVideoParser.fetchPage("https://m.weibo.cn/missing").fetchStatus)
        // This socket stays open but never accepts, so the connection sits in the backlog with no
        // answer, giving Fetch_Timeout.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use {
            assertEquals(Fetch_Timeout, WeiboVideoParser.fetchPage("http://127.0.0.1:${it.localPort}/").fetchStatus)
        }
    }

    @Test
    fun `isSupportedUrl takes weibo, t_cn and miaopai links only`() {
        assertTrue(WeiboVideoParser.isSupportedUrl("https://m.weibo.cn/detail/1"))
        assertTrue(WeiboVideoParser.isSupportedUrl("http://t.cn/A6"))
        assertTrue(WeiboVideoParser.isSupportedUrl("http://www.miaopai.com/show/1"))
        assertFalse(WeiboVideoParser.isSupportedUrl("https://example.com/video"))
        assertFalse(WeiboVideoParser.isSupportedUrl(""))
    }
}
