/*
 * Runs on the UI thread after the watcher sees more directory entries, and for each name missing
 * from the watcher's first snapshot it either opens that entry or checks its list row.
 */
package de.sydalin.utils;

class DirectoryChangeHandler implements Runnable {

	final DirectoryWatcher watcher;
	final String[] currentNames;

	DirectoryChangeHandler(DirectoryWatcher watcher, String[] currentNames) {
		this.watcher = watcher;
		this.currentNames = currentNames;
	}

	@Override
	public void run() {

		try {
			// In mode 2 the current directory is reopened first, so the list is rebuilt before the
			// new row is checked.
			if (watcher.mode == 2) {
				watcher.owner.onItemChosen(watcher.owner.currentDir);
			}

			for (int c = 0; c < currentNames.length; c++) {
				boolean contains = false;

				for (int o = 0; o < watcher.initialNames.length; o++) {
					if (currentNames[c].equals(watcher.initialNames[o])) {
						contains = true;
					}
				}

				if (!contains) {
					// Open or select the new file or directory.
					if (watcher.mode == 1) {
						watcher.owner.onItemChosen(watcher.owner.currentDir.listFiles()[c]);
					} else {
						// Below the root the index is shifted by one for the leading "../" row.
						if (watcher.owner.currentDir.equals(watcher.owner.rootDir)) {
							watcher.owner.listView.setItemChecked(c, true);
						} else {
							watcher.owner.listView.setItemChecked(c + 1, true);
						}
						watcher.owner.updateButtonTints(true);
					}
				}
			}

		} catch (Exception ignored) { }

	}
}
