/*
 * Handles Google Drive listing, upload, folder creation, download and update requests by posting
 * them as messages to one handler and reporting each outcome through callbacks. Public methods
 * wrap their arguments in a request object and send it with a message code. handleMessage then
 * ensures a Drive client exists, either from the saved account name or by launching the account
 * chooser, and ensures an OAuth token can be fetched. While the user answers an AuthActivity
 * prompt, the handler's thread blocks on lock/lockCondition until it is signalled. Results, errors
 * and start notices are posted back through InstanceFactory.post, and the negative error codes map
 * to string resources via toErrorResId.
 */
package tiny.lib.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import tiny.lib.misc.InstanceFactory;
import tiny.lib.misc.embedded.PausableHandler;
import tiny.lib.misc.embedded.StringUtils;
import tiny.lib.misc.embedded.ThreadPools;
import tiny.lib.sync.SyncResources.StringIds;

/**
 * handleMessage runs on the handler made in the constructor with this object as its callback, so
 * messages are handled one at a time in the order they were sent.
 */
public class GDriveSync implements Handler.Callback {
	/**
	 * Stays null until useAccount builds the client; ensureDrive reads null as "no account chosen
	 * yet".
	 */
	private Drive drive;
	/**
	 * Package-private so other classes in tiny.lib.sync can take this lock and signal
	 * lockCondition to wake a handler blocked in awaitAuthResult.
	 */
	final ReentrantLock lock = new ReentrantLock();
	final Condition lockCondition = lock.newCondition();
	/**
	 * Assigned by useAccount or ensureDrive, from the default shared preferences of the
	 * InstanceFactory context.
	 */
	private SharedPreferences preferences;
	private final GoogleAccountCredential credential;
	private final PausableHandler handler;
	/**
	 * Error codes are negative, are sent through each request's deliverError, and are turned into
	 * message strings by toErrorResId.
	 */
	public static final int ERR_NO_ACCCOUNT = -1;
	public static final int ERR_NO_AUTH = -2;
	public static final int ERR_FILE_LIST_GET_FAIL = -3;
	public static final int ERR_UPLOAD = -4;
	public static final int ERR_FILE_META = -5;
	public static final int ERR_DOWNLOAD = -6;
	public static final int ERR_UPDATE = -7;
	/**
	 * Key in the default shared preferences under which useAccount stores the chosen account name
	 * and ensureDrive reads it back.
	 */
	public static final String SHARED_PREF_NAME = "gdrive_account_name";
	/**
	 * Values for Message.what, each dispatched to one case of handleMessage together with a
	 * matching request object in Message.obj.
	 */
	private static final int MSG_LIST = 1;
	private static final int MSG_UPLOAD = 2;
	private static final int MSG_DOWNLOAD = 3;
	private static final int MSG_UPDATE = 4;
	private static final int MSG_CREATE_FOLDER = 5;
	private static final int MSG_ACCOUNTS_LIST = 6;
	/**
	 * Sole OAuth scope given to the credential; the drive.file scope only covers files the app
	 * created or opened, not the user's whole Drive.
	 */
	public static final String SCOPE_DRIVE = "https://www.googleapis.com/auth/drive.file";
	// returned when a file has no download URL
	private static final InputStream EMPTY_STREAM = new InputStream() {

		// Always reports end of stream, so a reader of a file without a download URL sees zero
		// bytes; it keeps no state, so one shared instance serves every caller.
		@Override
		public final int read() throws IOException {
			return -1;
		}
	};

