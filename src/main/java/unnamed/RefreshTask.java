/*
 * TimerTask that calls onHide on its scene at each tick scheduled by MainCanvas.setScene.
 */
package unnamed;

import java.util.TimerTask;

public final class RefreshTask extends TimerTask 
{
	private BaseCanvas scene;

	public final void run() 
	{
                this.scene.onHide();
	}

	public RefreshTask(MainCanvas canvas, BaseCanvas scene) 
	{
		this.scene = scene;
	}
}
