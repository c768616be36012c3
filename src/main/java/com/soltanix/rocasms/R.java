package com.soltanix.rocasms;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int black = 2131034145;
        public static int roca_action = 2131034844;
        public static int roca_action_pressed = 2131034845;
        public static int roca_background = 2131034846;
        public static int roca_border = 2131034847;
        public static int roca_divider = 2131034848;
        public static int roca_error = 2131034849;
        public static int roca_info = 2131034850;
        public static int roca_launcher_background = 2131034851;
        public static int roca_success = 2131034852;
        public static int roca_surface = 2131034853;
        public static int roca_surface_raised = 2131034854;
        public static int roca_surface_subtle = 2131034855;
        public static int roca_text_disabled = 2131034856;
        public static int roca_text_muted = 2131034857;
        public static int roca_text_primary = 2131034858;
        public static int roca_text_secondary = 2131034859;
        public static int roca_unknown = 2131034860;
        public static int roca_warning = 2131034861;
        public static int white = 2131034874;
    }

    public static final class dimen {

        private dimen() {
        }

        public static int roca_divider_size = 2131100435;
        public static int roca_radius_large = 2131100436;
        public static int roca_radius_medium = 2131100437;
        public static int roca_radius_small = 2131100438;
        public static int roca_row_vertical = 2131100439;
        public static int roca_screen_horizontal = 2131100440;
        public static int roca_section_gap = 2131100441;
        public static int roca_space_12 = 2131100442;
        public static int roca_space_16 = 2131100443;
        public static int roca_space_24 = 2131100444;
        public static int roca_space_32 = 2131100445;
        public static int roca_space_4 = 2131100446;
        public static int roca_space_8 = 2131100447;
        public static int roca_text_meta = 2131100448;
        public static int roca_text_primary = 2131100449;
        public static int roca_text_screen_title = 2131100450;
        public static int roca_text_secondary = 2131100451;
        public static int roca_text_section = 2131100452;
        public static int roca_text_value = 2131100453;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int bg_network_celtiis = 2131165306;
        public static int bg_network_moov = 2131165307;
        public static int bg_network_mtn = 2131165308;
        public static int bg_roca_bottom_nav = 2131165309;
        public static int bg_roca_card = 2131165310;
        public static int bg_roca_filter = 2131165311;
        public static int bg_roca_filter_selected = 2131165312;
        public static int bg_roca_icon_green = 2131165313;
        public static int bg_roca_nav_v2 = 2131165314;
        public static int bg_roca_online = 2131165315;
        public static int bg_roca_relay = 2131165316;
        public static int bg_roca_relay_v2 = 2131165317;
        public static int bg_roca_stat = 2131165318;
        public static int bg_roca_status_error = 2131165319;
        public static int bg_roca_status_pending = 2131165320;
        public static int bg_roca_status_sent = 2131165321;
        public static int bg_roca_tab_indicator = 2131165322;
        public static int bg_roca_test_button = 2131165323;
        public static int bg_roca_transaction = 2131165324;
        public static int ic_launcher_background = 2131165348;
        public static int ic_launcher_foreground = 2131165349;
        public static int ic_roca_antenna = 2131165357;
        public static int ic_roca_check = 2131165358;
        public static int ic_roca_chevron = 2131165359;
        public static int ic_roca_clock = 2131165360;
        public static int ic_roca_copy = 2131165361;
        public static int ic_roca_error = 2131165362;
        public static int ic_roca_home = 2131165363;
        public static int ic_roca_logs = 2131165364;
        public static int ic_roca_message = 2131165365;
        public static int ic_roca_phone = 2131165366;
        public static int ic_roca_plus = 2131165367;
        public static int ic_roca_refresh = 2131165368;
        public static int ic_roca_settings = 2131165369;
        public static int ic_roca_sms = 2131165370;
        public static int ic_roca_user = 2131165371;
        public static int logo_celtiis = 2131165373;
        public static int logo_moov_money = 2131165374;
        public static int logo_mtn_momo = 2131165375;
        public static int roca_sms_launcher = 2131165449;
    }

    public static final class id {

        private id() {
        }

        public static int emptyTransactions = 2131230895;
        public static int filterAll = 2131230908;
        public static int filterCeltiis = 2131230909;
        public static int filterMoov = 2131230910;
        public static int filterMtn = 2131230911;
        public static int filterPending = 2131230912;
        public static int financialCeltiisAmount = 2131230913;
        public static int financialCeltiisCount = 2131230914;
        public static int financialErrorAmount = 2131230915;
        public static int financialMoovAmount = 2131230916;
        public static int financialMoovCount = 2131230917;
        public static int financialMtnAmount = 2131230918;
        public static int financialMtnCount = 2131230919;
        public static int financialPendingAmount = 2131230920;
        public static int financialSuccessAmount = 2131230921;
        public static int financialTotalAmount = 2131230922;
        public static int gatewayButton = 2131230935;
        public static int gatewayStatusText = 2131230936;
        public static int homeButton = 2131230950;
        public static int logsButton = 2131230979;
        public static int main = 2131230981;
        public static int refreshButton = 2131231099;
        public static int relayStatusText = 2131231100;
        public static int smsBackButton = 2131231142;
        public static int smsButton = 2131231143;
        public static int smsEmptyText = 2131231144;
        public static int smsFilterAll = 2131231145;
        public static int smsFilterCeltiis = 2131231146;
        public static int smsFilterMoov = 2131231147;
        public static int smsFilterMtn = 2131231148;
        public static int smsFilterPending = 2131231149;
        public static int smsFilterSuccess = 2131231150;
        public static int smsPageRoot = 2131231151;
        public static int smsPageSubtitle = 2131231152;
        public static int smsResultCount = 2131231153;
        public static int smsSearchInput = 2131231154;
        public static int smsTransactionsContainer = 2131231155;
        public static int statErrors = 2131231177;
        public static int statPending = 2131231178;
        public static int statSent = 2131231179;
        public static int statTotal = 2131231180;
        public static int statusOnline = 2131231183;
        public static int testButton = 2131231203;
        public static int transactionsContainer = 2131231228;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 2131427356;
        public static int activity_sms = 2131427357;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131689500;
    }

    public static final class style {

        private style() {
        }

        public static int Base_Theme_ROCASMS = 2131755128;
        public static int Theme_ROCASMS = 2131755634;
    }

    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
