/*
 * Abstract screen contract: subclasses supply painting, per-frame update, tick, disposal, key
 * handling and reload, while the active flag and the no-op event, busy and locked defaults are
 * shared.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {

	boolean active = false;
	boolean paused = false;
	boolean visible = false;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public abstract void paint(Graphics g);

	public abstract void update();

	public abstract void paintFrame(Graphics g);

	public abstract void tick();

	public abstract void dispose();

	public void onEvent(int i) {
	}

	public boolean isBusy() {
		return false;
	}

	public boolean isLocked() {
		return false;
	}

	public abstract void handleKey(int key, int action);

	public abstract void reloadScreen();
}
