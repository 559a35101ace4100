/*
 * Where a chain of redirects stopped, and the last page's body.
 */
package video.weibo

class RedirectResult {
    // The last Location followed
    var redirectUrl = ""

    // The final answer's body
    var pageHtml = ""
}
