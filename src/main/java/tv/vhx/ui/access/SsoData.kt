package tv.vhx.ui.access

/** What the single-sign-on page hands back: the authorization code and the PKCE verifier it belongs to. */
class SsoData(val authCode: String?, val codeVerifier: String?)
