package pl.dalrolor.naszezakupy;

public final class R {

    public static final class color {
        public static int launcher_background =0x7f040011;
        private color() {}
    }

    public static final class drawable {
        public static int ic_shop_alcohol =0x7f06001b;
        public static int ic_shop_appliances =0x7f06001c;
        public static int ic_shop_baby =0x7f06001d;
        public static int ic_shop_banana =0x7f06001e;
        public static int ic_shop_book =0x7f06001f;
        public static int ic_shop_bread =0x7f060020;
        public static int ic_shop_butter =0x7f060021;
        public static int ic_shop_cake =0x7f060022;
        public static int ic_shop_car =0x7f060023;
        public static int ic_shop_carrot =0x7f060024;
        public static int ic_shop_cereal =0x7f060025;
        public static int ic_shop_cheese =0x7f060026;
        public static int ic_shop_chocolate =0x7f060027;
        public static int ic_shop_cleaning =0x7f060028;
        public static int ic_shop_clothes =0x7f060029;
        public static int ic_shop_coffee =0x7f06002a;
        public static int ic_shop_drink =0x7f06002b;
        public static int ic_shop_egg =0x7f06002c;
        public static int ic_shop_electronics =0x7f06002d;
        public static int ic_shop_fish =0x7f06002e;
        public static int ic_shop_flour =0x7f06002f;
        public static int ic_shop_frozen =0x7f060030;
        public static int ic_shop_fruit =0x7f060031;
        public static int ic_shop_garden =0x7f060032;
        public static int ic_shop_grapes =0x7f060033;
        public static int ic_shop_hygiene =0x7f060034;
        public static int ic_shop_icecream =0x7f060035;
        public static int ic_shop_jar =0x7f060036;
        public static int ic_shop_key =0x7f060037;
        public static int ic_shop_meat =0x7f060038;
        public static int ic_shop_milk =0x7f060039;
        public static int ic_shop_oil =0x7f06003a;
        public static int ic_shop_orange =0x7f06003b;
        public static int ic_shop_other =0x7f06003c;
        public static int ic_shop_paper =0x7f06003d;
        public static int ic_shop_pasta =0x7f06003e;
        public static int ic_shop_pet =0x7f06003f;
        public static int ic_shop_pharmacy =0x7f060040;
        public static int ic_shop_phone =0x7f060041;
        public static int ic_shop_pill =0x7f060042;
        public static int ic_shop_pizza =0x7f060043;
        public static int ic_shop_potato =0x7f060044;
        public static int ic_shop_shoes =0x7f060045;
        public static int ic_shop_spices =0x7f060046;
        public static int ic_shop_tea =0x7f060047;
        public static int ic_shop_tools =0x7f060048;
        public static int ic_home_foreground=0x7f060015;
        public static int ic_home_monochrome=0x7f060016;
        public static int ic_notification=0x7f060017;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher =0x7f0a0000;
        private mipmap() {}
    }

    public static final class string {
        public static int default_web_client_id = 0x7f0c0015;
        public static int gcm_defaultSenderId = 0x7f0c0019;
        public static int google_api_key = 0x7f0c001a;
        public static int google_app_id = 0x7f0c001b;
        public static int google_crash_reporting_api_key = 0x7f0c001c;
        public static int google_storage_bucket = 0x7f0c001d;
        public static int project_id = 0x7f0c001e;
        private string() {}
    }

    public static final class style {
        public static int AppTheme =0x7f0d0000;
        private style() {}
    }

    private R() {}
}
