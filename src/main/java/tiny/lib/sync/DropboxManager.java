/*
 * Singleton that runs Dropbox uploads, downloads and root-folder listings on a background handler
 * and reports each step to listeners through InstanceFactory.post. Requests are wrapped in task
 * objects and sent as messages with what 0, 1 or 2, and handleMessage dispatches on that code.
 * Before each request, ensureLinked makes sure the session is authenticated; if it is not, it
 * starts AuthActivity and blocks on linkedCondition until that activity signals back. Access
 * tokens persist in the dropbox_account_prefs preferences: the constructor reads them,
 * AuthActivity stores them after auth, and a 401 clears them and retries the task once. Errors
 * reach listeners as negative integer codes.
 */
package tiny.lib.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import tiny.lib.misc.InstanceFactory;
import tiny.lib.misc.embedded.PausableHandler;
import tiny.lib.misc.embedded.ThreadPools;

public class DropboxManager implements Handler.Callback {
	/**
	 * Holder idiom: the instance is built on the first getInstance call, and the constructor reads
	 * appKey and appSecret, so setAppKeys must be called before that.
	 */
	private static final class InstanceHolder {
		static final DropboxManager INSTANCE = new DropboxManager();
	}

	/**
	 * Listener methods are posted through InstanceFactory rather than called on the handler
	 * thread; onError receives one of the negative codes chosen in handleMessage.
	 */
	public static interface UploadListener {
		void onStarted(String fileName);

		void onError(String fileName, int errorCode);

		void onComplete(String fileName);
	}

	public static interface DownloadListener {
		void onStarted(String fileName);

		void onError(String fileName, int errorCode);

		void onComplete(String fileName, final DropboxAPI.DropboxInputStream stream);
	}

	public static interface MetadataListener {
		void onStarted();

		void onError(int errorCode);

		void onComplete(List<DropboxAPI.Entry> entries);
	}

	/**
	 * App-folder access, so every path is relative to the app's own folder in Dropbox.
	 */
	private static final Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;

	private static String appKey;
	private static String appSecret;

	/**
	 * Shared with AuthActivity, which signals linkedCondition after an auth attempt to wake
	 * ensureLinked.
	 */
	final ReentrantLock lock;
	final Condition linkedCondition;

	private final PausableHandler handler;

	/**
	 * Package-visible so AuthActivity can start and finish authentication on this same session.
	 */
	DropboxAPI<AndroidAuthSession> api;

	private DropboxManager() {
		lock = new ReentrantLock();
		linkedCondition = lock.newCondition();

		// Messages sent through this handler are dispatched to handleMessage below.
		handler = ThreadPools.newHandler("Dropbox", this);

		AppKeyPair appKeys = new AppKeyPair(appKey, appSecret);
		SharedPreferences prefs = InstanceFactory.getContext().getSharedPreferences("dropbox_account_prefs", Context.MODE_PRIVATE);
		String key = prefs.getString("ACCESS_KEY", null);
		String secret = prefs.getString("ACCESS_SECRET", null);
		// Both stored values are required; if either one is missing, the session starts unlinked
		// and the first task triggers authentication.
		String[] stored = (key != null && secret != null) ? new String[] { key, secret } : null;

		AndroidAuthSession session;
		if (stored != null) {
			AccessTokenPair access = new AccessTokenPair(stored[0], stored[1]);
			session = new AndroidAuthSession(appKeys, ACCESS_TYPE, access);
		} else {
			session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
		}

		api = new DropboxAPI<AndroidAuthSession>(session);

		// Construction fails while the scheme id resource is still "0".
		String dropboxSchemeId = InstanceFactory.getContext().getString(SyncResources.StringIds.tiny_sync_dropbox_scheme_id);
		if ("0".equals(dropboxSchemeId)) {
			throw new IllegalArgumentException("You must set \"tiny_sync_dropbox_scheme_id\" resource to use dropbox");
		}
	}

	public static DropboxManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public static void setAppKeys(String key, String secret) {
		appKey = key;
		appSecret = secret;
	}

