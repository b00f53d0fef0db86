/*
 * Timer task that calls checkKeepAlive on its SessionClient at each run, but only while that
 * client's state equals 5.
 */
package unnamed;

import java.util.TimerTask;

public final class StateCheckTask extends TimerTask
{
	private final SessionClient owner;
	
	public StateCheckTask(SessionClient owner)
	{
		super();
		
		this.owner = owner;
	}
	
	public final void run()
	{
		if (SessionClient.getState(this.owner) == 5)
		{
			this.owner.checkKeepAlive();
		}
	}
}
