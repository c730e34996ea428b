package com.brirevel.app;

/**
 * Android 리소스 컴파일러가 생성하는 리소스 ID 색인.
 *
 * <p>XML에 선언된 레이아웃, 문자열, 이미지 같은 자원 이름을 32비트 identifier로 변환해
 * 코드와 XML에서 같은 대상을 참조하게 한다.</p>
 */
public final class R {

    /** 리소스 ID를 손으로 인스턴스화하지 않도록 제한한다. */
    private R() {}

    /** 이미지 리소스 ID를 이름별로 담는 중첩 클래스다. */
    public static final class drawable {

        /** 인스턴스 생성을 막는다. */
        private drawable() {}

        public static int bg_ad_badge = 0x7f080055;

        public static int bg_ad_cta_button = 0x7f080056;

        public static int bg_native_ad_card = 0x7f080057;

        public static int bg_pantry_cosmetic = 0x7f080058;

        public static int bg_pantry_food = 0x7f080059;

        public static int bg_pantry_living = 0x7f08005a;

        public static int bg_pantry_medicine = 0x7f08005b;

        public static int bg_widget_add_btn = 0x7f08005c;

        public static int bg_widget_badge_expired = 0x7f08005d;

        public static int bg_widget_badge_safe = 0x7f08005e;

        public static int bg_widget_badge_today = 0x7f08005f;

        public static int bg_widget_badge_urgent = 0x7f080060;

        public static int bg_widget_badge_watch = 0x7f080061;

        public static int bg_widget_card = 0x7f080062;

        public static int bg_widget_emoji_chip = 0x7f080063;

        public static int bg_widget_icon_btn = 0x7f080064;

        public static int bg_widget_pill_alert = 0x7f080065;

        public static int bg_widget_pill_safe = 0x7f080066;

        public static int bg_widget_row_expired = 0x7f080067;

        public static int bg_widget_row_safe = 0x7f080068;

        public static int bg_widget_row_urgent = 0x7f080069;

        public static int bg_widget_row_watch = 0x7f08006a;

        public static int google_g = 0x7f08008d;

        public static int ic_cat_desert = 0x7f08008f;
        public static int ic_cat_drink = 0x7f080090;
        public static int ic_cat_etc = 0x7f080091;
        public static int ic_cat_meat = 0x7f080092;
        public static int ic_cat_processed = 0x7f080093;
        public static int ic_cat_spice = 0x7f080094;
        public static int ic_cat_vegi = 0x7f080095;
        public static int ic_category_food = 0x7f080096;

        public static int ic_stat_notification = 0x7f080097;

        public static int splash_brand_icon = 0x7f0800ab;
    }

    /** 뷰 ID를 이름별로 담는 중첩 클래스다. */
    public static final class id {

        /** 인스턴스 생성을 막는다. */
        private id() {}

        public static int ad_app_icon = 0x7f090042;

        public static int ad_body = 0x7f090043;

        public static int ad_call_to_action = 0x7f090044;

        public static int ad_headline = 0x7f090045;

        public static int native_ad_view = 0x7f0900ee;

        public static int widget_btn_add = 0x7f09018c;

        public static int widget_btn_refresh = 0x7f09018d;

        public static int widget_dday_0 = 0x7f09018e;

        public static int widget_dday_1 = 0x7f09018f;

        public static int widget_dday_2 = 0x7f090190;

        public static int widget_dday_3 = 0x7f090191;

        public static int widget_dday_4 = 0x7f090192;

        public static int widget_emoji_0 = 0x7f090193;

        public static int widget_emoji_1 = 0x7f090194;

        public static int widget_emoji_2 = 0x7f090195;

        public static int widget_emoji_3 = 0x7f090196;

        public static int widget_emoji_4 = 0x7f090197;

        public static int widget_empty_container = 0x7f090198;

        public static int widget_empty_subtitle = 0x7f090199;

        public static int widget_empty_title = 0x7f09019a;

        public static int widget_footer_more = 0x7f09019b;

        public static int widget_footer_row = 0x7f09019c;

        public static int widget_header = 0x7f09019d;

        public static int widget_list_container = 0x7f09019e;

        public static int widget_meta_0 = 0x7f09019f;

        public static int widget_meta_1 = 0x7f0901a0;

        public static int widget_meta_2 = 0x7f0901a1;

        public static int widget_meta_3 = 0x7f0901a2;

        public static int widget_meta_4 = 0x7f0901a3;

        public static int widget_name_0 = 0x7f0901a4;

        public static int widget_name_1 = 0x7f0901a5;

        public static int widget_name_2 = 0x7f0901a6;

        public static int widget_name_3 = 0x7f0901a7;

        public static int widget_name_4 = 0x7f0901a8;

        public static int widget_refresh_box = 0x7f0901a9;

        public static int widget_refresh_progress = 0x7f0901aa;

        public static int widget_root = 0x7f0901ab;

        public static int widget_row_0 = 0x7f0901ac;

        public static int widget_row_1 = 0x7f0901ad;

        public static int widget_row_2 = 0x7f0901ae;

        public static int widget_row_3 = 0x7f0901af;

        public static int widget_row_4 = 0x7f0901b0;

        public static int widget_status_pill = 0x7f0901b1;

        public static int widget_updated_at = 0x7f0901b2;
    }

    /** 레이아웃 리소스 ID를 이름별로 담는 중첩 클래스다. */
    public static final class layout {

        /** 인스턴스 생성을 막는다. */
        private layout() {}

        public static int item_native_ad = 0x7f0c0025;

        public static int widget_expiry_list = 0x7f0c0034;

        public static int widget_expiry_preview = 0x7f0c0035;
    }

    /** 런처 아이콘 리소스 ID를 이름별로 담는 중첩 클래스다. */
    public static final class mipmap {

        /** 인스턴스 생성을 막는다. */
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_round = 0x7f0d0001;
    }

    /** 문자열 리소스 ID를 이름별로 담는 중첩 클래스다. */
    public static final class string {

        /** 인스턴스 생성을 막는다. */
        private string() {}

        public static int account_change_name = 0x7f0e0000;
        public static int account_connect_kakao = 0x7f0e0001;
        public static int account_connect_naver = 0x7f0e0002;
        public static int account_google_login = 0x7f0e0003;
        public static int account_logout = 0x7f0e0004;
        public static int account_reauth_check = 0x7f0e0005;
        public static int account_signed_in = 0x7f0e0006;
        public static int account_wipe_completed = 0x7f0e0007;
        public static int default_server_endpoint = 0x7f0e0042;

        public static int widget_expiry_description = 0x7f0e00c6;

        public static int widget_expiry_label = 0x7f0e00c7;
    }

    /** 테마 및 스타일 리소스 ID를 이름별로 담는 중첩 클래스다. */
    public static final class style {

        /** 인스턴스 생성을 막는다. */
        private style() {}

        public static int Theme_BrireVel = 0x7f0f0116;

        public static int Theme_BrireVel_Starting = 0x7f0f0117;
    }

    /** XML 리소스 ID를 이름별로 담는 중첩 클래스다. */
    public static final class xml {

        /** 인스턴스 생성을 막는다. */
        private xml() {}

        public static int data_extraction_rules = 0x7f110000;

        public static int expiry_widget_info = 0x7f110001;

        public static int network_security_config = 0x7f110004;

        public static int photo_paths = 0x7f110005;
    }

}
