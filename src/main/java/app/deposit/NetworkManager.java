/*
 * Runs the app's deposit server requests on the shared network executor and keeps one count of
 * requests that are queued or running. Each send method builds an operation runnable, often after
 * dropping a queued runnable of the same class. It then either executes the runnable at once or
 * defers it through runWhenIdle until the count reaches zero. Operations report their start and
 * finish through onRequestStarted and onRequestFinished, which post the count to pendingCount.
 * Item updates are also tracked by UUID so isItemInFlight can tell whether a page is being sent.
 * The same singleton checks certificate pins for HTTPS connections and downloads or deletes cached
 * PDF reports.
 */
package app.deposit;

import app.attrs.AppExecutors;
import app.scan.AuthSession;
import app.scan.Deposit;
import app.scan.DepositModel;
import app.scan.ScanPage;

import android.content.Context;
import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Queues networking operations on the network executor and tracks active requests.
 */

public class NetworkManager
{
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static NetworkManager instance;

    private final AppExecutors executors;
    private final DepositModel config;
    /**
     * Maps each item-update UUID to its ScanPage. Every access holds the NetworkManager class
     * lock.
     */
    private final HashMap pendingRequests;
    /**
     * Observable copy of activeCount; runWhenIdle listens to it to start deferred work.
     */
    private final MutableLiveData<Integer> pendingCount;
    /**
     * Set only when certificate pins were configured at the first getInstance call, and
     * checkCertificatePinning uses it only when pins are present.
     */
    private X509TrustManagerExtensions trustManagerExtensions;
    /**
     * Requests counted as started but not yet finished, including queued operations whose
     * constructors already counted themselves. It changes only under the class lock.
     */
    private int activeCount;

    private NetworkManager()
    {
        this.executors = AppExecutors.getInstance();
        this.config = DepositModel.getInstance();
        this.pendingRequests = new HashMap();
        this.pendingCount = new MutableLiveData<>(0);
        this.activeCount = 0;
    }

    private void removeQueuedRunnable(Class runnableClass)
    {
        // Holds the class lock so the count change below cannot interleave with onRequestStarted
        // or onRequestFinished.
        synchronized (NetworkManager.class)
        {
            // The cast needs networkIO() to be a ThreadPoolExecutor so its work queue can be read.
            // Runnables that are already running are not in that queue and are left alone.
            ThreadPoolExecutor queue = (ThreadPoolExecutor)this.executors.networkIO();
            for (Runnable runnable : queue.getQueue())
            {
                // If a runnable of this class is already queued, remove it
                if (runnable.getClass() == runnableClass)
                {
                    if (this.config.testMode)
                    {
                        Log.d("RDCFramework", "Removing queued runnable!");
                    }

                    // Only exact class matches are removed, and only the first one; the loop stops
                    // at once instead of continuing over the changed queue.
                    queue.getQueue().remove(runnable);
                    // A removed operation will never run, so the start it counted in its
                    // constructor, as HistoryAuditQuery does, is undone here. For example, with
                    // one query queued the count drops from 1 to 0, and the replacement query
                    // brings it back to 1.
                    this.pendingCount.postValue(--this.activeCount);
                    break;
                }
            }
        }
    }

