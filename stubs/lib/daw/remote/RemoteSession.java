// Stand-in for the remote-session class of an outside library that is not in the tree; it holds
// only what ControlSurface calls (setUpdateMode before another activity comes to the front).
package lib.daw.remote;

public class RemoteSession {

	private int updateMode;

	public void setUpdateMode(int mode) {
		updateMode = mode;
	}

	public int getUpdateMode() {
		return updateMode;
	}
}
