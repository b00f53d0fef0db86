/*
 * Full-screen GameCanvas that forwards painting and key events to the current BaseCanvas scene.
 * When the scene's level is positive, it also refreshes the scene on a Timer with that period.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas
{
	private static int frameCount;
	private boolean shown;
	public BaseCanvas scene;
        public Timer ticker;

	public final void sizeChanged(int width, int height) 
	{
	}

	public final boolean isShown() 
	{
		return shown;
	}

	public MainCanvas() 
	{
		super(false);
		((Canvas) this).setFullScreenMode(true);
	}

	public final void showNotify() 
	{
		shown = true;
	}

	public final void hideNotify() 
	{
		shown = false;
	}

	public final void paint(Graphics g) 
	{
		if(scene != null)
		{
			try
			{
				scene.paint(g);
			}
			catch(Throwable ignored)
			{
			}
		}
                // frameCount is static, so across all canvases every twentieth paint, starting
                // with the first, calls System.gc.
                if ((frameCount % 20) == 0)
                    System.gc();
                frameCount++;
	}

	public final void setScene(BaseCanvas scene) 
	{
		// The old timer is cancelled before the scene changes, so no task keeps refreshing the
		// previous scene.
		if(this.ticker != null)
		{
			this.ticker.cancel();
			this.ticker = null;
		}

                this.scene = scene;
		if(this.scene != null && this.scene.level > 0)
		{
			this.ticker = new Timer();
			// level is both the delay and the period in milliseconds; for example, 500 calls
			// onHide on the scene twice a second.
			this.ticker.schedule(new RefreshTask(this, this.scene), this.scene.level, this.scene.level);
		}
	}

	public final void keyPressed(int keyCode) 
	{
		// Every key press restarts the session timer before the scene receives it.
		AppController.current.session.refreshTimer();
		
		if (scene != null) 
		{
			scene.onShow(keyCode);
		}
	}

	public final void keyReleased(int keyCode) 
	{
		if (scene != null) 
		{
			scene.onPointer(keyCode);
		}
	}

	public final void keyRepeated(int keyCode) 
	{
		if (scene != null) 
		{
			scene.onKey(keyCode);
		}
	}
}