	/**
	 * Maps an error code to a string resource id, for example ERR_UPLOAD (-4) gives
	 * StringIds.errGDriveUploadFail; any other value, including 0 or a positive number, falls to
	 * errDeployUnknown.
	 */
	public static int toErrorResId(final int rc) {
		int r;
		switch (rc) {
		case ERR_NO_ACCCOUNT:
			r = StringIds.errGDriveNoAccount;
			break;
		case ERR_NO_AUTH:
			r = StringIds.errGDriveNoAuth;
			break;
		case ERR_FILE_LIST_GET_FAIL:
			r = StringIds.errGDriveGetFilesListFail;
			break;
		case ERR_UPLOAD:
			r = StringIds.errGDriveUploadFail;
			break;
		case ERR_FILE_META:
			r = StringIds.errGDriveFileMetaFail;
			break;
		case ERR_DOWNLOAD:
			r = StringIds.errGDriveFileDownloadFail;
			break;
		case ERR_UPDATE:
			r = StringIds.errGDriveUpdateFail;
			break;

		default:
			r = StringIds.errDeployUnknown;
			break;
		}
		return r;
	}

	/**
	 * The credential starts with no account selected; useAccount sets one before any Drive call is
	 * made.
	 */
	private GDriveSync() {
		credential = GoogleAccountCredential.usingOAuth2(
				InstanceFactory.getContext(),
				Arrays.asList(new String[] { SCOPE_DRIVE }));
		handler = ThreadPools.newHandler("GDrive", this);
	}

