/*
 * The callback through which AppIdTool passes the App Set id and its scope.
 */
package com.galdemex.android

interface IFetchAppIDResponse {
    fun onGotAppId(scope: Int, aid: String)
}