	/**
	 * The what codes are 0 for upload, 1 for download and 2 for metadata; it returns true so every
	 * message counts as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0: {
			UploadTask task = (UploadTask) msg.obj;

			if (!ensureLinked()) {
				task.deliverError(-1);
				break;
			}

			task.deliverStart();

			final String path = task.path + "";
			DropboxAPI.UploadRequest upldRequest;

			try {
				// The overwrite request replaces an existing file at the path; length is passed on
				// as the byte count to send from the stream.
				upldRequest = api.putFileOverwriteRequest(path, task.stream, task.length, task.progressListener);

				// Complete is delivered only when a request was built and upload returned without
				// throwing.
				if (upldRequest != null) {
					upldRequest.upload();
					task.deliverComplete();
				}
			} catch (DropboxUnlinkedException e) {
				task.deliverError(-1);
			} catch (DropboxServerException e) {
				// Server status maps to codes: 304 to -3, 400 to -4, 401 to a retry or -5, 403 to
				// -6, 404 to -7, 406 to -8, 507 to -9, and any other status to -10.
				switch (e.error) {

				case DropboxServerException._304_NOT_MODIFIED:
					task.deliverError(-3);
					break;

				case DropboxServerException._400_BAD_REQUEST:
					task.deliverError(-4);
					break;

				// Unlinks the session and wipes the stored tokens, so when the task is requeued
				// ensureLinked sees the session unlinked and starts auth again. For example, a
				// first 401 finds retries at 0 and requeues with 1, and a second 401 gives -5.
				case DropboxServerException._401_UNAUTHORIZED:
					api.getSession().unlink();
					clearTokens();
					if (task.retries <= 0) {// request credentials again and
											// retry anyway
						task.retries++;

						handler.obtainMessage(0, task).sendToTarget();
					} else {// already retried; give up
						task.deliverError(-5);
					}
					break;

				case DropboxServerException._403_FORBIDDEN:
					task.deliverError(-6);
					break;

				case DropboxServerException._404_NOT_FOUND:
					task.deliverError(-7);
					break;

				case DropboxServerException._406_NOT_ACCEPTABLE:
					task.deliverError(-8);
					break;

				case DropboxServerException._507_INSUFFICIENT_STORAGE:
					task.deliverError(-9);
					break;

				default:
					task.deliverError(-10);
					break;
				}
			} catch (DropboxFileSizeException e) {
				task.deliverError(-14);
			} catch (DropboxIOException e) {
				task.deliverError(-11);
			} catch (DropboxParseException e) {
				task.deliverError(-12);
			} catch (DropboxException e) {
				task.deliverError(-13);
			}
		}
			break;
		case 1: {
			DownloadTask task = (DownloadTask) msg.obj;

			if (!ensureLinked()) {
				task.deliverError(-1);
				break;
			}

			task.deliverStart();

			final String path = task.path + "";

			try {
				// The stream is handed to the listener still open; this handler neither reads nor
				// closes it.
				task.deliverStream(api.getFileStream(path, null));
			} catch (DropboxUnlinkedException e) {
				task.deliverError(-1);
			} catch (DropboxServerException e) {
				switch (e.error) {

				case DropboxServerException._304_NOT_MODIFIED:
					task.deliverError(-3);
					break;

				case DropboxServerException._400_BAD_REQUEST:
					task.deliverError(-4);
					break;

				case DropboxServerException._401_UNAUTHORIZED:
					api.getSession().unlink();
					clearTokens();
					// Same one-retry rule as for uploads, requeued under what 1.
					if (task.retries <= 0) {// request credentials again and
											// retry anyway
						task.retries++;

						handler.obtainMessage(1, task).sendToTarget();
					} else {// already retried; give up
						task.deliverError(-5);
					}
					break;

				case DropboxServerException._403_FORBIDDEN:
					task.deliverError(-6);
					break;

				case DropboxServerException._404_NOT_FOUND:
					task.deliverError(-7);
					break;

				case DropboxServerException._406_NOT_ACCEPTABLE:
					task.deliverError(-8);
					break;

				case DropboxServerException._507_INSUFFICIENT_STORAGE:
					task.deliverError(-9);
					break;

				default:
					task.deliverError(-10);
					break;
				}
			} catch (DropboxFileSizeException e) {
				task.deliverError(-14);
			} catch (DropboxIOException e) {
				task.deliverError(-11);
			} catch (DropboxParseException e) {
				task.deliverError(-12);
			} catch (DropboxException e) {
				task.deliverError(-13);
			}
		}
			break;
		case 2: {
			MetadataTask task = (MetadataTask) msg.obj;

			if (!ensureLinked()) {
				task.deliverError(-1);
				break;
			}

			task.deliverStart();

			try {
				// Lists the root of the app folder, up to 1000 entries, with its children
				// included.
				DropboxAPI.Entry entry = api.metadata("", 1000, null, true, null);

				// A root that is not a folder is reported as -2.
				if (!entry.isDir) {
					task.deliverError(-2);
					break;
				}

				task.deliverEntries(entry.contents);
			} catch (DropboxUnlinkedException e) {
				task.deliverError(-1);
			} catch (DropboxServerException e) {
				switch (e.error) {

				case DropboxServerException._304_NOT_MODIFIED:
					task.deliverError(-3);
					break;

				// Metadata has no 400 case, so a 400 status falls through to the default -10.
				case DropboxServerException._401_UNAUTHORIZED:
					api.getSession().unlink();
					clearTokens();
					if (task.retries <= 0) {// request credentials again and
											// retry anyway
						task.retries++;
						handler.obtainMessage(2, task).sendToTarget();
					} else {// already retried; give up
						task.deliverError(-5);
					}
					break;

				case DropboxServerException._403_FORBIDDEN:
					task.deliverError(-6);
					break;

				case DropboxServerException._404_NOT_FOUND:
					task.deliverError(-7);
					break;

				case DropboxServerException._406_NOT_ACCEPTABLE:
					task.deliverError(-8);
					break;

				case DropboxServerException._507_INSUFFICIENT_STORAGE:
					task.deliverError(-9);
					break;

				default:
					task.deliverError(-10);
					break;
				}
			} catch (DropboxIOException e) {
				task.deliverError(-11);
			} catch (DropboxParseException e) {
				task.deliverError(-12);
			} catch (DropboxException e) {
				task.deliverError(-13);
			}
		}
			break;
		}

		return true;
	}

	/**
	 * Blocks the handler thread while authentication runs, so no other queued task starts until
	 * AuthActivity signals.
	 */
	private boolean ensureLinked() {
		if (!api.getSession().isLinked()) {
			// delegate the auth to an activity
			InstanceFactory.getContext().startActivity(
					new Intent(InstanceFactory.getContext(), AuthActivity.class).putExtra("request_code", 3)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

			try {
				lock.lock();
				linkedCondition.await();
				lock.unlock();
			} catch (InterruptedException e) {
			}
		}

		// Re-read after waking, so a cancelled or failed authentication returns false and the
		// caller reports -1.
		return api.getSession().isLinked();
	}

	/**
	 * Returns at once; the upload runs later on the handler thread.
	 */
	public void enqueueUpload(InputStream stream, long length, String path, UploadListener listener, ProgressListener l) {
		handler.obtainMessage(0, new UploadTask(stream, length, path, listener, l)).sendToTarget();
	}

	private final class UploadTask {
		InputStream stream;
		long length;
		String path;
		UploadListener listener;
		ProgressListener progressListener;
		/**
		 * Counts 401 retries, which allows at most one requeue.
		 */
		int retries = 0;

		public UploadTask(InputStream stream, long length, String path, UploadListener listener, ProgressListener l) {
			super();
			this.stream = stream;
			this.length = length;
			this.path = path;
			this.listener = listener;
			progressListener = l;
		}

		/**
		 * Each deliver method posts the listener call through InstanceFactory instead of calling
		 * it directly, and does nothing when the listener is null.
		 */
		public final void deliverStart() {
			if (listener != null) {
				InstanceFactory.post(new Runnable() {
					@Override
					public final void run() {
						listener.onStarted(path);
					}
				});
			}
		}

		public final void deliverError(final int errorCode) {
			if (listener != null) {
				InstanceFactory.post(new Runnable() {
					@Override
					public final void run() {
						listener.onError(path, errorCode);
					}
				});
			}
		}

		public final void deliverComplete() {
			if (listener != null) {
				InstanceFactory.post(new Runnable() {
					@Override
					public final void run() {
						listener.onComplete(path);
					}
				});
			}
		}
	}

	private final class DownloadTask {
		String path;
		DownloadListener listener;
		/**
		 * Starts at 0, so a download also gets one retry after a 401.
		 */
		int retries;

		public final void deliverStream(final DropboxAPI.DropboxInputStream stream) {
			if (listener != null) {
				InstanceFactory.post(new Runnable() {
					@Override
					public final void run() {
						listener.onComplete(path, stream);
					}
				});
			}
		}

		public final void deliverError(final int errorCode) {
			if (listener != null) {
				InstanceFactory.post(new Runnable() {
					@Override
					public final void run() {
						listener.onError(path, errorCode);
					}
				});
			}
		}

		public final void deliverStart() {
			if (listener != null) {
				InstanceFactory.post(new Runnable() {
					@Override
					public final void run() {
						listener.onStarted(path);
					}
				});
			}
		}
	}

	private final class MetadataTask {
		MetadataListener listener;
		int retries;

		public final void deliverEntries(final List<DropboxAPI.Entry> entries) {
			if (listener != null) {
				InstanceFactory.post(new Runnable() {
					@Override
					public final void run() {
						listener.onComplete(entries);
					}
				});
			}
		}

		public final void deliverError(final int errorCode) {
			if (listener != null) {
				InstanceFactory.post(new Runnable() {
					@Override
					public final void run() {
						listener.onError(errorCode);
					}
				});
			}
		}

		public final void deliverStart() {
			if (listener != null) {
				InstanceFactory.post(new Runnable() {
					@Override
					public final void run() {
						listener.onStarted();
					}
				});
			}
		}
	}

	/**
	 * Called by AuthActivity after authentication; the keys match the ones the constructor reads,
	 * and commit writes synchronously.
	 */
	static void storeTokens(String key, String secret) {
		SharedPreferences settings = InstanceFactory.getContext().getSharedPreferences("dropbox_account_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();

		ed.putString("ACCESS_KEY", key);
		ed.putString("ACCESS_SECRET", secret);
		ed.commit();
	}

	/**
	 * Clears every entry in the preferences file, not only the two token keys.
	 */
	private static void clearTokens() {
		SharedPreferences settings = InstanceFactory.getContext().getSharedPreferences("dropbox_account_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();

		ed.clear();
		ed.commit();
	}
}
