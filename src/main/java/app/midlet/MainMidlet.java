package app.midlet;

import com.sincetimes.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Game;

/**
 * The midlet. This is the program's entry point.
 */

public class MainMidlet extends MIDlet {
	
	/**
	 * Static, so the billing check runs once per process and is skipped on every resume after a
	 * pause; it is set only after the check passes.
	 */
	private static boolean isMasTrialStarted = false;
	
	/**
	 * The game canvas, also run as the game thread.
	 */
	
	public Game canvas;
	
	/**
	 * The application paused flag.
	 */
	
	public static boolean paused;
	public static MainMidlet instance;
	
	/**
	 * Creates the midlet. Creates the main Canvas, sets it to be displayed and starts its thread.
	 */
	
	public MainMidlet() {
		instance = this;
		
		this.canvas = new Game(this);
		
		Display.getDisplay(this).setCurrent(canvas);
		(new Thread(this.canvas)).start();
	}
	
	protected void startApp() throws MIDletStateChangeException {
		
		// The billing check runs only on the first start.
		if(!isMasTrialStarted) {
			if(!TrialOnLaunches.checkOnLaunchesBilling(this)) {
				// A failed check ends the midlet here, so onStartApp never runs and paused keeps
				// its previous value.
				notifyDestroyed();
				return;
			}
			isMasTrialStarted = true;
		}
		
		onStartApp();
	}

	public final void onStartApp() throws MIDletStateChangeException {
		
		// The camera is reset only when resuming from a pause; on the first start paused is still
		// false.
		if((this.canvas != null) && (paused)) {
			this.canvas.setCamera(0, 0);
		}
		
		paused = false;
	}
	
	public final void pauseApp() {
		
		if(this.canvas != null) {
			this.canvas.pause();
		}
		
		// Set before Game.shutdown so the flag already reads true while shutdown runs.
		paused = true;
		Game.shutdown();
	}
	
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		canvas = null;
	}
	
}
