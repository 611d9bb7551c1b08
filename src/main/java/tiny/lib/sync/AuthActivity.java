/*
 * Activity that other threads launch to run UI flows they cannot run themselves; it wakes those
 * threads and then finishes. The request_code extra picks the flow: codes 1 and 2 start the Intent
 * carried in the intent extra for a result, and code 3 starts Dropbox authentication on
 * DropboxManager's session. When the flow returns, the activity signals the waiting thread's
 * condition under its lock: GDriveSync for 1 and 2, DropboxManager for 3.
 */
package tiny.lib.sync;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.TokenPair;

import tiny.lib.misc.embedded.StringUtils;

public class AuthActivity extends Activity {
	private boolean authRequested = false;
	private boolean resumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int requestCode = getIntent().getIntExtra("request_code", -1);

		switch (requestCode) {
		case 2:
		case 1:
			startActivityForResult((Intent) getIntent().getParcelableExtra("intent"), requestCode);
			break;
		case 3:
			authRequested = true;
			DropboxManager.getInstance().api.getSession().startAuthentication(this);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The first onResume follows onCreate right after authentication starts, so it only sets
		// the flag; a later onResume means the user came back from the Dropbox auth screen.
		if (resumed) {
			if (authRequested) {// dropbox auth
				DropboxManager dm = DropboxManager.getInstance();
				AndroidAuthSession session = dm.api.getSession();

				if (session.authenticationSuccessful()) {
					try {
						session.finishAuthentication();
						TokenPair tokens = session.getAccessTokenPair();

						DropboxManager.storeTokens(tokens.key, tokens.secret);
					} catch (IllegalStateException e) {
					}
				}

				// Wakes the thread blocked in DropboxManager.ensureLinked whether or not auth
				// succeeded; that thread re-checks isLinked itself.
				dm.lock.lock();
				dm.linkedCondition.signal();
				dm.lock.unlock();

				finish();
			}
		} else {
			resumed = true;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		GDriveSync sync;
		// Code 2 only wakes GDriveSync; code 1 first applies the chosen account name when one came
		// back with RESULT_OK.
		switch (requestCode) {
		case 2:
			sync = GDriveSync.getInstance();
			break;
		case 1:
			sync = GDriveSync.getInstance();
			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getExtras() != null) {
					String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

					if (StringUtils.isNotEmpty(account)) {
						sync.useAccount(account);
					}
				}
			}

			break;
		default:
			return;
		}

		sync.lock.lock();
		sync.lockCondition.signal();
		sync.lock.unlock();

		finish();
	}

}
