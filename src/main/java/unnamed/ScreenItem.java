/*
 * A canvas that paints nothing and only carries a reference to a Displayable.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ScreenItem extends BaseCanvas {

    public Displayable displayable;

    public final void paint(Graphics g) {}

    public ScreenItem(Displayable displayable) {
        this.displayable = displayable;
    }
}
