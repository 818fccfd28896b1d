package com.ixvetor.myteam2k26v2;

import utrsh.V;

public final class R {
	/**
	 * Prevent instantiation.
	 */
	private R() {
	}

	/**
	 * The <code>R.array</code> class.
	 */
	public static final class array {
		public static int com_google_firebase_crashlytics_build_ids_arch;
		public static int com_google_firebase_crashlytics_build_ids_build_id;
		public static int com_google_firebase_crashlytics_build_ids_lib;

		static {
			V.a(array.class, 146);
		}

		private array() {
		}
	}

	/**
	 * The <code>R.drawable</code> class.
	 */
	public static final class drawable {
		public static int ic_launcher_any;
		public static int ic_launcher_any_round;
		public static int ic_launcher_background;
		public static int ic_launcher_foreground;
		public static int ic_launcher_foreground_round;

		static {
			V.a(drawable.class, 141);
		}

		private drawable() {
		}
	}

	/**
	 * The <code>R.id</code> class.
	 */
	public static final class id {
		public static int approveCellular;
		public static int buttonRow;
		public static int button_back;
		public static int button_cancel;
		public static int cancelButton;
		public static int downloaderDashboard;
		public static int hidden_input;
		public static int main_layout;
		public static int pauseButton;
		public static int progressAsFraction;
		public static int progressAsPercentage;
		public static int progressAverageSpeed;
		public static int progressBar;
		public static int progressTimeRemaining;
		public static int relativeLayout;
		public static int resumeOverCellular;
		public static int statusText;
		public static int textPausedParagraph1;
		public static int textPausedParagraph2;
		public static int webview;
		public static int wifiSettingsButton;

		static {
			V.a(id.class, 37);
		}

		private id() {
		}
	}

	/**
	 * The <code>R.layout</code> class.
	 */
	public static final class layout {
		public static int billing_layout;
		public static int default_layout;
		public static int download;
		public static int input;
		public static int signin_layout;
		public static int web_layout;

		static {
			V.a(layout.class, 44);
		}

		private layout() {
		}
	}

	/**
	 * The <code>R.mipmap</code> class.
	 */
	public static final class mipmap {
		public static int ic_launcher;
		public static int ic_launcher_round;

		static {
			V.a(mipmap.class, 130);
		}

		private mipmap() {
		}
	}

	/**
	 * A <code>string</code> class.
	 */
	public static final class string {
		public static int app_id;
		public static int app_name;
		public static int bt_not_enabled_leaving;
		public static int button_back;
		public static int button_cancel;
		public static int com_google_firebase_crashlytics_mapping_file_id;
		public static int com_google_firebase_crashlytics_version_control_info;
		public static int default_notification_channel_id;
		public static int default_notification_channel_name;
		public static int default_web_client_id;
		public static int gcm_defaultSenderId;
		public static int google_api_key;
		public static int google_app_id;
		public static int google_crash_reporting_api_key;
		public static int google_storage_bucket;
		public static int package_name;
		public static int project_id;
		public static int text_button_cancel;
		public static int text_button_cancel_verify;
		public static int text_button_pause;
		public static int text_button_resume;
		public static int text_button_resume_cellular;
		public static int text_button_wifi_settings;
		public static int text_dialog_cancel;
		public static int text_dialog_confirm;
		public static int text_dialog_ok;
		public static int text_nomatch_data;
		public static int text_paused_cellular;
		public static int text_paused_cellular_2;
		public static int text_prompt_retry_download;
		public static int text_prompt_start_download;
		public static int text_title_download;
		public static int text_validation_complete;
		public static int text_validation_failed;
		public static int text_verifying_download;

		static {
			V.a(string.class, 2);
		}

		private string() {
		}
	}

	/**
	 * A <code>style</code> class
	 */
	public static final class style {
		public static int Theme_GameFullScreen;
		public static int ThemedDialog;

		static {
			V.a(style.class, 147);
		}

		private style() {
		}
	}

	/**
	 * The <code>R.xml</code> class.
	 */
	public static final class xml {
		public static int mobileprotect;

		static {
			V.a(xml.class, 85);
		}

		private xml() {
		}
	}

}
