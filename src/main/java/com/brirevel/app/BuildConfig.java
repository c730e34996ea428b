package com.brirevel.app;

/**
 * Android 기본 툴체인이 생성하는 앱 빌드 상수.
 *
 * <p>패키지 ID, 빌드 유형, 버전 같은 빌드 메타데이터를 코드에서 확인할 수 있게 한다.</p>
 */
public final class BuildConfig {

    /** Android 패키지 또는 애플리케이션 ID를 선언한다. */
    public static final String APPLICATION_ID = "com.brirevel.app";

    /** Gradle buildType을 선언한다. */
    public static final String BUILD_TYPE = "debug";

    /** Android 빌드의 디버그 여부를 선언한다. */
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /** 앱 버전 코드를 선언한다. */
    public static final int VERSION_CODE = 14;

    /** 앱 릴리스 버전을 선언한다. */
    public static final String VERSION_NAME = "1.0.4";

    /** 네이버 Open API Client ID를 선언한다. */
    public static final String NAVER_CLIENT_ID = "YOUR_NAVER_CLIENT_ID";

    /** 네이버 Open API Client Secret을 선언한다. */
    public static final String NAVER_CLIENT_SECRET = "YOUR_NAVER_CLIENT_SECRET";

    /** 카카오 네이티브 앱 키를 선언한다. */
    public static final String KAKAO_NATIVE_APP_KEY = "YOUR_KAKAO_NATIVE_APP_KEY";

    /** 네이버 로그인 사용 여부를 선언한다. */
    public static final boolean NAVER_AUTH_ENABLED = true;

    /** 카카오 로그인 사용 여부를 선언한다. */
    public static final boolean KAKAO_AUTH_ENABLED = true;

    /** 심사자 로그인 ID를 선언한다. 앱에는 넣지 않으며, 심사자는 직접 입력한다. */
    public static final String BRIREVEL_REVIEWER_LOGIN_ID = "";

    /** 심사자 로그인 비밀번호를 선언한다. 앱에는 넣지 않으며, 심사자는 직접 입력한다. */
    public static final String BRIREVEL_REVIEWER_LOGIN_PASSWORD = "";
}
