package com.galvinix.calls;

public final class R {
    private R() {}

    public static final class color {
        public static int amber_bg = 2131034139;
        public static int amber_txt = 2131034140;
        public static int blue_bg = 2131034147;
        public static int blue_txt = 2131034148;
        public static int card = 2131034159;
        public static int green = 2131034210;
        public static int green_bg = 2131034211;
        public static int green_txt = 2131034212;
        public static int ic_launcher_background = 2131034215;
        public static int indigo_bg = 2131034216;
        public static int indigo_txt = 2131034217;
        public static int line = 2131034218;
        public static int red_bg = 2131034883;
        public static int red_txt = 2131034884;
        public static int screen_bg = 2131034887;
        public static int teal = 2131034898;
        public static int teal_dark = 2131034899;
        public static int teal_soft = 2131034900;
        public static int txt = 2131034903;
        public static int txt_dim = 2131034904;
        public static int white = 2131034905;

        private color() {}
    }

    public static final class drawable {
        public static int bg_badge_known = 2131165305;
        public static int bg_badge_new = 2131165306;
        public static int bg_banner_update = 2131165307;
        public static int bg_button_primary = 2131165308;
        public static int bg_card = 2131165309;
        public static int bg_card_active = 2131165310;
        public static int bg_chip_missed = 2131165311;
        public static int bg_chip_review = 2131165312;
        public static int bg_chip_synced = 2131165313;
        public static int bg_chip_working = 2131165314;
        public static int bg_dir_in = 2131165315;
        public static int bg_dir_missed = 2131165316;
        public static int bg_dir_out = 2131165317;
        public static int bg_dot = 2131165318;
        public static int bg_note = 2131165319;
        public static int ic_launcher = 2131165343;

        private drawable() {}
    }

    public static final class id {
        public static int advancedBox = 2131230791;
        public static int agentLabel = 2131230792;
        public static int btnAction = 2131230820;
        public static int btnAutoRecord = 2131230821;
        public static int btnBack = 2131230822;
        public static int btnBattery = 2131230823;
        public static int btnFolder = 2131230824;
        public static int btnFsi = 2131230825;
        public static int btnIgnore = 2131230826;
        public static int btnLogout = 2131230827;
        public static int btnOverlay = 2131230828;
        public static int btnPermissions = 2131230829;
        public static int btnPush = 2131230830;
        public static int btnRetry = 2131230831;
        public static int btnSettings = 2131230832;
        public static int btnTest = 2131230833;
        public static int btnUpdate = 2131230834;
        public static int callName = 2131230838;
        public static int callPreview = 2131230839;
        public static int callSub = 2131230840;
        public static int diagText = 2131230889;
        public static int dirIcon = 2131230892;
        public static int emptyView = 2131230917;
        public static int errorNote = 2131230922;
        public static int healthDot = 2131230953;
        public static int healthText = 2131230954;
        public static int inputServer = 2131230971;
        public static int k0 = 2131230979;
        public static int k1 = 2131230980;
        public static int k2 = 2131230981;
        public static int k3 = 2131230982;
        public static int k4 = 2131230983;
        public static int k5 = 2131230984;
        public static int k6 = 2131230985;
        public static int k7 = 2131230986;
        public static int k8 = 2131230987;
        public static int k9 = 2131230988;
        public static int kDel = 2131230989;
        public static int leadCardRoot = 2131230992;
        public static int leadCardRootContainer = 2131230993;
        public static int loggedInAs = 2131231002;
        public static int loginError = 2131231003;
        public static int loginPhone = 2131231004;
        public static int loginPin = 2131231005;
        public static int loginStatus = 2131231006;
        public static int pointersEdit = 2131231117;
        public static int popBadge = 2131231119;
        public static int popBiz = 2131231120;
        public static int popMeta = 2131231121;
        public static int popName = 2131231122;
        public static int popNote = 2131231123;
        public static int recycler = 2131231132;
        public static int rvSub = 2131231141;
        public static int rvTitle = 2131231142;
        public static int sectionTitle = 2131231163;
        public static int setupBanner = 2131231167;
        public static int statReview = 2131231199;
        public static int statSynced = 2131231200;
        public static int statTotal = 2131231201;
        public static int statusChip = 2131231204;
        public static int switchAutoPush = 2131231210;
        public static int toggleAdvanced = 2131231246;
        public static int toggleTranscript = 2131231247;
        public static int transcriptFull = 2131231251;
        public static int updateBanner = 2131231267;
        public static int versionText = 2131231269;

        private id() {}
    }

