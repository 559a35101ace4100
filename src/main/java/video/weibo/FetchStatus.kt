/*
 * Outcome of one lookup: a fetch that worked, failed or timed out, or a parse's result.
 */
package video.weibo

enum class FetchStatus {
    Fetch_Succeed,
    Fetch_Failed,
    Fetch_Timeout,
    Parse_Succeed,
    Parse_Failed
}