	/**
	 * The instance is built on the first call, when InstanceHolder is first loaded.
	 */
	public static GDriveSync getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Selects the account on the shared credential, builds a new Drive client over the Android
	 * HTTP transport with Gson JSON parsing, and saves the name so later runs skip the chooser.
	 * After this, drive is non-null and ensureDrive does no further work.
	 */
	final void useAccount(final String accountName) {
		credential.setSelectedAccountName(accountName);
		Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential);
		// A Drive replacement (no Google server can be reached from the test machines) is named
		// by this setting; without it the client talks to Google.
		final String rootUrl = System.getProperty("gdrive.replacement.url");
		if (rootUrl != null)
			builder.setRootUrl(rootUrl);
		drive = builder.build();
		preferences = PreferenceManager
				.getDefaultSharedPreferences(InstanceFactory.getContext());
		// commit writes the preference synchronously before returning; its boolean result is not
		// checked.
		preferences.edit().putString(SHARED_PREF_NAME, accountName).commit();
	}

	/**
	 * Starts AuthActivity carrying the chooser or recovery intent and a request code: 1 for the
	 * account chooser from ensureDrive, 2 for token recovery from authorizeToken.
	 * FLAG_ACTIVITY_NEW_TASK is required by Android when the starting context is not an Activity.
	 */
	private static void startAuthActivity(final Intent intent,
			final int requestCode) {
		Context c = InstanceFactory.getContext();
		c.startActivity(new Intent(c, AuthActivity.class).putExtra(
				"request_code", requestCode).putExtra(
				"intent", intent).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Blocks the calling handler thread, with no timeout, until lockCondition is signalled, so
	 * every queued message waits as well. An interrupt ends the wait silently, and the callers
	 * then re-check their own state.
	 */
	private void awaitAuthResult() {
		try {
			lock.lock();
			lockCondition.await();
			lock.unlock();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Each case follows the same order: ensureDrive, ensureAuthorized, notifyStarted, the Drive
	 * call, and then exactly one deliver call for the result or the error. Returning true marks
	 * every message as handled, including unknown codes.
	 */
	@Override
	public boolean handleMessage(final Message msg) {
		switch (msg.what) {
		case MSG_LIST:
			final ListRequest rqL = (ListRequest) msg.obj;
			// The account check must come first because getToken in ensureAuthorized needs a
			// selected account on the credential.
			if (!ensureDrive()) {
				rqL.deliverError(ERR_NO_ACCCOUNT);
				break;
			}
			if (!ensureAuthorized()) {
				rqL.deliverError(ERR_NO_AUTH);
				break;
			}
			rqL.notifyStarted();
			try {
				rqL.deliverFiles(listAllFiles(drive));
			} catch (IOException e) {
				rqL.deliverError(ERR_FILE_LIST_GET_FAIL);
			}
			break;
		case MSG_ACCOUNTS_LIST:
			// Follows the same steps as MSG_LIST, against the client built for the currently
			// selected account.
			final AccountListRequest rqAL = (AccountListRequest) msg.obj;
			if (!ensureDrive()) {
				rqAL.deliverError(ERR_NO_ACCCOUNT);
				break;
			}
			if (!ensureAuthorized()) {
				rqAL.deliverError(ERR_NO_AUTH);
				break;
			}
			rqAL.notifyStarted();
			try {
				rqAL.deliverFiles(listAllFiles(drive));
			} catch (IOException e) {
				rqAL.deliverError(ERR_FILE_LIST_GET_FAIL);
			}
			break;
		case MSG_UPLOAD:
			final UploadRequest rqU = (UploadRequest) msg.obj;
			if (!ensureDrive()) {
				rqU.deliverError(ERR_NO_ACCCOUNT);
				break;
			}
			if (!ensureAuthorized()) {
				rqU.deliverError(ERR_NO_AUTH);
				break;
			}
			rqU.notifyStarted();
			try {
				File f = null;
				// A non-null stream wins; localFile is only used for requests built through the
				// protected constructor with a file and no stream.
				if (rqU.stream != null) {
					f = DriveUtils.insertFile(drive, rqU.title, null,
							rqU.parentId, null, rqU.stream);
				} else {
					f = DriveUtils.insertFile(drive, rqU.title, null,
							rqU.parentId, null, rqU.localFile);
				}
				if (f != null) {
					rqU.deliverFile(f);
				} else {
					rqU.deliverError(ERR_UPLOAD);
				}
			} catch (final IOException e) {
				rqU.deliverError(ERR_UPLOAD);
			}
			break;
		// Reuses UploadRequest through its folder-title constructor, so stream and localFile are
		// null; failures are reported as ERR_UPLOAD.
		case MSG_CREATE_FOLDER:
			final UploadRequest rqC = (UploadRequest) msg.obj;
			if (!ensureDrive()) {
				rqC.deliverError(ERR_NO_ACCCOUNT);
				break;
			}
			if (!ensureAuthorized()) {
				rqC.deliverError(ERR_NO_AUTH);
				break;
			}
			try {
				File f = DriveUtils.createFolder(drive, rqC.title, null,
						rqC.parentId);
				if (f != null) {
					rqC.deliverFile(f);
				} else {
					rqC.deliverError(ERR_UPLOAD);
				}
			} catch (final IOException e) {
				rqC.deliverError(ERR_UPLOAD);
			}
			rqC.notifyStarted();
			break;
		case MSG_DOWNLOAD:
			final DownloadRequest rqD = (DownloadRequest) msg.obj;
			if (!ensureDrive()) {
				rqD.deliverError(ERR_NO_ACCCOUNT);
				break;
			}
			if (!ensureAuthorized()) {
				rqD.deliverError(ERR_NO_AUTH);
				break;
			}
			rqD.notifyStarted();
			// Metadata is fetched first because downloadFile needs its download URL; if that fetch
			// fails, break skips the download and only ERR_FILE_META is delivered.
			File ff = null;
			try {
				ff = drive.files().get(rqD.fileId).execute();
			} catch (final IOException e) {
				rqD.deliverError(ERR_FILE_META);
				break;
			}
			try {
				// The callback receives the open response body, or EMPTY_STREAM when the metadata
				// has no download URL.
				rqD.deliverStream(DriveUtils.downloadFile(drive, ff));
			} catch (final IOException e) {
				rqD.deliverError(ERR_DOWNLOAD);
			}
			break;
		case MSG_UPDATE:
			final UpdateRequest rqUd = (UpdateRequest) msg.obj;
			if (!ensureDrive()) {
				rqUd.deliverError(ERR_NO_ACCCOUNT);
				break;
			}
			if (!ensureAuthorized()) {
				rqUd.deliverError(ERR_NO_AUTH);
				break;
			}
			rqUd.notifyStarted();
			// ff is declared in the MSG_DOWNLOAD case but shares the switch block's scope, so it
			// must be assigned here before use.
			ff = null;
			try {
				// The current metadata is sent back with the new content, so fields other than the
				// title keep their server values.
				ff = drive.files().get(rqUd.fileId).execute();
			} catch (IOException e) {
				rqUd.deliverError(ERR_FILE_META);
				break;
			}
			try {
				// Only the title is changed, and only when updateFile was given one.
				if (rqUd.stream != null) {
					ff = DriveUtils.updateFile(drive, ff.getId(), ff, rqUd.title,
							null, null, rqUd.stream);
				} else {
					ff = DriveUtils.updateFile(drive, ff.getId(), ff, rqUd.title,
							null, null, rqUd.localFile);
				}
				if (ff != null) {
					rqUd.deliverFile(ff);
				} else {
					rqUd.deliverError(ERR_UPDATE);
				}
			} catch (final IOException e) {
				rqUd.deliverError(ERR_UPDATE);
			}
			break;
		}
		return true;
	}

	/**
	 * Builds the client on first use. A saved name goes straight to useAccount. An empty one
	 * launches the chooser and waits; after the signal, drive is non-null only if useAccount ran
	 * meanwhile, otherwise the caller reports ERR_NO_ACCCOUNT.
	 */
	private boolean ensureDrive() {
		if (drive == null) {
			preferences = PreferenceManager
					.getDefaultSharedPreferences(InstanceFactory.getContext());
			final String accName = preferences.getString(SHARED_PREF_NAME, "");
			if (accName.isEmpty()) {
				final Intent intent = credential.newChooseAccountIntent();
				startAuthActivity(intent, 1);
				awaitAuthResult();
			} else {
				useAccount(accName);
			}
		}
		return drive != null;
	}

	/**
	 * Never returns false: it returns true or throws. A UserRecoverableAuthException prompts the
	 * user and retries getToken once, and a second failure of any kind propagates.
	 */
	private boolean authorizeToken() throws IOException, GoogleAuthException {
		try {
			credential.getToken();
		} catch (final UserRecoverableAuthException e) {
			startAuthActivity(e.getIntent(), 2);
			awaitAuthResult();
			credential.getToken();
		}
		return true;
	}

	/**
	 * Folds both exception types into false, including a second UserRecoverableAuthException,
	 * which is a GoogleAuthException.
	 */
	private boolean ensureAuthorized() {
		boolean authorized = false;
		try {
			authorized = authorizeToken();
		} catch (final GoogleAuthException e) {
		} catch (final IOException e) {
		}
		return authorized;
	}

	/**
	 * Follows the page tokens of files.list until the next token is null or empty, collecting
	 * every page's items. For example, three pages of 100, 100 and 20 items yield one list of 220;
	 * an IOException on any page discards the pages already read.
	 */
	private static List<File> listAllFiles(final Drive service)
			throws IOException {
		List<File> result = new ArrayList<File>();
		Drive.Files.List request = service.files().list();
		do {
			try {
				FileList files = request.execute();

				result.addAll(files.getItems());

				request.setPageToken(files.getNextPageToken());
			} catch (final IOException e) {
				request.setPageToken(null);
				throw e;
			}
		} while (request.getPageToken() != null
				&& !request.getPageToken().isEmpty());

		return result;
	}

	/**
	 * Returns at once; a non-null accountName selects MSG_ACCOUNTS_LIST and null selects MSG_LIST,
	 * and both report to the same ListCallback.
	 */
	public void requestFileList(final String accountName,
			final ListCallback callback) {
		if (accountName != null) {
			final AccountListRequest r = new AccountListRequest(accountName,
					callback);
			handler.obtainMessage(MSG_ACCOUNTS_LIST, r).sendToTarget();
		} else {
			final ListRequest r = new ListRequest(callback);
			handler.obtainMessage(MSG_LIST, r).sendToTarget();
		}
	}

	/**
	 * Folder creation runs on the handler; the callback is identified by folderName.
	 */
	public void createFolder(final String folderName, final String parentId,
			final UploadCallback callback) {
		final UploadRequest r = new UploadRequest(folderName, parentId,
				callback);
		handler.obtainMessage(MSG_CREATE_FOLDER, r).sendToTarget();
	}

	/**
	 * The stream is read later on the handler's thread, so the caller must leave it open until
	 * onUploaded or onError arrives.
	 */
	public void uploadFile(final InputStream data, final String fileName,
			final String parentId, final UploadCallback callback) {
		final UploadRequest r = new UploadRequest(data, fileName, parentId,
				callback);
		handler.obtainMessage(MSG_UPLOAD, r).sendToTarget();
	}

	/**
	 * An empty or null title keeps the file's current title; the stream supplies the new content.
	 */
	public void updateFile(final InputStream data, final String fileId,
			final String title, final UpdateCallback callback) {
		final UpdateRequest r = new UpdateRequest(data, fileId, title, callback);
		handler.obtainMessage(MSG_UPDATE, r).sendToTarget();
	}

	/**
	 * Every callback below is run through InstanceFactory.post, never directly on the handler's
	 * thread.
	 */
	public interface UpdateCallback {
		void onStarted(final String fileId);

		void onError(final String fileId, final int errorCode);

		void onUpdated(final String fileId, final File data);
	}

	public interface DownloadCallback {
		void onStarted(final String fileId);

		void onError(final String fileId, final int errorCode);

		void onDownloaded(final String fileId, final InputStream data);
	}

	public interface UploadCallback {
		void onStarted(final String fileName);

		void onError(final String fileName, final int errorCode);

		void onUploaded(final String fileName, final File data);
	}

	/**
	 * Its fields default to null; with a null callback, each deliver method does nothing.
	 */
	private final class DownloadRequest {
		String fileId;
		DownloadCallback callback;

		public final void deliverStream(final InputStream file) {
			if (callback != null) {
				InstanceFactory.post(new Runnable() {

					@Override
					public final void run() {
						callback.onDownloaded(fileId, file);
					}
				});
			}
		}

		public final void deliverError(final int error) {
			if (callback != null) {
				InstanceFactory.post(new Runnable() {

					@Override
					public final void run() {
						callback.onError(fileId, error);
					}
				});
			}
		}

		public final void notifyStarted() {
			if (callback != null) {
				InstanceFactory.post(new Runnable() {

					@Override
					public final void run() {
						callback.onStarted(fileId);
					}
				});
			}
		}

	}

	/**
	 * The public constructor leaves localFile null, so handleMessage uploads from the stream.
	 */
	private final class UpdateRequest {
		final UpdateCallback callback;
		final java.io.File localFile;
		final String fileId;
		final InputStream stream;
		final String title;

		public UpdateRequest(final InputStream stream, final String fileId,
				final String title, final UpdateCallback callback) {
			this(null, stream, fileId, title, callback);
		}

		protected UpdateRequest(final java.io.File localFile,
				final InputStream stream, final String fileId,
				final String title, final UpdateCallback callback) {
			this.callback = callback;
			this.localFile = localFile;
			this.fileId = fileId;
			this.stream = stream;
			this.title = title;
		}

		public final void deliverFile(final File file) {
			if (callback != null) {
				InstanceFactory.post(new Runnable() {

					@Override
					public final void run() {
						callback.onUpdated(fileId, file);
					}
				});
			}
		}

		public final void deliverError(final int error) {
			if (callback != null) {
				InstanceFactory.post(new Runnable() {

					@Override
					public final void run() {
						callback.onError(fileId, error);
					}
				});
			}
		}

		public final void notifyStarted() {
			if (callback != null) {
				InstanceFactory.post(new Runnable() {

					@Override
					public final void run() {
						callback.onStarted(fileId);
					}
				});
			}
		}

	}

	/**
	 * The folder constructor sets both stream and localFile to null; title is also the name passed
	 * to every callback.
	 */
	private final class UploadRequest {
		final UploadCallback callback;
		final java.io.File localFile;
		final String title;
		final InputStream stream;
		final String parentId;

		public UploadRequest(final String folderTitle, final String parentId,
				final UploadCallback callback) {
			this(null, null, folderTitle, parentId, callback);
		}

		public UploadRequest(final InputStream stream, final String fileTitle,
				final String parentId, final UploadCallback callback) {
			this(null, stream, fileTitle, parentId, callback);
		}

		protected UploadRequest(final java.io.File localFile,
				final InputStream stream, final String title,
				final String parentId, final UploadCallback callback) {
			this.callback = callback;
			this.localFile = localFile;
			this.title = title;
			this.stream = stream;
			this.parentId = parentId;
		}

		public final void deliverFile(final File f) {
			if (callback != null) {
				InstanceFactory.post(new Runnable() {

					@Override
					public final void run() {
						callback.onUploaded(title, f);
					}
				});
			}
		}

		public final void deliverError(final int error) {
			if (callback != null) {
				InstanceFactory.post(new Runnable() {

					@Override
					public final void run() {
						callback.onError(title, error);
					}
				});
			}
		}

		public final void notifyStarted() {
			if (callback != null) {
				InstanceFactory.post(new Runnable() {

					@Override
					public final void run() {
						callback.onStarted(title);
					}
				});
			}
		}

	}

	/**
	 * Carries only the callback, since listing needs no arguments.
	 */
	private final class ListRequest {
		ListCallback callback;

		public ListRequest(final ListCallback callback) {
			this.callback = callback;
		}

		public final void deliverFiles(final List<File> files) {
			if (callback != null) {
				InstanceFactory.post(new Runnable() {

					@Override
					public final void run() {
						callback.onListed(files);
					}
				});
			}
		}

		public final void deliverError(final int error) {
			if (callback != null) {
				InstanceFactory.post(new Runnable() {

					@Override
					public final void run() {
						callback.onError(error);
					}
				});
			}
		}

		public final void notifyStarted() {
			if (callback != null) {
				InstanceFactory.post(new Runnable() {

					@Override
					public final void run() {
						callback.onStarted();
					}
				});
			}
		}

	}

	public interface ListCallback {
		void onStarted();

		void onError(final int errorCode);

		void onListed(final List<File> data);
	}

	/**
	 * Like ListRequest, but it also records the account name given to requestFileList.
	 */
	private final class AccountListRequest {
		final String accountName;
		ListCallback callback;

		public AccountListRequest(final String accountName,
				final ListCallback callback) {
			this.callback = callback;
			this.accountName = accountName;
		}

		public final void deliverFiles(final List<File> files) {
			if (callback != null) {
				InstanceFactory.post(new Runnable() {

					@Override
					public final void run() {
						callback.onListed(files);
					}
				});
			}
		}

		public final void deliverError(final int error) {
			if (callback != null) {
				InstanceFactory.post(new Runnable() {

					@Override
					public final void run() {
						callback.onError(error);
					}
				});
			}
		}

		public final void notifyStarted() {
			if (callback != null) {
				InstanceFactory.post(new Runnable() {

					@Override
					public final void run() {
						callback.onStarted();
					}
				});
			}
		}

	}

	// Drive calls used by the message handler
	private static final class DriveUtils {

		/**
		 * Only non-empty description, MIME type and parent are set on the metadata; handleMessage
		 * passes null for description and MIME type, so only the title and at most one parent are
		 * sent.
		 */
		static File insertFile(final Drive service, final String title,
				final String description, final String parentId,
				final String mimeType, final InputStream stream)
				throws IOException {
			File body = new File();
			body.setTitle(title);
			if (StringUtils.isNotEmpty(description)) {
				body.setDescription(description);
			}
			if (StringUtils.isNotEmpty(mimeType)) {
				body.setMimeType(mimeType);
			}
			if (StringUtils.isNotEmpty(parentId)) {
				body.setParents(Arrays.asList(new ParentReference[] { new ParentReference()
						.setId(parentId) }));
			}
			InputStreamContent content = new InputStreamContent(mimeType, stream);
			return service.files().insert(body, content).execute();
		}

		/**
		 * Same metadata rules as the stream variant, with the upload body read from a local file.
		 */
		static File insertFile(final Drive service, final String title,
				final String description, final String parentId,
				final String mimeType, final java.io.File localFile)
				throws IOException {
			File body = new File();
			body.setTitle(title);
			if (StringUtils.isNotEmpty(description)) {
				body.setDescription(description);
			}
			if (StringUtils.isNotEmpty(mimeType)) {
				body.setMimeType(mimeType);
			}
			if (StringUtils.isNotEmpty(parentId)) {
				body.setParents(Arrays.asList(new ParentReference[] { new ParentReference()
						.setId(parentId) }));
			}
			FileContent content = new FileContent(mimeType, localFile);
			return service.files().insert(body, content).execute();
		}

		/**
		 * The folder MIME type is what makes Drive create a folder, so the insert carries metadata
		 * only and no content.
		 */
		static File createFolder(final Drive service, final String title,
				final String description, final String parentId)
				throws IOException {
			File body = new File();
			body.setTitle(title);
			if (StringUtils.isNotEmpty(description)) {
				body.setDescription(description);
			}
			body.setMimeType("application/vnd.google-apps.folder");
			if (StringUtils.isNotEmpty(parentId)) {
				body.setParents(Arrays.asList(new ParentReference[] { new ParentReference()
						.setId(parentId) }));
			}
			return service.files().insert(body).execute();
		}

		/**
		 * The GET goes through the Drive client's request factory, so the credential's
		 * authorization is applied to the download request.
		 */
		static InputStream downloadFile(final Drive service, final File file)
				throws IOException {
			String downloadUrl = file.getDownloadUrl();
			return downloadUrl != null && !downloadUrl.isEmpty() ? service
					.getRequestFactory()
					.buildGetRequest(new GenericUrl(downloadUrl)).execute()
					.getContent() : EMPTY_STREAM;
		}

		/**
		 * Changes the passed File in place, then sends it with the new stream content in one
		 * files.update call.
		 */
		static File updateFile(final Drive service, final String fileId,
				final File file, final String title, final String description,
				final String mimeType, final InputStream stream)
				throws IOException {
			if (StringUtils.isNotEmpty(title)) {
				file.setTitle(title);
			}
			if (StringUtils.isNotEmpty(description)) {
				file.setDescription(description);
			}
			if (StringUtils.isNotEmpty(mimeType)) {
				file.setMimeType(mimeType);
			}
			InputStreamContent content = new InputStreamContent(mimeType, stream);
			return service.files().update(fileId, file, content).execute();
		}

		/**
		 * Same as the stream variant, with the content read from a local file.
		 */
		static File updateFile(final Drive service, final String fileId,
				final File file, final String title, final String description,
				final String mimeType, final java.io.File localFile)
				throws IOException {
			if (StringUtils.isNotEmpty(title)) {
				file.setTitle(title);
			}
			if (StringUtils.isNotEmpty(description)) {
				file.setDescription(description);
			}
			if (StringUtils.isNotEmpty(mimeType)) {
				file.setMimeType(mimeType);
			}
			FileContent content = new FileContent(mimeType, localFile);
			return service.files().update(fileId, file, content).execute();
		}
	}

	// lazily created singleton
	private static final class InstanceHolder {
		/**
		 * The JVM initialises this class only once, on its first access, so the instance is
		 * created exactly once without explicit locking.
		 */
		static final GDriveSync INSTANCE = new GDriveSync();
	}

}
