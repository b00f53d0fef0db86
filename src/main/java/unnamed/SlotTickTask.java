/*
 * Timer step that, while holding FormItem.indicatorFlags, flips each of the first four flags
 * between -1 and -2, counts values above 1 down by one, always calls toggleShift(1), and calls
 * refreshIndicators only when a flag changed.
 */
package unnamed;

import java.util.TimerTask;

public final class SlotTickTask extends TimerTask {
    public final void run() {
        synchronized (FormItem.indicatorFlags) {
            boolean changed = false;

            for (int i = 0; i < 4; ++i) {
                if (FormItem.indicatorFlags[i] == -1) {
                    FormItem.indicatorFlags[i] = -2;
                    changed = true;
                } else if (FormItem.indicatorFlags[i] == -2) {
                    FormItem.indicatorFlags[i] = -1;
                    changed = true;
                } else if (FormItem.indicatorFlags[i] > 1) {
                    FormItem.indicatorFlags[i]--;
                    changed = true;
                }
            }

            FormItem.toggleShift(1);
            if (changed) {
                FormItem.refreshIndicators();
            }
        }
    }
}