    /*
        Get the current instance of the network manager
     */
    public static NetworkManager getInstance()
    {
        // The class lock makes creation happen once even if several callers arrive first together;
        // the same lock guards the counters.
        synchronized (NetworkManager.class)
        {
            if (NetworkManager.instance == null)
            {
                NetworkManager.instance = new NetworkManager();

                // If the pinned certificate list isn't empty, initialize the X509TrustManagerExtensions.

                if (DepositModel.getInstance().certificatePins.size() > 0)
                {
                    try
                    {
                        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        // Initializing with a null KeyStore gives the platform's default trusted
                        // roots.
                        trustManagerFactory.init((KeyStore) null);

                        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

                        for (TrustManager trustManager : trustManagers)
                        {
                            // The first X509TrustManager found is wrapped, so that
                            // checkServerTrusted can later return the validated chain for a given
                            // host.
                            if (trustManager instanceof X509TrustManager)
                            {
                                X509TrustManager trustManagerCast = (X509TrustManager)trustManager;
                                NetworkManager.instance.trustManagerExtensions = new X509TrustManagerExtensions(trustManagerCast);
                                break;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // On failure trustManagerExtensions stays null, and the manager is still
                        // returned.
                        e.printStackTrace();
                    }
                }
            }

            return NetworkManager.instance;
        }
    }

    /*
        The interface for operation callbacks reporting the outcome of the operation.
     */
    public interface OperationCallback
    {
        void onSuccess();
        void onFailure(Exception exception);
    }

    /*
        The interface for operation callbacks reporting the outcome of the json-creating operation.
     */
    public interface JsonCallback
    {
        void onSuccess(JSONObject jsonObject);
        void onFailure(Exception exception);
    }

    /*
        The interface for operation callbacks reporting the outcome of the file-fetching operation.
     */
    public interface FileCallback
    {
        /**
         * Receives the file saved under the app's pdf directory. downloadPdf calls it on the
         * network executor thread.
         */
        void onSuccess(File file);
        void onFailure(Exception exception);
    }

    /**
     * Commits the deposit, first initializing it if it is not initialized yet.
     */
    class DepositCommitTask
            implements Runnable
    {
        final NetworkManager manager;
        final Deposit deposit;
        final OperationCallback callback;

        DepositCommitTask(NetworkManager manager, Deposit deposit, OperationCallback callback)
        {
            this.manager = manager;
            this.deposit = deposit;
            this.callback = callback;
        }

        @Override
        public void run()
        {
            // This task runs on the main thread through runWhenIdle. An uninitialized deposit is
            // initialized first, and the commit is queued only from the retry callback's
            // onSuccess.
            if (!this.deposit.isInitialized())
            {
                this.manager.sendDepositInit(this.deposit, new DepositCommitRetryCallback(this));
            }
            else
            {
                // The deposit is already initialized, so the commit goes straight onto the network
                // executor.
                this.manager.executors.networkIO().execute(new DepositCommitOperation(this.deposit, this.callback));
            }
        }

        class DepositCommitRetryCallback
                implements OperationCallback
        {
            final DepositCommitTask task;

            DepositCommitRetryCallback(DepositCommitTask task)
            {
                this.task = task;
            }

            @Override
            public void onSuccess()
            {
                // Queues the commit with the caller's original callback once init has succeeded.
                this.task.manager.executors.networkIO().execute(new DepositCommitOperation(this.task.deposit, this.task.callback));
            }

            @Override
            public void onFailure(Exception ex)
            {
                // An init failure ends the commit. The original callback, if any, gets the init
                // exception, and no commit request is sent.
                if (this.task.callback != null) this.task.callback.onFailure(ex);
            }
        }
    }

    /**
     * Queue runnable to send a REGISTRATIONQUERY POST request to the server.
     */
    public void sendRegistrationQuery(OperationCallback callback)
    {
        if (this.config.debugLogging)
        {
            Log.d("RDCFramework", "NetworkQueue: sendRegistrationQuery");
        }

        // A query still waiting in the queue is replaced. The dropped query's callback is never
        // called; only the newest one is.
        this.removeQueuedRunnable(RegistrationQueryOperation.class);

        this.executors.networkIO().execute(new RegistrationQueryOperation(callback));
    }

    /**
     * Queue runnable to send a REGISTRATIONGETEUA POST request to the server.
     */
    public void sendRegistrationGetEua(OperationCallback callback)
    {
        if (this.config.debugLogging)
        {
            Log.d("RDCFramework", "NetworkQueue: sendRegistrationGetEUA");
        }

        this.removeQueuedRunnable(RegistrationGetEuaOperation.class);

        // If already registered and lastError is set, just call onSuccess()
        if (this.config.accountStatus == DepositModel.AccountStatus.REGISTERED &&
                this.config.lastError != null)
        {
            // No request is sent in this case, and onSuccess runs on the calling thread before
            // this method returns.
            callback.onSuccess();
        }
        else
        {
            this.executors.networkIO().execute(new RegistrationGetEuaOperation(callback));
        }
    }

    /**
     * Queue runnable to send a REGISTRATIONACCEPT POST request to the server.
     */
    public void sendRegistrationAccept(OperationCallback callback)
    {
        if (this.config.debugLogging)
        {
            Log.d("RDCFramework", "NetworkQueue: sendRegistrationAccept");
        }

        this.removeQueuedRunnable(RegistrationAcceptOperation.class);

        this.executors.networkIO().execute(new RegistrationAcceptOperation(callback));
    }

    /*
        Sends the deposit commit to the server. This is a two-phase operation.
        In the first phase, if the deposit is not already initialized, a deposit initialize
        operation will execute first. If successful, the deposit commit operation will
        execute.
     */
    public void sendDepositCommit(Deposit deposit, OperationCallback callback)
    {
        // The deferred DepositCommitTask starts only once the active count reaches zero, so the
        // commit follows every request that has already counted itself as started.
        if (this.config.debugLogging)
        {
            Log.d("RDCFramework", "NetworkQueue: sendDepositCommit");
        }

        // If there's already a commit queued, remove it
        this.removeQueuedRunnable(DepositCommitOperation.class);

        // If there are active requests, trigger this deposit commit once they are complete.
        // If there are none this will commit immediately.

        NetworkManager.getInstance().runWhenIdle(new DepositCommitTask(this, deposit, callback));
    }

    /**
     * Send a delete request to the server.
     * @param deposit The deposit object to delete
     * @param callback For reporting completion
     */
    public void sendDepositDelete(Deposit deposit, OperationCallback callback)
    {
        if (this.config.debugLogging)
        {
            Log.d("RDCFramework", "NetworkQueue: sendDepositDelete");
        }

        // If there's already a delete queued, remove it
        this.removeQueuedRunnable(DepositDeleteOperation.class);

        // The delete waits for the active count to reach zero, then is handed from the main thread
        // to the network executor.
        NetworkManager.getInstance().runWhenIdle(new Runnable()
        {
            @Override
            public void run()
            {
                executors.networkIO().execute(new DepositDeleteOperation(deposit, callback));
            }
        });
    }

    /*
        Create a new deposit with the server. The deposit starts in a "pending" state on the
        server and must be committed (closed, submitted) to be actually sent for processing.
     */
    public void sendDepositInit(Deposit deposit, OperationCallback callback)
    {
        if (this.config.debugLogging)
        {
            Log.d("RDCFramework", "NetworkQueue: sendDepositInit");
        }

        // If there's already a deposit init queued, remove it
        this.removeQueuedRunnable(DepositInitOperation.class);

        // Queued at once without waiting for idle. Callers that need ordering, such as
        // DepositCommitTask and executeItemUpdate, continue from this callback.
        this.executors.networkIO().execute(new DepositInitOperation(deposit, callback));
    }

    /*
        Send a delete request for a deposit item to the server.
        @deposit: The deposit containing the item.
        @page: The deposit item to delete.
        @callback: The callback to report the outcome of the operation.
     */
    public void sendDepositItemDelete(Deposit deposit, ScanPage page, OperationCallback callback)
    {
        if (this.config.debugLogging)
        {
            Log.d("RDCFramework", "NetworkQueue: sendDepositItemDelete");
        }

        // Not deduplicated and not deferred: each call queues its own delete operation.
        this.executors.networkIO().execute(new DepositItemDeleteOperation(deposit, page, callback));
    }

    /**
     * Send a depositItemUpdate request to the server.
     * @param deposit The referenced deposit
     * @param page The deposit item to update
     * @param mode Whether to include the front image, back image, both, or amount only
     * @param callback Called when the item has been updated, or has failed
     */
    public void sendDepositItemUpdate(Deposit deposit, ScanPage page, DepositItemUpdateOperation.ImageMode mode, OperationCallback callback)
    {
        if (this.config.debugLogging)
        {
            Log.d("RDCFramework", "NetworkQueue: sendDepositItemUpdate");
        }

        // Back-image-only and amount-only updates wait until no counted request is active. Every
        // other mode starts immediately.
        switch (mode)
        {
            case BACKIMAGEONLY:
            case AMOUNTONLY:
                // Wait until no requests are active before updating
                NetworkManager.getInstance().runWhenIdle(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        executeItemUpdate(deposit, page, mode, callback);
                    }
                });
                break;
            default:
                executeItemUpdate(deposit, page, mode, callback);
                break;
        }
    }

