/*
 * Holds app-wide deposit state behind one lazily built instance, and queues each storage write on
 * the disk executor so callers return at once and see results through LiveData. Account selection
 * drives the flow: setAccounts fills the list, and setSelectedAccountIndex picks a session, stores
 * its account in the encrypted settings and may send a registration query. Most deposit reads and
 * writes are then keyed by that session's member. Image bytes are read and saved per page id and
 * timestamp, and decoded bitmaps come back on the main thread. setContext must run before the
 * first getInstance, because the constructor hands the stored application context to the database
 * and the key store.
 */
package app.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.attrs.AppExecutors;
import app.deposit.DepositItemUpdateOperation;
import app.deposit.NetworkManager;
import app.image.BitmapLoader;

import com.alvetec.rdcframework.model.RDCDatabase;
import com.alvetec.viplibrary.RearEndorsementTest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DepositModel {

	/**
	 * Set by setContext; read by the constructor and, through getContext, by RDCKeyStore.
	 */
	private static Context appContext = null;
	/**
	 * Built once by getInstance under the class lock.
	 */
	private static DepositModel instance = null;

	public enum DepositSide { FRONT, BACK }

	public String title = "";
	public boolean testMode = true;


	public String serverURL = null;
	public boolean debugLogging = false;
	public boolean allowDepositsOverLimit = true;
	public boolean endorsementUsabilityWarnings = true;


	public boolean memoEnabled = false;
	public AccountStatus accountStatus = AccountStatus.UNKNOWN;
	public String lastError = null;
	public Class componentClass;
	public double depositLimit = 0;


	private final RDCDatabase database;
	private final ItemDao depositDao;
	private final PageStore imageDao;
	private final SubmitQueueDao submitQueueDao;
	public final MutableLiveData<Integer> heldDepositCount;
	private final RDCKeyStore keyStore;


	public enum AccountStatus { UNKNOWN, DISABLED, REGISTERED, PENDING, UNREGISTERED }
	/**
	 * accounts holds the sessions given to setAccounts; selectedAccountIndex is -1 when nothing is
	 * selected, and selectedDeposit holds the session at that index or null.
	 */
	private final MutableLiveData<ArrayList<app.scan.AuthSession>> accounts;
	private final MutableLiveData<Integer> selectedAccountIndex;
	public final MutableLiveData<app.scan.AuthSession> selectedDeposit;
	public short endorsementThreshold = 100;


	public String visionUrl = null;
	public String visionApiKey = null;
	public ArrayList<String> endorsements = new ArrayList<>();
	public RearEndorsementTest.EndorsementResult endorsementTestResult = RearEndorsementTest.EndorsementResult.VIP_ENDORSEMENT_TEST_NOT_TESTED;

	/**
	 * These three are cleared together by deleteDeposit under the class lock.
	 */
	public long pendingDepositId = 0;
	public String depositDisposition = null;
	public String dispositionMessage = null;


	// Setting URLs
	private final HashMap<String, String> settingUrls;


	public final ArrayList<String> certificatePins;
	public Date lastSync = null;

	/**
	 * Requires setContext first, since both the database and RDCKeyStore are built from
	 * appContext; key store setup may create keys the first time it runs.
	 */
	public DepositModel() {
		heldDepositCount = new MutableLiveData<>();
		heldDepositCount.setValue(0);

		database = RDCDatabase.getInstance(appContext);
		depositDao = database.getDepositDao();
		imageDao = database.getDepositImageDao();
		submitQueueDao = database.getDepositItemDao();
		keyStore = new RDCKeyStore(appContext);

		accounts = new MutableLiveData<>();
		accounts.setValue(new ArrayList<AuthSession>());
		selectedAccountIndex = new MutableLiveData<>(-1);
		selectedDeposit = new MutableLiveData<>();

		endorsementThreshold = 100;
		visionUrl = null;
		visionApiKey = null;
		endorsements = new ArrayList<>();
		endorsementTestResult = RearEndorsementTest.EndorsementResult.VIP_ENDORSEMENT_TEST_NOT_TESTED;

		pendingDepositId = 0;
		depositDisposition = null;
		dispositionMessage = null;

		// Initialize baked in settings URLs
		settingUrls = new HashMap<>();
		// Values are paths relative to the server, looked up by getSettingUrl; an unknown key
		// yields null.
		settingUrls.put("RDC_SETTING_URL_REGISTRATION_QUERY", "rdc/api/v2/dep_regquery.ashx");
		settingUrls.put("RDC_SETTING_URL_GET_EUA", "rdc/api/v2/dep_reggeteua.ashx");
		settingUrls.put("RDC_SETTING_URL_REGISTRATION_ACCEPT", "rdc/api/v2/dep_regaccept.ashx");
		settingUrls.put("RDC_SETTING_URL_DEPOSIT_INIT", "rdc/api/v2/dep_init.ashx");
		settingUrls.put("RDC_SETTING_URL_DEPOSIT_ITEM_UPDATE", "rdc/api/v2/dep_item_update.ashx");
		settingUrls.put("RDC_SETTING_URL_DEPOSIT_ITEM_DELETE", "rdc/api/v2/dep_item_delete.ashx");
		settingUrls.put("RDC_SETTING_URL_DEPOSIT_DELETE", "rdc/api/v2/dep_submitqueuedelete.ashx");
		settingUrls.put("RDC_SETTING_URL_DEPOSIT_COMMIT", "rdc/api/v2/dep_commit.ashx");
		settingUrls.put("RDC_SETTING_URL_HISTORY_QUERY", "rdc/api/v2/dep_historyaudit.ashx");
		settingUrls.put("RDC_SETTING_URL_REVIEW_REPORT", "rdc/api/v2/dep_reviewreport.ashx");
		settingUrls.put("RDC_SETTING_URL_REVIEW_DELETE", "rdc/api/v2/dep_reviewdelete.ashx");
		settingUrls.put("RDC_SETTING_URL_HISTORY_REPORT", "rdc/api/v2/dep_historyreport.ashx");

		certificatePins = new ArrayList<>();
		lastSync = null;
	}

	/**
	 * The check and the creation share the class lock, so concurrent first calls build only one
	 * model.
	 */
	public static DepositModel getInstance() {
		synchronized (DepositModel.class) {
			if (instance == null) {
				instance = new DepositModel();
			}
		}
		return instance;
	}

	/**
	 * Stores the application context of the given context; a null argument throws
	 * NullPointerException.
	 */
	public static void setContext(Context context) {
		synchronized (DepositModel.class) {
			appContext = context.getApplicationContext();
		}
	}

	public void addItem(final Deposit deposit) {
		final AuthSession auth = getSelectedDeposit().getValue();

		// Returns quietly when either the deposit or the selected session is missing.
		if (deposit == null || auth == null) {
			return;
		}
		if (debugLogging) {
			Log.d("RDCFramework", String.format("DepositModel: addItem %d", deposit.getId()));
		}

		AppExecutors.getInstance().diskIO().execute(new Runnable() {
			@Override
			public void run() {
				List<ScanPage> items = deposit.items;
				// The new page's timestamp is one past the last item's, e.g. a last timestamp of
				// 5000 gives 5001; deposit.items must not be empty.
				long timestamp = items.get(items.size() - 1).getTimestamp() + 1;
				imageDao.createPage(auth.member, timestamp);
			}
		});
	}

	public void deleteDeposit(final Deposit deposit) {
		try {
			// Acts on the instance from getInstance rather than on this.
			final DepositModel model = getInstance();

			AppExecutors.getInstance().diskIO().execute(new Runnable() {
				@Override
				public void run() {
					if (model.debugLogging) {
						Log.d("RDCFramework", String.format("DepositModel: deleteDeposit %s", deposit.header.depositId));
					}
					model.depositDao.deleteDeposit(deposit.header.depositId);
				}
			});

			// The reset runs on the calling thread right after queueing, so it can happen before
			// the row is deleted.
			synchronized (DepositModel.class) {
				model.pendingDepositId = 0;
				model.depositDisposition = null;
				model.dispositionMessage = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteDepositItem(final Deposit deposit, final ScanPage item, final DepositCallback callback) {
		AppExecutors.getInstance().diskIO().execute(new Runnable() {
			@Override
			public void run() {
				// A null deposit returns without calling the callback.
				if (deposit == null) {
					return;
				}

				if (deposit.items.size() > 1) {
					getInstance().imageDao.updateAll(item);

					// The callback runs on the disk thread, not the main thread.
					callback.onComplete();

				} else {
					if (debugLogging) {
						Log.d("RDCFramework", String.format("DepositModel: deleteDepositItem %d use resetDepositItem()", item.getTimestamp()));
					}
					imageDao.removeImages(item.getPageId(), item.getTimestamp());
					callback.onComplete();
				}
			}
		});
	}

	public void updateDeposit(final Deposit deposit) {
		AppExecutors.getInstance().diskIO().execute(new Runnable() {
			@Override
			public void run() {
				DepositModel model = DepositModel.getInstance();
				if (deposit == null) {
					return;
				}

				if (model.debugLogging) {
					Log.d("RDCFramework", String.format("DepositModel: updateDeposit %d", deposit.getId()));
				}
				// Writes only the header row; a null deposit is ignored.
				model.depositDao.updateHeader(deposit.header);
			}
		});
	}

	public void removeQueuedItem(final AuthSession auth, final long pageId) {
		AppExecutors.getInstance().diskIO().execute(new Runnable() {
			@Override
			public void run() {
				// Deletes the queued row matched by member and page id.
				submitQueueDao.deleteQueuedItem(auth.member, pageId);
			}
		});
	}

	public void replaceItems(final List<DepositHistoryItem> items) {
		AppExecutors.getInstance().diskIO().execute(new Runnable() {
			@Override
			public void run() {
				// The selected session is read when the task runs, not when it is queued, and one
				// must be set then; clearing first makes the insert replace that member's whole
				// queue.
				submitQueueDao.clearItems(selectedDeposit.getValue().member);
				submitQueueDao.insertItems(items);
			}
		});
	}

	// Creates the deposit header and its first page inside one database transaction
	public void createDepositIfMissing() {
		// Nothing is queued when no session is selected.
		final AuthSession auth = selectedDeposit.getValue();
		if (auth == null) {
			return;
		}
		AppExecutors.getInstance().diskIO().execute(new DepositInsertTask(this, auth));
	}

	/**
	 * Package-level accessors that let DepositInsertTask and DepositCreateTask reach the private
	 * database and DAOs.
	 */
	static RDCDatabase getDatabase(DepositModel model) {
		return model.database;
	}
	static ItemDao getDepositDao(DepositModel model) {
		return model.depositDao;
	}
	static PageStore getImageDao(DepositModel model) {
		return model.imageDao;
	}
	static SubmitQueueDao getSubmitQueueDao(DepositModel model) {
		return model.submitQueueDao;
	}

	public void setAccounts(ArrayList<AuthSession> authSessions) {
		// Replaces the list object itself; LiveData's setValue must be called on the main thread.
		accounts.setValue(authSessions);
		// the next selection takes one of the new accounts, even at the index selected before
		selectedAccountIndex.setValue(-1);
	}

	public void clearAccounts() {
		ArrayList<AuthSession> existingAccounts = accounts.getValue();
		// Empties the current list in place without setValue, so observers of getAccounts get no
		// notification.
		existingAccounts.clear();
	}

	public void updateDepositItem(final ScanPage item, final DepositItemUpdateOperation.ImageMode imageMode) {
		final DepositModel model = getInstance();

		AppExecutors.getInstance().diskIO().execute(new Runnable() {
			@Override
			public void run() {
				if (debugLogging) {
					Log.d("RDCFramework", String.format("DepositModel: updateDepositItem %s %d / %.2f F %dx%d B %dx%d",
							imageMode.toString(),
							item.getTimestamp(),
							item.getPaperWidth(),
							item.getWidth(),
							item.getHeight(),
							item.getOriginalWidth(),
							item.getOriginalHeight()));
				}
				// ALL rewrites the whole page; AMOUNTONLY and FRONTIMAGEONLY both store the paper
				// size with the front image strings joined into one string; BACKIMAGEONLY stores
				// only the joined back strings; any other mode writes nothing.
				switch (imageMode) {

					default:
						break;

					case ALL:
						model.imageDao.updatePages(item);
						break;

					case AMOUNTONLY:
					case FRONTIMAGEONLY:
						model.imageDao.updatePaperSize(item.getPageId(), item.getTimestamp(),
								item.getPaperWidth(), item.getPaperHeight(),
								StringLists.join(item.getFrontImages()));
						break;

					case BACKIMAGEONLY:
						model.imageDao.updateText(item.getPageId(), item.getTimestamp(), StringLists.join(item.getBackImages()));
						break;
				}
			}
		});
	}

	public void loadItemImage(final ScanPage item, final ScanPage.ColorMode colorMode, final int maxSize, final ScanPage.BitmapCallback callback) {
		AppExecutors.getInstance().diskIO().execute(new Runnable() {
			@Override
			public void run() {
				byte[] imageBytes = null;

				switch (colorMode) {
					case FRONTCOLOR: {
						imageBytes = imageDao.readFrontImage(item.getPageId(), item.getTimestamp());
						break;
					}
					case BACKCOLOR: {
						imageBytes = imageDao.readFrontThumbnail(item.getPageId(), item.getTimestamp());
						break;
					}
					case FRONTBW: {
						imageBytes = imageDao.readBackImage(item.getPageId(), item.getTimestamp());
						break;
					}
					case BACKBW: {
						imageBytes = imageDao.readBackThumbnail(item.getPageId(), item.getTimestamp());
						break;
					}
				}

				// No bytes gives a null bitmap; a maxSize of 0 or less decodes at full size,
				// otherwise BitmapLoader scales to maxSize.
				final Bitmap bitmap = imageBytes == null ? null : maxSize <= 0 ?
						BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length) :
						BitmapLoader.decodeScaled(imageBytes, maxSize);

				// The bitmap is delivered on the main thread; with a null callback the read and
				// decode still happen, but the result is dropped.
				if (callback != null) {
					AppExecutors.getInstance().mainThread().execute(new Runnable() {
						@Override
						public void run() {
							callback.onBitmap(bitmap);
						}
					});
				}
			}
		});
	}

	public void saveItemImages(final ScanPage item, final byte[] frontBytes, final byte[] backBytes) {
		AppExecutors.getInstance().diskIO().execute(new Runnable() {
			@Override
			public void run() {
				DepositModel model = DepositModel.getInstance();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// inJustDecodeBounds fills outWidth and outHeight from the image header without
				// building a bitmap.
				options.inJustDecodeBounds = true;

				int width = 0;
				int height = 0;
				String format = "";

				// Without front bytes, width and height stay 0 and format stays empty, and those
				// values are saved as they are.
				if (frontBytes != null) {
					BitmapFactory.decodeByteArray(frontBytes, 0, frontBytes.length, options);
					width = options.outWidth;
					height = options.outHeight;
					format = BitmapLoader.getFormat(frontBytes);
				}
				// The original size is set on the in-memory item before the page is saved.
				item.setOriginalWidth(width);
				item.setOriginalHeight(height);

				model.imageDao.savePage(item.getPageId(), item.getTimestamp(), frontBytes, backBytes, format, width, height);
			}
		});
	}

	public void saveItemImagesChecked(final ScanPage item, final byte[] frontBytes, final byte[] backBytes) {
		AppExecutors.getInstance().diskIO().execute(new Runnable() {
			@Override
			public void run() {
				DepositModel model = DepositModel.getInstance();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				int width = 0;
				int height = 0;
				String format = "";

				if (frontBytes != null) {
					BitmapFactory.decodeByteArray(frontBytes, 0, frontBytes.length, options);
					width = options.outWidth;
					height = options.outHeight;
					format = BitmapLoader.getFormat(frontBytes);

					// Flags a scan whose size moved away from the item's recorded original by 100
					// or more pixels in height or 80 or more in width. For example, an original of
					// 1200x600 against a new 1200x720 differs by 120 in height and is flagged. The
					// marker is added only when the back list is empty.
					if (item.hasOriginalSize() &&
							(Math.abs(item.getOriginalHeight() - height) >= 100 ||
									Math.abs(item.getOriginalWidth() - width) >= 80)) {
						if (item.getBackImages().size() == 0) {
							item.addBackImage("OutOfScale");
						}
					}
				}
				// Unlike saveItemImages, this sets the current width and height and leaves the
				// original size as it was.
				item.setWidth(width);
				item.setHeight(height);

				model.imageDao.saveLabeledPage(item.getPageId(), item.getTimestamp(),
						frontBytes, backBytes, format, width, height,
						StringLists.join(item.getFrontImages()));
			}
		});
	}

	public void updateDepositItemAmount(final Deposit deposit, final ScanPage item, final double amount) {
		final DepositModel model = getInstance();
		if (debugLogging) {
			Log.d("RDCFramework", String.format("DepositModel: updateDepositItemAmount %.2f --> %.2f", item.getPaperWidth(), amount));
		}

		// Exact double comparison; an unchanged amount means nothing is written or sent.
		if (item.getPaperWidth() == amount) {
			return;
		}

		// A new ScanPage is built from the item's fields and then takes the new amount; the front
		// and back lists are passed as the getters return them.
		ScanPage updateItem = new ScanPage(
				item.getPageId(),
				item.getTimestamp(),
				item.getPaperWidth(),
				item.getPaperHeight(),
				item.getFrontText(),
				item.getWidth(),
				item.getHeight(),
				item.getBackText(),
				item.getOriginalWidth(),
				item.getOriginalHeight(),
				item.getFrontImages(),
				item.getBackImages());

		updateItem.setPaperWidth(amount);
		// Recomputed after the amount is set, because the marker depends on paper width compared
		// with paper height.
		updateCarUsability(updateItem);

		DepositItemUpdateOperation.ImageMode imageMode = DepositItemUpdateOperation.ImageMode.AMOUNTONLY;
		// Saved locally in AMOUNTONLY mode and sent to the server in the same mode, with no
		// callback.
		updateDepositItem(updateItem, imageMode);
		NetworkManager.getInstance().sendDepositItemUpdate(deposit, updateItem, imageMode, null);
	}

	/**
	 * Equal paper width and height removes CARUsability; otherwise it is added when both are
	 * positive and it is not yet present. For example, 125.00 and 125.00 removes it, 125.00 and
	 * 120.00 adds it, and 125.00 and 0 leaves the list unchanged.
	 */
	public void updateCarUsability(ScanPage item) {
			if (item.getPaperWidth() == item.getPaperHeight()) {
				item.getFrontImages().remove("CARUsability");
			} else if (item.getPaperHeight() > 0 && item.getPaperWidth() > 0 &&
					!item.getFrontImages().contains("CARUsability")) {
				item.addFrontImage("CARUsability");
			}
	}

	public void setSelectedAccountIndex(int value) {
		if (debugLogging) {
			Log.d("RDCFramework", String.format("DepositModel: setSelectedAccountIndex %d->%d", selectedAccountIndex.getValue(), value));
		}
		// The same index returns early, so reselecting it never reruns the registration query.
		if (value == selectedAccountIndex.getValue()) {
			return;
		}

		// The prior session is captured before selectedDeposit is overwritten, for the comparison
		// below.
		AuthSession priorDeposit = selectedDeposit.getValue();
		selectedAccountIndex.setValue(value);

		// Out-of-range values, including -1, clear the selection; the last account is stored only
		// for a valid index.
		if (value >= 0 && value < accounts.getValue().size()) {
			AuthSession auth = accounts.getValue().get(value);
			selectedDeposit.setValue(auth);
			// Saves the account encrypted through RDCKeyStore.
			getSettings().putSecureSetting(RDCKeyStore.RDC_SETTING_LASTACCOUNT, auth.account);
			// The query is skipped only when the member matches the prior session, the profiles
			// are equal or either is null, and the account is already REGISTERED. For example,
			// switching between two sessions of one registered member sends nothing.
			if (priorDeposit != null
					&& priorDeposit.member.equals(auth.member)
					&& (priorDeposit.profile == null || auth.profile == null || priorDeposit.profile.equals(auth.profile))
					&& accountStatus == AccountStatus.REGISTERED) {
				return;
			}
			if (debugLogging) {
				Log.d("RDCFramework", String.format("DepositModel: setSelectedAccountIndex member=%s sendRegistrationQuery", auth.member));
			}
			NetworkManager.getInstance().sendRegistrationQuery(null);

		} else {
			selectedDeposit.setValue(null);
		}
	}

	public Context getContext() {
		return appContext;
	}

	/**
	 * Reads with the same mode-to-read mapping as loadItemImage, but synchronously on the caller's
	 * thread, and returns the raw bytes.
	 */
	public byte[] getItemImageBytes(final ScanPage item, final ScanPage.ColorMode colorMode) {
		byte[] imageBytes = null;

		switch (colorMode) {
			case FRONTCOLOR: {
				imageBytes = imageDao.readFrontImage(item.getPageId(), item.getTimestamp());
				break;
			}
			case BACKCOLOR: {
				imageBytes = imageDao.readFrontThumbnail(item.getPageId(), item.getTimestamp());
				break;
			}
			case FRONTBW: {
				imageBytes = imageDao.readBackImage(item.getPageId(), item.getTimestamp());
				break;
			}
			case BACKBW: {
				imageBytes = imageDao.readBackThumbnail(item.getPageId(), item.getTimestamp());
				break;
			}
		}
		return imageBytes;
	}

	public LiveData<Deposit> getDepositItems(AuthSession auth) {
		// A null session passes a null member to the DAO query.
		return depositDao.getLiveDeposit(auth == null ? null : auth.member);
	}
	public LiveData<List<DepositHistoryItem>> getQueuedItems(AuthSession auth) {
		return submitQueueDao.getLiveItems(auth == null ? null : auth.member);
	}
	public LiveData<List<ScanPage>> getDepositImages(AuthSession auth) {
		return imageDao.getPageLiveData(auth == null ? null : auth.member);
	}
	public LiveData<AuthSession> getSelectedDeposit() {
		return selectedDeposit;
	}
	public LiveData<ArrayList<AuthSession>> getAccounts() {
		return accounts;
	}
	public LiveData<Integer> getSelectedAccountIndexValue() {
		return selectedAccountIndex;
	}


	public String getSettingUrl(String key) {
		return settingUrls.get(key);
	}
	/**
	 * One RDCKeyStore per model, built in the constructor.
	 */
	public RDCKeyStore getSettings() {
		return keyStore;
	}

	/**
	 * Called by deleteDepositItem from the disk thread.
	 */
	public interface DepositCallback {
		void onComplete();
	}
}
