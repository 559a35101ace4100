/*
 * String helpers that pull links out of fetched pages; each gives an empty string when nothing is
 * found.
 */
package video.weibo

import org.jsoup.Jsoup
import java.util.regex.Pattern

fun String?.nonNull(): Boolean = this != null

object TextUtil {
    @JvmStatic
    fun findMatch(text: String, regex: String): String {
        val matcher = Pattern.compile(regex).matcher(text)
        return if (matcher.find()) matcher.group() else ""
    }

    // The tag is cut out of a page without its closing ">"
    @JvmStatic
    fun extractVideoTag(tag: String): String {
        // Appending ">" closes the tag so jsoup builds a video element; attr gives src with
        // entities decoded, so &amp; reads &.
        return Jsoup.parseBodyFragment("$tag>").selectFirst("video")?.attr("src").orEmpty()
    }

    // The first link in a post's text
    @JvmStatic
    fun cleanText(html: String): String {
        return findMatch(Jsoup.parseBodyFragment(html).text(), "https?://[\\w\\-.~:/?#@!$&'*+,;=%]+")
    }

    // "quality=link" pairs joined by "&", where a link may hold a query of its own
    @JvmStatic
    fun extractSourceUrl(sources: String): String {
        return findMatch(sources, "https?://.+?(?=&\\w+=(https?://|&|$)|$)")
    }
}