    private void executeItemUpdate(Deposit deposit, ScanPage page, DepositItemUpdateOperation.ImageMode mode, OperationCallback callback)
    {
        if (this.config.debugLogging)
        {
            Log.d("RDCFramework", String.format("NetworkQueue: sendDepositItemUpdateExec %s item #%d", mode.toString(), page.getTimestamp()));
        }

        // Each update gets a fresh UUID as its pendingRequests key, so two updates of the same
        // page are tracked separately.
        UUID uuid = UUID.randomUUID();

        try
        {
            // Tracked before any init, so isItemInFlight reports the page as busy while its
            // deposit is still being created.
            this.trackRequest(uuid, page);

            if (!deposit.isInitialized())
            {
                final OperationCallback finalCallback = callback;
                // The deposit is created first. The update, carrying the same UUID, is queued only
                // after init succeeds.
                this.sendDepositInit(deposit, new OperationCallback()
                {
                    @Override
                    public void onSuccess()
                    {
                        executors.networkIO().execute(new DepositItemUpdateOperation(deposit, page, mode, uuid, finalCallback));
                    }

                    @Override
                    public void onFailure(final Exception exception)
                    {
                        // The update will never run, so its tracking entry is removed here;
                        // otherwise the page would keep reading as in flight.
                        untrackRequest(uuid);

                        // Marks each image slot that was to be uploaded with "ConnectionError".
                        // Modes not listed, such as amount-only, change no image.
                        switch (mode)
                        {
                            case BACKIMAGEONLY:
                                page.addBackImage("ConnectionError");
                                break;
                            case FRONTIMAGEONLY:
                                page.addFrontImage("ConnectionError");
                                break;
                            case ALL:
                                page.addFrontImage("ConnectionError");
                                page.addBackImage("ConnectionError");
                                break;
                            default:
                                break;
                        }

                        // The model receives the page in every mode, including modes that changed
                        // no image.
                        config.updateDepositItem(page, mode);
                    }
                });
            }
            else
            {
                this.executors.networkIO().execute(new DepositItemUpdateOperation(deposit, page, mode, uuid, callback));
            }
        }
        catch (Exception e)
        {
            // Exceptions from tracking or from starting init are only printed; the callback is not
            // called on this path.
            e.printStackTrace();
        }
    }