    public static final class layout {
        public static int activity_lead_card = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_review = 2131427359;
        public static int activity_settings = 2131427360;
        public static int item_call = 2131427379;
        public static int item_section = 2131427380;
        public static int popup_lead = 2131427438;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int account_section = 2131689499;
        public static int advanced_hide = 2131689500;
        public static int advanced_show = 2131689501;
        public static int agent_name_hint = 2131689502;
        public static int agent_token_hint = 2131689503;
        public static int already_pushed = 2131689504;
        public static int app_name = 2131689506;
        public static int auto_push_failed_text = 2131689508;
        public static int auto_push_sub = 2131689509;
        public static int auto_push_title = 2131689510;
        public static int auto_pushed_text = 2131689511;
        public static int auto_pushed_title = 2131689512;
        public static int auto_record = 2131689513;
        public static int battery_needed = 2131689514;
        public static int battery_ok = 2131689515;
        public static int btn_push_card = 2131689522;
        public static int btn_retry_card = 2131689523;
        public static int callback = 2131689531;
        public static int calls_today = 2131689532;
        public static int check_update = 2131689536;
        public static int chip_done = 2131689537;
        public static int chip_failed = 2131689538;
        public static int chip_missed = 2131689539;
        public static int chip_no_answer = 2131689540;
        public static int chip_no_audio = 2131689541;
        public static int chip_not_lead = 2131689542;
        public static int chip_todo = 2131689543;
        public static int chip_working = 2131689544;
        public static int conn_fail = 2131689546;
        public static int conn_ok = 2131689547;
        public static int diagnostics = 2131689548;
        public static int empty_list = 2131689549;
        public static int finish_setup = 2131689555;
        public static int folder_needed = 2131689556;
        public static int folder_ok = 2131689557;
        public static int folder_saved = 2131689558;
        public static int follow_up = 2131689559;
        public static int fsi_needed = 2131689560;
        public static int fsi_ok = 2131689561;
        public static int health_checking = 2131689562;
        public static int health_mac_off = 2131689563;
        public static int health_offline = 2131689564;
        public static int health_ok = 2131689565;
        public static int hide_transcript = 2131689567;
        public static int ignore_call = 2131689569;
        public static int in_3_days = 2131689570;
        public static int incoming = 2131689571;
        public static int interested = 2131689572;
        public static int interrupted_error = 2131689573;
        public static int key_pointers = 2131689575;
        public static int known_lead = 2131689576;
        public static int logged_in_as = 2131689577;
        public static int login_bad_phone = 2131689578;
        public static int login_bad_pin = 2131689579;
        public static int login_button = 2131689580;
        public static int login_footer = 2131689581;
        public static int login_phone_hint = 2131689582;
        public static int login_phone_label = 2131689583;
        public static int login_pin_hint = 2131689584;
        public static int login_pin_label = 2131689585;
        public static int login_server_toggle = 2131689586;
        public static int login_subtitle = 2131689587;
        public static int login_working = 2131689588;
        public static int logout = 2131689589;
        public static int looking_up = 2131689590;
        public static int meeting_booked = 2131689629;
        public static int new_lead = 2131689692;
        public static int next_week = 2131689693;
        public static int no_answer = 2131689694;
        public static int no_recording_note = 2131689695;
        public static int no_recording_text = 2131689696;
        public static int no_recording_title = 2131689697;
        public static int no_transcript = 2131689698;
        public static int not_connected_note = 2131689699;
        public static int not_in_crm = 2131689700;
        public static int not_lead_note = 2131689701;
        public static int not_logged_in = 2131689702;
        public static int not_now = 2131689703;
        public static int other_agent_note = 2131689704;
        public static int outcome = 2131689705;
        public static int outcome_required = 2131689706;
        public static int outgoing = 2131689707;
        public static int perm_overlay_needed = 2131689713;
        public static int perm_overlay_ok = 2131689714;
        public static int perm_phone_needed = 2131689715;
        public static int perm_phone_ok = 2131689716;
        public static int pick_date = 2131689717;
        public static int pipeline_failed_title = 2131689718;
        public static int pointers_empty = 2131689719;
        public static int push_failed = 2131689720;
        public static int push_to_crm = 2131689721;
        public static int pushed_ok = 2131689722;
        public static int pushing = 2131689723;
        public static int quote_sent = 2131689724;
        public static int retry_processing = 2131689725;
        public static int retrying = 2131689726;
        public static int review_ready_text = 2131689727;
        public static int review_ready_title = 2131689728;
        public static int section_done = 2131689733;
        public static int section_done_open = 2131689734;
        public static int section_todo = 2131689735;
        public static int section_working = 2131689736;
        public static int server_address = 2131689737;
        public static int server_section = 2131689738;
        public static int server_url_hint = 2131689739;
        public static int service_channel_desc = 2131689740;
        public static int service_channel_name = 2131689741;
        public static int service_notif_text = 2131689742;
        public static int service_notif_title = 2131689743;
        public static int settings = 2131689744;
        public static int setup_section = 2131689745;
        public static int setup_title = 2131689746;
        public static int show_transcript = 2131689747;
        public static int spam_confirm = 2131689750;
        public static int spam_confirm_yes = 2131689751;
        public static int spam_delete = 2131689752;
        public static int spam_deleted = 2131689753;
        public static int synced = 2131689755;
        public static int tap_to_retry = 2131689756;
        public static int test_connection = 2131689757;
        public static int thinking = 2131689758;
        public static int to_review = 2131689759;
        public static int tomorrow = 2131689760;
        public static int transcribe_again = 2131689761;
        public static int up_to_date = 2131689762;
        public static int update_downloading = 2131689763;
        public static int update_ready = 2131689764;
        public static int version_label = 2131689765;

        private string() {}
    }

    public static final class style {
        public static int BigButton = 2131755295;
        public static int CardLabel = 2131755296;
        public static int CheckRow = 2131755300;
        public static int PadKey = 2131755321;
        public static int Stat = 2131755415;
        public static int StatLabel = 2131755416;
        public static int StatNum = 2131755417;
        public static int StatTile = 2131755418;
        public static int StatValue = 2131755419;
        public static int Theme_GalviNixCalls = 2131755568;
        public static int Theme_GalviNixCalls_LeadCard = 2131755569;

        private style() {}
    }

    public static final class xml {
        public static int update_paths = 2131886080;

        private xml() {}
    }
}
