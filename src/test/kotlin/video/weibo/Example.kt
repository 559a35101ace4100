/*
 * Prints each link's status and results, "not supported", or the thrown exception, so one failing
 * link doesn't end the run; point() comes first so every fetch goes through StandInWeb.
 */
package video.weibo

import stubs.StandInWeb
import java.io.File

// Starts the stand-in web on the site folder given first, then parses each link after it
fun main(args: Array<String>) {
    StandInWeb(File(args[0])).point()
    for (link in args.drop(1)) {
        val line = if (!WeiboVideoParser.isSupportedUrl(link)) {
            "not supported"
        } else try {
            WeiboVideoParser.parseVideoUrl(link).run { "$fetchStatus  $pageContent  $videoUrl2" }
        } catch (e: Exception) {
            e.toString()
        }
        println("$link  $line")
    }
}
