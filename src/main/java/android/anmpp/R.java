package android.anmpp;

public final class R {

	public static final class anim {
		public static final int pop_menu = 2130968576;
		public static final int show_back_button = 2130968577;
	}

	public static final class attr {
	}

	public static final class color {
		public static final int shell_exec_background = 2131099651;
		public static final int shell_exec_text = 2131099652;
		public static final int pop_background = 2131099650;
		public static final int list_name = 2131099648;
		public static final int list_type = 2131099649;
	}

	public static final class drawable {
		public static final int pop_button_focused = 2130837514;
		public static final int pop_button_style = 2130837507;
		public static final int background = 2130837504;
		public static final int Toast_background = 2130837512;
		public static final int Toast_textColor = 2130837513;
		public static final int button_focused = 2130837510;
		public static final int button_normal = 2130837509;
		public static final int button_pressed = 2130837511;
		public static final int button_selector = 2130837505;
		public static final int ic_launcher = 2130837506;
		public static final int toast_style = 2130837508;
	}

	public static final class id {
		public static final int scriptName = 2131296256;
		public static final int scriptValue = 2131296257;
		public static final int useBoot = 2131296258;
		public static final int useRoot = 2131296259;
		public static final int save = 2131296260;
		public static final int cancel = 2131296261;
		public static final int gfzxgg = 2131296262;
		public static final int gfrjsj = 2131296263;
		public static final int status = 2131296264;
		public static final int start = 2131296265;
		public static final int reboot = 2131296266;
		public static final int stop = 2131296267;
		public static final int auto = 2131296268;
		public static final int scriptManager = 2131296269;
		public static final int gffwzx = 2131296270;
		public static final int scriptEdit = 2131296271;
		public static final int scriptDel = 2131296272;
		public static final int scriptExec = 2131296273;
		public static final int scriptExport = 2131296274;
		public static final int script_name = 2131296275;
		public static final int script_type = 2131296276;
		public static final int scriptListView = 2131296277;
		public static final int shell_result = 2131296278;
		public static final int progress = 2131296279;
		public static final int web = 2131296280;
		public static final int about = 2131296281;
		public static final int localhost = 2131296282;
		public static final int exit = 2131296283;
		public static final int exportAll = 2131296284;
		public static final int add = 2131296285;
		public static final int download = 2131296286;
	}

	public static final class layout {
		public static final int edit_script = 2130903040;
		public static final int gffwzx = 2130903041;
		public static final int main = 2130903042;
		public static final int pop_menu = 2130903043;
		public static final int script = 2130903044;
		public static final int script_list = 2130903045;
		public static final int select_download_url = 2130903046;
		public static final int shell_execute = 2130903047;
	}

	public static final class menu {
		public static final int main = 2131230720;
		public static final int script = 2131230721;
		public static final int shell_execute = 2131230722;
	}

	public static final class raw {
		public static final int anmpp = 2131034112;
		public static final int busybox = 2131034113;
	}

	public static final class string {
		public static final int apk_version = 2131165185;
		public static final int anmpp_version = 2131165184;
		public static final int app_name = 2131165186;
		public static final int start = 2131165187;
		public static final int stop = 2131165188;
		public static final int reboot = 2131165189;
		public static final int status = 2131165190;
		public static final int about = 2131165191;
		public static final int autostart = 2131165192;
		public static final int scriptManager = 2131165193;
		public static final int gffwzx = 2131165194;
		public static final int gfzxgg = 2131165195;
		public static final int gfrjsj = 2131165196;
		public static final int as_open = 2131165197;
		public static final int as_close = 2131165198;
		public static final int title_activity_script = 2131165199;
		public static final int not_script_file = 2131165200;
		public static final int hint_script_name = 2131165201;
		public static final int hint_script_value = 2131165202;
		public static final int run_with_boot = 2131165203;
		public static final int run_with_root = 2131165204;
		public static final int save = 2131165205;
		public static final int cancel = 2131165206;
		public static final int pop_menu_edit = 2131165207;
		public static final int pop_menu_del = 2131165208;
		public static final int pop_menu_exec = 2131165209;
		public static final int pop_menu_export = 2131165210;
		public static final int user_script = 2131165211;
		public static final int core_script = 2131165212;
		public static final int title_activity_shell_execute = 2131165213;
		public static final int executing = 2131165214;
		public static final int backUp = 2131165215;
		public static final int service_start = 2131165216;
		public static final int no_root_message = 2131165217;
		public static final int url_anmpp_net = 2131165218;
		public static final int url_aite_me = 2131165219;
		public static final int url_local = 2131165220;
	}
}
