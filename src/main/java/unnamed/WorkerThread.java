package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.StreamConnection;
import javax.wireless.messaging.MessageConnection;

public class WorkerThread implements Runnable {
	private RequestEncoder owner;
	public int mode;
	public boolean stopped;
	private DataOutputStream output;
	public MessageConnection messageConnection;
	private StreamConnection connection;
	private DataInputStream input;
	public long timestamp;
	public String address;
	public int port;
	public String text;
	private boolean woken;

	public WorkerThread(RequestEncoder owner, int mode) {
		this(mode);
		this.owner = owner;
	}

	public final synchronized void waitFor(int milliseconds) {
		try {
			// Zero or less waits until wakeUp, or returns at once if woken since the last wait. An
			// interrupt ends the wait early and is ignored.
			if (milliseconds <= 0) {
				if (!this.woken) {
					wait();
				}
				this.woken = false;
			} else {
				wait(milliseconds);
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * The owner is set only by the two-argument constructor.
	 */
	public WorkerThread(int mode) {
		this.mode = mode;
	}

	public final synchronized void wakeUp() {
		this.woken = true;
		notify();
	}

	public final void stop() {
		this.stopped = true;

		// The wake lets a thread blocked in waitFor(0) re-check the stopped flag and leave its
		// loop.
		wakeUp();
	}

	public void run() {
		switch (this.mode) {
		case 10:
			RequestEncoder.sendRequest(this.owner, this);
			break;
		case 12:
			// Each wakeUp drains work through processNext until it returns false. The loop ends
			// when nothing is pending, on stop, or when no message connection is set.
			while ((RequestEncoder.getPending(this.owner) != null) && (!this.stopped)) {
				waitFor(0);
				if (this.messageConnection == null) {
					break;
				}
				while (true == this.owner.processNext(this)) {
				}
			}
		}
	}

	public static DataOutputStream getOutput(WorkerThread instance) {
		return instance.output;
	}

	/**
	 * Each setter returns the value it stored, so it can be used inline within an assignment.
	 */
	public static StreamConnection setConnection(WorkerThread instance,
			StreamConnection newConnection) {
		instance.connection = newConnection;
		return newConnection;
	}

	public static DataInputStream setInput(WorkerThread instance,
			DataInputStream newInput) {
		instance.input = newInput;
		return newInput;
	}

	public static DataOutputStream setOutput(WorkerThread instance,
			DataOutputStream newOutput) {
		instance.output = newOutput;
		return newOutput;
	}

	public static DataInputStream getInput(WorkerThread instance) {
		return instance.input;
	}

	public static StreamConnection getConnection(WorkerThread instance) {
		return instance.connection;
	}
}
