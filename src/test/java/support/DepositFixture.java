/*
 * Resets the deposit framework's static singletons between tests and drives it under Robolectric.
 * start() waits for earlier network work to finish, closes and nulls the database, model and
 * network manager instances, resets two static DepositFragment flags, and returns a model aimed at
 * the shared RdcStubServer. The await helpers poll while idling the main looper, so LiveData posts
 * and main-thread callbacks run on the test thread; onDisk, awaitValue and capture all build on
 * await. Call start() before capture, because capture uses the shared server and the singleton
 * model and network manager.
 */
package support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.attrs.AppExecutors;
import app.deposit.DepositItemUpdateOperation;
import app.deposit.NetworkManager;
import app.scan.Deposit;
import app.scan.ScanPage;
import app.scan.AuthSession;
import app.scan.DepositModel;

import com.alvetec.rdcframework.model.RDCDatabase;

import device.AndroidKeyStoreStub;
import rdcserver.RdcStubServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import deposit.ui.DepositFragment;

/**
 * Starts the deposit framework as the host does (model context, server URL, accounts) against
 * the stand-in RDC server, with fresh singletons for each test.
 */
public final class DepositFixture {
    /**
     * Created once and kept in this static field, so every later start() reuses the same running
     * server and the items it already stores; DepositScreen also reads its base URL from here.
     */
    public static RdcStubServer server;

    public static DepositModel start() throws Exception {
        AndroidKeyStoreStub.install();
        if (server == null) {
            server = new RdcStubServer();
            server.start();
        }
        // The last test's requests finish first: they report to the network manager they started with.
        ThreadPoolExecutor network = (ThreadPoolExecutor) AppExecutors.getInstance().networkIO();
        // Polling goes through await, so callbacks that those requests post to the main looper
        // keep draining while they finish.
        await(() -> network.getActiveCount() == 0 && network.getQueue().isEmpty());
        // clear hands back the previous test's database after its static reference is already
        // nulled; it is null when no earlier test opened one.
        RDCDatabase database = (RDCDatabase) clear(RDCDatabase.class, "instance");
        if (database != null) {
            database.close();
        }
        clear(DepositModel.class, "instance");
        clear(NetworkManager.class, "instance");
        // These static flags outlive each test, so they go back to false here; if a field is
        // renamed, getDeclaredField throws NoSuchFieldException and start() fails.
        Field prompt = DepositFragment.class.getDeclaredField("registrationPromptShown");
        prompt.setAccessible(true);
        prompt.setBoolean(null, false);
        Field autoMode = DepositFragment.class.getDeclaredField("autoMode");
        autoMode.setAccessible(true);
        autoMode.setBoolean(null, false);
        // The context is set before getInstance is called on the singleton field cleared above.
        DepositModel.setContext(RuntimeEnvironment.getApplication());
        DepositModel model = DepositModel.getInstance();
        // Points the model's requests at the RdcStubServer's base URL instead of whatever the
        // model set.
        model.serverURL = server.baseUrl();
        return model;
    }

