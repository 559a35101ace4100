/*
 * One lookup's outcome, Fetch_Failed until a parse sets it, plus up to two links.
 */
package video.weibo

class VideoResult {
    var fetchStatus = FetchStatus.Fetch_Failed

    // A fetched page's body, or the first video link found
    var pageContent = ""
    var videoUrl2 = ""
}
