/*
 * Runs on the disk executor and wraps DepositCreateTask in one database transaction, passing
 * itself so that step can reach the model and the session.
 */
package app.scan;

class DepositInsertTask implements Runnable {
	final DepositModel depositModel;
	final AuthSession auth;

	DepositInsertTask(DepositModel model, AuthSession auth) {
		this.depositModel = model;
		this.auth = auth;
	}

	@Override
	public void run() {
		DepositModel.getDatabase(depositModel).runInTransaction(new DepositCreateTask(this));
	}
}
