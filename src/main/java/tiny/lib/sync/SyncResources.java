/*
 * Keeps the fixed integer string-resource identifiers the sync code refers to, grouped in the
 * nested StringIds class so callers can use them without a generated resource class.
 */
package tiny.lib.sync;

/**
 * Holds no state; it only namespaces StringIds.
 */
public final class SyncResources {

	/**
	 * Each constant is used as given; GDriveSync.toErrorResId returns these values unchanged to
	 * callers, who resolve them to text.
	 */
	public static final class StringIds {
		/**
		 * Identifiers for the auth and common sign-in and services strings, kept with the sync
		 * constants.
		 */
		public static final int auth_google_play_services_client_facebook_display_name = 2131099943;
		public static final int auth_google_play_services_client_google_display_name = 2131099944;
		public static final int common_google_play_services_api_unavailable_text = 2131099694;
		public static final int common_google_play_services_enable_button = 2131099695;
		public static final int common_google_play_services_enable_text = 2131099696;
		public static final int common_google_play_services_enable_title = 2131099697;
		public static final int common_google_play_services_install_button = 2131099698;
		public static final int common_google_play_services_install_text_phone = 2131099699;
		public static final int common_google_play_services_install_text_tablet = 2131099700;
		public static final int common_google_play_services_install_title = 2131099701;
		public static final int common_google_play_services_invalid_account_text = 2131099702;
		public static final int common_google_play_services_invalid_account_title = 2131099703;
		public static final int common_google_play_services_network_error_text = 2131099704;
		public static final int common_google_play_services_network_error_title = 2131099705;
		public static final int common_google_play_services_notification_ticker = 2131099706;
		public static final int common_google_play_services_sign_in_failed_text = 2131099709;
		public static final int common_google_play_services_sign_in_failed_title = 2131099710;
		public static final int common_google_play_services_unknown_issue = 2131099711;
		public static final int common_google_play_services_unsupported_text = 2131099712;
		public static final int common_google_play_services_unsupported_title = 2131099713;
		public static final int common_google_play_services_update_button = 2131099714;
		public static final int common_google_play_services_update_text = 2131099715;
		public static final int common_google_play_services_update_title = 2131099716;
		public static final int common_google_play_services_updating_text = 2131099717;
		public static final int common_google_play_services_updating_title = 2131099718;
		public static final int common_open_on_phone = 2131099720;
		public static final int common_signin_button_text = 2131099721;
		public static final int common_signin_button_text_long = 2131099722;
		public static final int tiny_sync_dropbox_scheme_id = 2131099970;

		/**
		 * Fallback identifier that toErrorResId returns for any error code it does not recognise,
		 * such as 0 or a positive value.
		 */
		public static final int errDeployUnknown = 2131099922;
		/**
		 * Error identifiers for another sync back end; toErrorResId never returns any of them.
		 */
		public static final int errDropboxBadRequest = 2131099923;
		public static final int errDropboxForbidden = 2131099924;
		public static final int errDropboxInsufficientStorage = 2131099925;
		public static final int errDropboxIoException = 2131099926;
		public static final int errDropboxNoAuth = 2131099927;
		public static final int errDropboxNotADirectory = 2131099928;
		public static final int errDropboxNotAcceptable = 2131099929;
		public static final int errDropboxNotFound = 2131099930;
		public static final int errDropboxNotModified = 2131099931;
		public static final int errDropboxParseException = 2131099932;
		public static final int errDropboxServerException = 2131099933;
		public static final int errDropboxUnauthorized = 2131099934;
		public static final int errDropboxUnknownException = 2131099935;
		/**
		 * Targets of toErrorResId for the Drive error codes: -1 gives NoAccount, -2 NoAuth, -3
		 * GetFilesListFail, -4 UploadFail, -5 FileMetaFail, -6 FileDownloadFail and -7 UpdateFail.
		 */
		public static final int errGDriveFileDownloadFail = 2131099936;
		public static final int errGDriveFileMetaFail = 2131099937;
		public static final int errGDriveGetFilesListFail = 2131099938;
		public static final int errGDriveNoAccount = 2131099939;
		public static final int errGDriveNoAuth = 2131099940;
		public static final int errGDriveUpdateFail = 2131099941;
		public static final int errGDriveUploadFail = 2131099942;

	}
}