    /**
     * Returns the counter directly; pendingCount is the observable form of the same value.
     */
    public int getActiveCount()
    {
        return this.activeCount;
    }

    public LiveData<Integer> getPendingCount()
    {
        return this.pendingCount;
    }

    /**
     * Queue runnable to send a DEPOSITREPORT POST request to the server.
     */
    public void sendDepositReport(long depositId, String authorization, JsonCallback callback)
    {
        if (this.config.debugLogging)
        {
            Log.d("RDCFramework", "NetworkQueue: sendDepositReport");
        }

        // Each call queues its own report operation with no deduplication.
        this.executors.networkIO().execute(new DepositReportOperation(depositId, authorization, callback));
    }

    /**
     * Queue runnable to send a held-for-review delete request to the server.
     */
    public void sendHeldForReviewDelete(AuthSession session, long depositId, OperationCallback callback)
    {
        if (this.config.debugLogging)
        {
            Log.d("RDCFramework", "NetworkQueue: sendHeldForReviewDelete");
        }

        this.executors.networkIO().execute(new HeldForReviewDeleteOperation(session, depositId, callback));
    }

    /**
     * Queue runnable to send a HISTORY HISTORYAUDITQUERY POST request to the server.
     */
    public void sendHistoryAuditQuery(OperationCallback callback)
    {
        if (this.config.debugLogging)
        {
            Log.d("RDCFramework", "NetworkQueue: sendAuditQuery");
        }

        // Dropping a waiting query first keeps at most one history query queued. The new query's
        // constructor then counts itself.
        this.removeQueuedRunnable(HistoryAuditQuery.class);

        this.executors.networkIO().execute(new HistoryAuditQuery(callback));
    }

