/*
 * Robolectric tests that drive NetworkManager against a stub RDC server from DepositFixture and
 * check both the DepositModel state and the server's records. Native graphics mode lets real
 * Bitmaps be built for the captured check images. Each test uses its own member id, selects that
 * account and waits for its status before sending requests. Most calls go through Outcome, which
 * passes a callback and holds the success flag and the failure.
 */
package app.deposit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static support.DepositFixture.account;
import static support.DepositFixture.await;
import static support.DepositFixture.awaitValue;
import static support.DepositFixture.checkImage;
import static support.DepositFixture.server;

import android.graphics.Bitmap;

import app.scan.AuthSession;
import app.scan.Deposit;
import app.scan.DepositHeader;
import app.scan.DepositHistoryItem;
import app.scan.DepositModel;
import app.scan.RDCKeyStore;
import app.scan.ScanPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import rdcserver.RdcStubServer;
import support.DepositFixture;
import support.DepositFixture.Outcome;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DepositServerJobsTest {
    private DepositModel model;
    private NetworkManager network;

    @Before
    public void setUp() throws Exception {
        // A fresh model for each test; the network manager comes from getInstance and is shared.
        model = DepositFixture.start();
        network = NetworkManager.getInstance();
    }

    private AuthSession select(String member, DepositModel.AccountStatus expected) throws Exception {
        // The second value, "S" plus the id, is what the key-store test later expects back from
        // RDCKeyStore.
        AuthSession session = account(member, "S" + member);
        ArrayList<AuthSession> accounts = new ArrayList<>();
        accounts.add(session);
        model.setAccounts(accounts);
        model.setSelectedAccountIndex(0);
        // Waiting for both the expected status and zero active requests means the next request
        // starts with nothing outstanding.
        await(() -> model.accountStatus == expected && network.getActiveCount() == 0);
        return session;
    }

    private Deposit capturedDeposit(AuthSession session, double amount) throws Exception {
        // Makes sure a deposit header exists before capture adds a check to it.
        model.createDepositIfMissing();
        return DepositFixture.capture(session, amount);
    }

    @Test
    public void unregisteredMemberReadsTheAgreementAndAcceptsIt() throws Exception {
        select("1001", DepositModel.AccountStatus.UNREGISTERED);

        assertTrue(Outcome.of(cb -> network.sendRegistrationGetEua(cb)).success);
        // The agreement text comes back through model.lastError.
        assertTrue(model.lastError.contains("End-User Agreement"));

        assertTrue(Outcome.of(cb -> network.sendRegistrationAccept(cb)).success);
        assertEquals(DepositModel.AccountStatus.REGISTERED, model.accountStatus);
        assertEquals(RdcStubServer.REGISTERED, server.statusOf("1001"));
        assertEquals(5000, model.depositLimit, 0.001);
    }

    @Test
    public void checkImagesAndAmountReachTheServerAndTheDepositCommits() throws Exception {
        server.setStatus("1002", RdcStubServer.REGISTERED);
        AuthSession session = select("1002", DepositModel.AccountStatus.REGISTERED);
        Deposit stored = capturedDeposit(session, 125.50);
        assertTrue(stored.isComplete());

        Outcome commit = new Outcome();
        network.sendDepositCommit(stored, commit);
        assertTrue(commit.await().success);
        // A successful commit records the deposit id and the server's disposition in the model,
        // and the server history gets one row with the captured amount.
        assertEquals(stored.getId(), model.pendingDepositId);
        assertEquals("Accepted", model.depositDisposition);
        List<RdcStubServer.HistoryRow> rows = server.historyOf("1002");
        assertEquals(1, rows.size());
        assertEquals(125.50, rows.get(0).amount, 0.001);
    }

    @Test
    public void aDeletedCheckLeavesTheServerDeposit() throws Exception {
        server.setStatus("1003", RdcStubServer.REGISTERED);
        AuthSession session = select("1003", DepositModel.AccountStatus.REGISTERED);
        Deposit initialized = capturedDeposit(session, 20);

        Outcome delete = new Outcome();
        // Removing the only check on the server first makes the commit fail with a message about
        // the total.
        network.sendDepositItemDelete(initialized, initialized.items.get(0), delete);
        assertTrue(delete.await().success);

        Outcome commit = new Outcome();
        network.sendDepositCommit(initialized, commit);
        assertFalse(commit.await().success);
        assertTrue(commit.failure.getMessage().contains("total"));
    }

    @Test
    public void historyListsDepositsOpensAReportAndDeletesAHeldDeposit() throws Exception {
        server.setStatus("1004", RdcStubServer.REGISTERED);
        AuthSession session = select("1004", DepositModel.AccountStatus.REGISTERED);
        Deposit deposit = capturedDeposit(session, 3000);
        // This amount makes the stub server hold the deposit for review, unlike the 125.50 deposit
        // accepted above. The failure is the assertion message, so a broken commit shows its
        // cause.
        Outcome held = Outcome.of(cb -> network.sendDepositCommit(deposit, cb));
        assertTrue(String.valueOf(held.failure), held.success);
        assertEquals("Held for Review", model.depositDisposition);
        model.createDepositIfMissing();

        assertTrue(Outcome.of(cb -> network.sendHistoryAuditQuery(cb)).success);
        // The audit query fills the local history table, and awaitValue waits until the LiveData
        // shows the single row.
        List<DepositHistoryItem> history = awaitValue(model.getQueuedItems(session), rows -> rows.size() == 1);
        DepositHistoryItem row = history.get(0);
        assertEquals("Held for Review", row.status);
        assertEquals(1, (int) model.heldDepositCount.getValue());

        // Each callback stores either the JSON or the exception; after await, a failure makes the
        // cast below throw and fails the test.
        AtomicReference<Object> report = new AtomicReference<>();
        network.sendDepositReport(row.depositId, row.status, new NetworkManager.JsonCallback() {
            @Override public void onSuccess(JSONObject json) { report.set(json); }
            @Override public void onFailure(Exception exception) { report.set(exception); }
        });
        await(() -> report.get() != null);
        String url = ((JSONObject) report.get()).getString("URL");
        AtomicReference<Object> pdf = new AtomicReference<>();
        network.downloadPdf(url, new NetworkManager.FileCallback() {
            @Override public void onSuccess(File file) { pdf.set(file); }
            @Override public void onFailure(Exception exception) { pdf.set(exception); }
        });
        await(() -> pdf.get() != null);
        // A PDF file begins with the bytes "%PDF".
        assertTrue(new String(Files.readAllBytes(((File) pdf.get()).toPath())).startsWith("%PDF"));

        // The server marks the deposit Deleted, and the local history then empties.
        assertTrue(Outcome.of(cb -> network.sendHeldForReviewDelete(session, row.depositId, cb)).success);
        assertEquals("Deleted", server.historyOf("1004").get(0).status);
        awaitValue(model.getQueuedItems(session), List::isEmpty);
    }

    @Test
    public void initPushesALocalAmountTheServerDoesNotHave() throws Exception {
        server.setStatus("1006", RdcStubServer.REGISTERED);
        AuthSession session = select("1006", DepositModel.AccountStatus.REGISTERED);
        Deposit deposit = capturedDeposit(session, 20);
        ScanPage edited = deposit.items.get(0);
        // paperWidth is stored in the amount column by PageStore_Impl, so this changes the check's
        // amount from 20 to 35.
        edited.setPaperWidth(35);
        model.updateDepositItem(edited, DepositItemUpdateOperation.ImageMode.AMOUNTONLY);
        // Waits until the stored row shows 35, so the init sends the edited value.
        Deposit local = awaitValue(model.getDepositItems(session), d -> d.items.get(0).getPaperWidth() == 35);

        assertTrue(Outcome.of(cb -> network.sendDepositInit(local, cb)).success);
        // The wait also requires zero active requests, so requests still running after the
        // callback are covered.
        await(() -> network.getActiveCount() == 0 && server.itemsOf(local.getId()).get(0).amount == 35);
    }

    @Test
    public void serverErrorsReachTheCallbacks() throws Exception {
        AuthSession session = select("1007", DepositModel.AccountStatus.UNREGISTERED);
        // Without a mac the server answers "Invalid data". The mac is restored before the delete
        // so that call fails for its own reason.
        session.mac = null;
        Outcome accept = Outcome.of(cb -> network.sendRegistrationAccept(cb));
        assertFalse(accept.success);
        assertEquals("Invalid data", accept.failure.getMessage());
        session.mac = "mac-1007";

        // 4242 names no held deposit of this member.
        Outcome delete = Outcome.of(cb -> network.sendHeldForReviewDelete(session, 4242, cb));
        assertFalse(delete.success);
        assertEquals("The deposit is not held for review", delete.failure.getMessage());

        session.mac = null;
        Outcome agreement = Outcome.of(cb -> network.sendRegistrationGetEua(cb));
        assertFalse(agreement.success);
        assertEquals("Invalid data", agreement.failure.getMessage());

        // with no account selected, a new deposit's commit fails at its init
        model.setSelectedAccountIndex(-1);
        Deposit fresh = new Deposit(new DepositHeader("1007", 0, null, null), new ArrayList<>());
        assertEquals("Invalid state", Outcome.of(cb -> network.sendDepositCommit(fresh, cb)).failure.getMessage());
    }

    @Test
    public void deletesTheServerRefusesAreReportedAsFailures() throws Exception {
        server.setStatus("1008", RdcStubServer.REGISTERED);
        AuthSession session = select("1008", DepositModel.AccountStatus.REGISTERED);
        Deposit deposit = capturedDeposit(session, 20);
        // With the mac cleared, both delete requests fail and the server keeps its one item.
        session.mac = null;

        assertFalse(Outcome.of(cb -> network.sendDepositItemDelete(deposit, deposit.items.get(0), cb)).success);
        assertFalse(Outcome.of(cb -> network.sendDepositDelete(deposit, cb)).success);
        assertEquals(1, server.itemsOf(deposit.getId()).size());
    }

    @Test
    public void theLastAccountSurvivesInTheKeyStore() throws Exception {
        select("1005", DepositModel.AccountStatus.UNREGISTERED);

        String stored = model.getContext().getSharedPreferences(RDCKeyStore.PREFERENCE_FILE_KEY, 0)
                .getString(RDCKeyStore.RDC_SETTING_LASTACCOUNT, null);
        assertNotNull(stored);
        // The raw preference must not contain the plain value, while RDCKeyStore reads it back as
        // "S1005".
        assertFalse(stored.contains("S1005"));
        assertEquals("S1005", new RDCKeyStore(model.getContext()).getSecureSetting(RDCKeyStore.RDC_SETTING_LASTACCOUNT));
    }
}
