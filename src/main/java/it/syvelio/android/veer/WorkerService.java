/*
 * Runs two background jobs on the IntentService worker thread, chosen by the intent action: adding
 * the four most-contacted contacts as favorites, and uploading a Transaction. Callers use the
 * static starters, which build the intent. The transaction travels as JSON bytes in the e_tra
 * extra and is parsed back before upload; a successful upload triggers a purchase check.
 */
package it.syvelio.android.veer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.util.ApiFactory;
import it.syvelio.android.veer.util.ErrorReporting;
import it.syvelio.backend.veer.api.model.Transaction;

import java.io.IOException;
import java.util.ArrayList;

public class WorkerService extends IntentService {
	/**
	 * Prefixed with the class's canonical name, so these actions stay specific to this service.
	 */
	private static final String ACTION_FAVORITE_PICK = WorkerService.class.getCanonicalName() + ".ACTION_FAVORITE_CONTACT_PICK";
	private static final String ACTION_UPLOAD_TRANSACTION = WorkerService.class.getCanonicalName() + ".ACTION_TRANSACTION_UPLOAD";

	public static void startFavoritePick(Context context) {
		Intent intent = new Intent(context, WorkerService.class);
		intent.setAction(ACTION_FAVORITE_PICK);
		context.startService(intent);
	}

	public static void uploadTransaction(Context context, Transaction transaction) {
		Intent intent = new Intent(context, WorkerService.class);
		intent.setAction(ACTION_UPLOAD_TRANSACTION);
		try {
			// If serialization fails, the error is reported and the service is not started.
			intent.putExtra("e_tra", new AndroidJsonFactory().toByteArray(transaction));
			context.startService(intent);
		}
		catch (IOException jsonIOException) {
			ErrorReporting.PendingErrors.reportAndFlush(context, "TAG_302", jsonIOException);
		}
	}

	public WorkerService() {
		super("TAG_302");
		// With redelivery, the system restarts a killed service with the same intent, so an
		// unfinished job runs again.
		setIntentRedelivery(true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String intentAction = intent != null ? intent.getAction() : null;
		if(ACTION_FAVORITE_PICK.equals(intentAction)) {
			// LIMIT is appended to the sort order, so the query returns at most 4 lookup keys,
			// most contacted first.
			Cursor mostContacted = getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI,
					new String[]{ContactsContract.Contacts.LOOKUP_KEY},
					null, null,
					ContactsContract.Contacts.TIMES_CONTACTED + " DESC LIMIT 4");
			if(mostContacted != null) {
				VeerPreference.initialize(getApplicationContext(), false);

				ArrayList<String> contactsList = new ArrayList<>();
				for(mostContacted.moveToFirst(); !mostContacted.isAfterLast(); mostContacted.moveToNext()) {
					contactsList.add(mostContacted.getString(0));
				}

				// Saves only when at least one key was added; an empty result leaves the
				// configuration untouched.
				if(contactsList.size() > 0) {
					for(String currentContact : contactsList) {
						VeerPreference.addContact(currentContact);
					}

					VeerPreference.saveConfiguration(null);
				}

				mostContacted.close();
			}
		}
		else if (ACTION_UPLOAD_TRANSACTION.equals(intentAction)) {
			// Stays null when parsing fails, which skips the upload below.
			Transaction transaction = null;
			try {
				transaction = new AndroidJsonFactory().fromString(new String(intent.getByteArrayExtra("e_tra"), "UTF-8"), Transaction.class);
			}
			catch (IOException jsonIOException) {
				ErrorReporting.PendingErrors.reportAndFlush(WorkerService.this, "TAG_302", jsonIOException);
			}

			try {
				// Upload transaction and check purchases on a 2xx response
				if (transaction != null && ApiFactory.saveTransaction(0, transaction).getLastStatusCode() / 100 == 2) {
					VeerPreference.checkPurchases(getApplicationContext());
				}
			}
			catch (Exception ex) {
				ErrorReporting.PendingErrors.reportAndFlush(VeerApplication.getAppContext(), "TAG_302", ex);
			}
		}
	}
}