    /**
     * Verify the certificate pinning of the connection provided. If successful, the transaction
     * should be allowed to continue - the host allowed a pinned certificate and is valid.
     * @param connection The HTTPS connection between the client and the server
     * @return True if the connection is using a pinned certificate; false otherwise.
     */
    public boolean checkCertificatePinning(HttpsURLConnection connection)
    {
        try
        {
            DepositModel config = DepositModel.getInstance();

            // If there are no pinned certificate values, pass the connection through
            if (config.certificatePins.size() == 0)
            {
                // With no pins configured, every connection passes. This matches getInstance
                // skipping trust-manager setup in the same case.
                return true;
            }

            // If the pinning expiry date has passed, do not block the request.

            if (config.lastSync != null)
            {
                Date now = new Date();

                // lastSync acts as a cut-off. Once the current time is past it, pins are not
                // compared and the connection is accepted with a warning.
                if (config.lastSync.before(now))
                {
                    Log.w("RDCFramework", String.format("Certificate validation: pinning check DISABLED due to expiry %s", config.lastSync.toString()));
                    return true;
                }
            }

            String host = connection.getURL().getHost();

            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            Certificate[] serverCertificates = connection.getServerCertificates();
            // Copies into a typed X509Certificate array. A non-X.509 entry raises
            // ArrayStoreException, which the catch below turns into false.
            X509Certificate[] certificates = Arrays.copyOf(serverCertificates,
                    serverCertificates.length,
                    X509Certificate[].class);

            // Validates the server chain for this host against the default trust store and returns
            // the chain it built. An untrusted chain throws and ends in the catch with a false
            // result.
            List list = this.trustManagerExtensions.checkServerTrusted(certificates, "RSA", host);

            Iterator iterator = list.iterator();

            while (iterator.hasNext())
            {
                X509Certificate certificate = (X509Certificate) iterator.next();

                byte[] keyBytes = certificate.getPublicKey().getEncoded();
                // digest() resets the MessageDigest after each call, so each certificate's public
                // key is hashed on its own. A pin is Base64 of the SHA-256 of the encoded key,
                // with no line breaks.
                digest.update(keyBytes, 0, keyBytes.length);
                String digestValue = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);

                // One matching key anywhere in the validated chain, leaf or root, is enough to
                // accept the connection.
                if (config.certificatePins.contains(digestValue))
                {
                    if (config.debugLogging)
                    {
                        Log.d("RDCFramework", String.format("NetworkQueue certificate pinning Ok %s", host));
                    }

                    return true;
                }
            }

            // Reached when the chain validated but none of its keys matched a pin.
            Log.e("RDCFramework", String.format("NetworkQueue certificate pinning violation %s", host));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Every failure path, including exceptions, returns false.
        return false;
    }