    /**
     * Reads a static field reflectively, sets it to null and returns what it held so the caller
     * can dispose of it; passing null as the target works only because the field is static.
     */
    private static Object clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }

    /**
     * Fields match one account entry of DepositScreen.parameters for the same member (requestor,
     * routing, session, mac, names, timestamp), except that the account is passed in here while
     * DepositScreen always uses "S" + member.
     */
    public static AuthSession account(String member, String account) {
        AuthSession session = new AuthSession();
        session.requestor = "cydalor";
        session.session = "session-" + member;
        session.routing = "211391825";
        session.member = member;
        session.account = account;
        session.mac = "mac-" + member;
        session.userName = "Member " + member;
        session.userEmail = member + "@example.org";
        session.accountTitle = "Share Savings";
        session.timestamp = 1765800000L;
        return session;
    }

    /** Records how an operation ended. */
    public static final class Outcome implements NetworkManager.OperationCallback {
        /**
         * Volatile because the callback may run on another thread; success stays null until a
         * callback runs, which is what await() polls for.
         */
        public volatile Boolean success;
        public volatile Exception failure;

        @Override public void onSuccess() { success = true; }
        /**
         * failure is written before success, so a reader that sees success == false through the
         * volatile read also sees the exception.
         */
        @Override public void onFailure(Exception exception) { failure = exception; success = false; }

        public Outcome await() throws InterruptedException {
            DepositFixture.await(() -> success != null);
            return this;
        }

        /** Sends an operation with a new Outcome as its callback and waits for it. */
        public static Outcome of(Consumer<NetworkManager.OperationCallback> send) throws InterruptedException {
            Outcome outcome = new Outcome();
            // send must hand this callback to the operation; if the operation never calls back,
            // await fails the test with "timed out".
            send.accept(outcome);
            return outcome.await();
        }
    }

    /** Pumps the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // A condition that is already true skips the loop and the deadline check, and returns
        // after one idle.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the shadow main looper runs tasks posted to the main thread, such as LiveData
            // updates and operation callbacks, that the condition may depend on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle so work posted by whatever made the condition true has run before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Observes the LiveData until it has a value that the condition accepts. */
    public static <T> T awaitValue(LiveData<T> data, Predicate<T> condition) throws InterruptedException {
        AtomicReference<T> last = new AtomicReference<>();
        // The observer keeps only the latest value, so values that fail the condition are simply
        // overwritten; observeForever needs no lifecycle owner, and the finally removes it even on
        // timeout.
        Observer<T> observer = last::set;
        data.observeForever(observer);
        try {
            // A null value never passes, so the condition is never tested with null.
            await(() -> last.get() != null && condition.test(last.get()));
            return last.get();
        } finally {
            data.removeObserver(observer);
        }
    }

    /** Runs the call on the database thread, as the model does, and returns its result. */
    public static <T> T onDisk(Callable<T> call) throws Exception {
        // The future carries the call's result or whatever it threw; result.get() rethrows a
        // failure wrapped in ExecutionException.
        CompletableFuture<T> result = new CompletableFuture<>();
        AppExecutors.getInstance().diskIO().execute(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // Waiting through await rather than blocking on get() keeps the main looper pumped while
        // the disk task runs.
        await(result::isDone);
        return result.get();
    }

    /**
     * The member's check captured on both sides and sent to the server as the camera screen does,
     * then its amount entered; the deposit must exist.
     */
    public static Deposit capture(AuthSession session, double amount) throws Exception {
        DepositModel model = DepositModel.getInstance();
        NetworkManager network = NetworkManager.getInstance();
        // Waits until the session's deposit has at least one item and takes the last one as the
        // check to fill in.
        Deposit deposit = awaitValue(model.getDepositItems(session), d -> d.items.size() >= 1);
        ScanPage item = deposit.items.get(deposit.items.size() - 1);
        // Each side gets a PNG and a JPEG of different shades; this first pair goes to
        // saveItemImagesChecked and the second to saveItemImages, and the wait below needs the
        // item to report hasOriginalSize.
        model.saveItemImagesChecked(item, checkImage(40, Bitmap.CompressFormat.PNG), checkImage(90, Bitmap.CompressFormat.JPEG));
        model.saveItemImages(item, checkImage(60, Bitmap.CompressFormat.PNG), checkImage(120, Bitmap.CompressFormat.JPEG));
        // The item is looked up by its timestamp in each delivered Deposit rather than read from
        // the earlier item object.
        Deposit saved = awaitValue(model.getDepositItems(session), d -> d.findItem(item.getTimestamp()).hasOriginalSize());
        // Front and back go up as two separate updates, front first, each awaited and required to
        // succeed before the deposit is expected to be initialized.
        assertTrue(Outcome.of(cb -> network.sendDepositItemUpdate(saved, item, DepositItemUpdateOperation.ImageMode.FRONTIMAGEONLY, cb)).success);
        assertTrue(Outcome.of(cb -> network.sendDepositItemUpdate(saved, item, DepositItemUpdateOperation.ImageMode.BACKIMAGEONLY, cb)).success);
        Deposit sent = awaitValue(model.getDepositItems(session), Deposit::isInitialized);
        model.updateDepositItemAmount(sent, sent.findItem(item.getTimestamp()), amount);
        // Waits until the server stores an item of this deposit with exactly this amount and the
        // network manager has no active operation, so the upload is finished before the model is
        // read.
        await(() -> server.itemsOf(sent.getId()).stream().anyMatch(stored -> stored.amount == amount) && network.getActiveCount() == 0);
        // The amount is read back through getPaperWidth, so this returns only once the model's
        // copy of the item shows the entered amount.
        return awaitValue(model.getDepositItems(session), d -> d.findItem(item.getTimestamp()).getPaperWidth() == amount);
    }

    /** A check side as a camera would give it: landscape, encoded as PNG or JPEG. */
    public static byte[] checkImage(int shade, Bitmap.CompressFormat format) {
        // A 1200 x 540 landscape bitmap filled with one grey, the shade used for red, green and
        // blue (so 0 to 255); different shades make front and back images differ. Quality 90
        // affects only JPEG, since PNG is lossless.
        Bitmap bitmap = Bitmap.createBitmap(1200, 540, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(shade, shade, shade));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }
}
