/*
 * Runs inside the database transaction that DepositInsertTask opens, inserting an empty deposit
 * header for the session's member and that member's first page, with timestamp 1.
 */
package app.scan;

import android.util.Log;

class DepositCreateTask implements Runnable {
	final DepositInsertTask insertTask;

	DepositCreateTask(DepositInsertTask insertTask) {
		this.insertTask = insertTask;
	}

	@Override
	public void run() {
		if (insertTask.depositModel.debugLogging) {
			Log.d("RDCFramework", String.format("DepositModel: insertDeposit creating deposit for %s", insertTask.auth.member));
		}

		DepositHeader depositHeader = new DepositHeader(insertTask.auth.member, 0, "", "");
		DepositModel.getDepositDao(insertTask.depositModel).insertHeader(depositHeader);
		DepositModel.getImageDao(insertTask.depositModel).createPage(insertTask.auth.member, 1);
	}
}