    /**
     * Check if an item is currently in flight
     * @param page The item to look for
     * @return True if a tracked request holds an item with the same timestamp
     */
    public boolean isItemInFlight(ScanPage page)
    {
        synchronized (NetworkManager.class)
        {
            for (Object scanPage : this.pendingRequests.values())
            {
                // Pages are matched by timestamp, not by object identity, so a copy of a tracked
                // page also counts as in flight.
                if (((ScanPage)scanPage).getTimestamp() == page.getTimestamp())
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Downloads a PDF from the server and saves it to a private file directory.
     * @param url The absolute URL of the PDF
     * @param callback Called when the operation completes, with a file handle to the PDF on success
     */
    public void downloadPdf(final String url, final FileCallback callback)
    {
        if (this.config.debugLogging)
        {
            Log.d("RDCFramework", String.format("NetworkQueue: getPDF %s", url));
        }

        this.executors.networkIO().execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    byte[] buffer = new byte[1024 * 64];
                    Context context = config.getContext();

                    String[] uriComponents = url.split("/");
                    // The file name is the last path segment of the URL. For example, a URL ending
                    // in /reports/r1.pdf saves as r1.pdf and replaces any earlier file of that
                    // name.
                    String filename = (uriComponents.length > 0) ? uriComponents[uriComponents.length - 1] : "RDC_REPORT.pdf";

                    // Create the output directory
                    File directory = new File(context.getFilesDir(), "pdf");

                    if (!directory.exists())
                    {
                        // mkdir creates only the pdf folder, inside the app's files directory.
                        directory.mkdir();
                    }

                    // Create the output file
                    File file = new File(directory, filename);

                    // Create the inbound stream
                    URL location = new URL(url);
                    URLConnection conn = location.openConnection();
                    InputStream input = conn.getInputStream();
                    InputStream bufferedInput = new BufferedInputStream(input);

                    OutputStream fileOutput = new BufferedOutputStream(new FileOutputStream(file));

                    int written;
                    // read returns -1 at end of stream, which ends the loop. A blocking read into
                    // a non-empty buffer never returns 0.
                    while ((written = bufferedInput.read(buffer)) > 0)
                    {
                        fileOutput.write(buffer, 0, written);
                    }

                    input.close();
                    fileOutput.close();

                    // Called on the network executor thread after both streams are closed.
                    callback.onSuccess(file);
                    return;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Any failure, including one partway through the copy, goes to the callback. A
                    // partly written file is left in the pdf directory.
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Delete previously fetched PDFs.
     */
    public void deleteCachedPdfs()
    {
        // Runs on the disk executor, not the network one.
        this.executors.diskIO().execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Context context = config.getContext();
                    File[] files = new File(context.getFilesDir(), "pdf").listFiles();

                    // listFiles returns null when the pdf directory does not exist. requireNonNull
                    // then throws, and the catch ends the run with nothing deleted.
                    for (File file : Objects.requireNonNull(files))
                    {
                        // The extension check ignores case, so both .pdf and .PDF files are
                        // removed; other files stay.
                        if (file.getName().toUpperCase().endsWith(".PDF"))
                        {
                            file.delete();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void trackRequest(UUID uuid, ScanPage page)
    {
        synchronized (NetworkManager.class)
        {
            // Keyed by UUID, so one page can appear under several concurrent updates.
            this.pendingRequests.put(uuid, page);
        }
    }

    protected void untrackRequest(UUID uuid)
    {
        synchronized (NetworkManager.class)
        {
            this.pendingRequests.remove(uuid);
        }
    }

    /**
     * Called from child runnables, indicating that the request has started.
     */
    public void onRequestStarted()
    {
        synchronized (NetworkManager.class)
        {
            // postValue delivers on the main thread later, and only the latest of several quick
            // posts is seen. Observers may therefore skip intermediate counts, while activeCount
            // itself stays exact.
            this.pendingCount.postValue(++this.activeCount);
        }
    }

    /**
     * Called from child runnables, indicating that the request has finished (regardless of result).
     */
    public void onRequestFinished()
    {
        synchronized (NetworkManager.class)
        {
            // Pairs with onRequestStarted. Each counted operation must call it exactly once, which
            // HistoryAuditQuery does from its finally block.
            this.pendingCount.postValue(--this.activeCount);
        }
    }

    /**
     * Runs the given runnable once the active request count drops to zero, observing the
     * count from the main thread.
     * @param runnable the queued runnable
     */
    protected void runWhenIdle(Runnable runnable)
    {
        // observeForever must be called on the main thread, so the registration is posted there.
        AppExecutors.getInstance().mainThread().execute(new Runnable()
        {
            public void run()
            {
                synchronized (NetworkManager.class)
                {
                    // A new observer is given the current value at once, so if the count is
                    // already zero the runnable runs right away. Otherwise it runs on the first
                    // later zero.
                    pendingCount.observeForever(new Observer<Integer>()
                    {
                        public void handleCount(Integer activeCount)
                        {
                            if (activeCount == 0)
                            {
                                // Removed before running, so the runnable fires only once even if
                                // the count later returns to zero. It runs on the main thread, and
                                // callers hand the real network work back to the executor.
                                pendingCount.removeObserver(this);
                                runnable.run();
                            }
                        }

                        @Override
                        public void onChanged(Integer t)
                        {
                            handleCount(t);
                        }
                    });
                }
            }
        });
    }
}
