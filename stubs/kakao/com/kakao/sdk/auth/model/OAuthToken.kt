// Stand-in for the Kakao SDK (com.kakao.sdk:v2-auth): the token a Kakao login hands back.
package com.kakao.sdk.auth.model

class OAuthToken(val accessToken: String)
