/*
 * Background poller started by FileDialogView's refresh button: once a second it lists the owner's
 * current directory, and when that holds more names than the snapshot taken at start it posts a
 * DirectoryChangeHandler to the UI thread and ends.
 */
package de.sydalin.utils;

class DirectoryWatcher implements Runnable {

	final FileDialogView owner;
	final long startTime;
	final String[] initialNames;
	final int mode;

	DirectoryWatcher(FileDialogView owner, long startTime, String[] initialNames, int mode) {
		this.owner = owner;
		this.startTime = startTime;
		this.initialNames = initialNames;
		this.mode = mode;
	}

	@Override
	public void run() {

		while (true) {
			// Break loop when 20 seconds passed or the view was stopped.
			if (System.currentTimeMillis() - startTime >= 20000 || owner.stopped)
				break;

			try {
				Thread.sleep(1000);

				final String[] currentNames = owner.currentDir.list();

				// Only a higher count is treated as a change; exceptions, such as a null listing,
				// are swallowed and polling continues.
				if (currentNames.length <= initialNames.length) {
					continue;
				}

				// Run in UI thread.
				owner.post(new DirectoryChangeHandler(this, currentNames));

				break;

			} catch (Exception ignored) { }
		}
	}
}
