package app.scan;

import android.util.Log;

/**
 * Runs inside the transaction opened by DepositInsertTask.
 */
class DepositCreateTask implements Runnable {
	final DepositInsertTask insertTask;

	DepositCreateTask(DepositInsertTask insertTask) {
		this.insertTask = insertTask;
	}

	@Override
	public void run() {
		DepositInsertTask task = insertTask;
		if (task.depositModel.debugLogging) {
			Log.d("RDCFramework", String.format("DepositModel: insertDeposit creating deposit for %s", task.auth.member));
		}

		DepositHeader depositHeader = new DepositHeader(task.auth.member, 0, "", "");
		DepositModel.getDepositDao(task.depositModel).insertHeader(depositHeader);
		// The first page gets timestamp 1, so addItem's last-plus-one numbering continues at 2.
		DepositModel.getImageDao(task.depositModel).createPage(task.auth.member, 1);
	}
}
