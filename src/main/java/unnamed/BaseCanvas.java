/*
 * Abstract base for screens drawn on the single canvas that ImpsClient.getCanvas returns.
 * Subclasses implement paint and may override the empty show, key, pointer, dismiss and hide
 * hooks. The final helpers ask that shared canvas for repainting, visibility and size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas
{
	public int level;
	
	public abstract void paint(Graphics g);
	
	public void onShow(int direction)
	{}
	
	public void onKey(int keyCode)
	{}
	
	public void onPointer(int x)
	{}
	
	public void dismiss()
	{}

	public void onHide()
	{}
	
	public final void setLevel(int val)
	{
		if (this.level <= val)
		{
			this.level = val;
		}
		else
		{
			this.level = val;
		}
	}
	
	public final void requestRepaint()
	{
		// Only the screen ImpsClient reports as current may repaint, so hidden screens never
		// redraw over it.
		if (this == ImpsClient.getCurrentScreen())
		{
			ImpsClient.getCanvas().repaint();
		}
	}
	
	public final boolean isVisible()
	{
		return ImpsClient.getCanvas().isShown();
	}
	
	public int getCanvasWidth()
	{
		return ImpsClient.getCanvas().getWidth();
	}
	
	public int getCanvasHeight()
	{
		return ImpsClient.getCanvas().getHeight();
	}
}
