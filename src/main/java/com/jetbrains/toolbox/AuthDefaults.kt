package com.jetbrains.toolbox

/**
 * What the account sign-in ([SessionManager], [OAuthPkceClient]) asks for.
 */
object AuthDefaults {
    /** The OpenID Connect scopes: the user's identity and profile, and a refresh token to stay signed in. */
    val scopes: List<String> = listOf("openid", "profile", "email", "offline_access")
}
