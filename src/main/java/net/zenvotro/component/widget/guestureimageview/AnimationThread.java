/*
 * Runs a frame loop that passes the elapsed milliseconds to a FrameUpdater, requests a redraw and
 * waits for the draw. When paused or without a callback, it blocks in wait() until resumeAnimation
 * or shutdown calls notifyAll. A false return from the callback ends the animation.
 */
package net.zenvotro.component.widget.guestureimageview;

public class AnimationThread extends Thread
{

	private boolean running = false;
	private boolean active = false;
	private GestureImageView view;
	
	/**
	 * Reset on resume, so the first delta after a pause counts from the resume.
	 */
	private long lastTime = -1;
	
	private FrameUpdater callback;
	
	public AnimationThread(GestureImageView view, String string) 
	{
		super(string);
		this.view = view;
	}

	public synchronized void shutdown()
	{
		running = false;
		active = false;
		notifyAll();
	}

	public void setCallback(FrameUpdater callback)
	{
		if (active) pause();
		this.callback = callback;
		resumeAnimation();
	}

	public synchronized void resumeAnimation()
	{
		lastTime = System.currentTimeMillis();
		active = true;
		notifyAll();
	}

	public void pause()
	{
		active = false;
	}

	@Override
	public void run()
	{
		boolean keepRunning = true;
		synchronized (this) { 
			running = true;
		}
		while (keepRunning)
		{
			while (active && (callback != null))
			{
				long now = System.currentTimeMillis();
				this.active = callback.update(view, now - lastTime);
				lastTime = now;
				
				view.requestRedraw();
				// Wait, 32 ms at a time, until the view has drawn the frame
				while (this.active) {
					try {
						if (view.waitForDraw(32L)) {
							break;
						}
					} catch (InterruptedException e) {
						this.active = false;
					}
				}
			}
			synchronized (this)
			{
				// The check runs under the same lock as resumeAnimation, so a resume just before
				// the check is seen.
				if (running && !(active && callback != null))
				{
					try {
						wait();
					} catch (InterruptedException ignore) {}
				}
				keepRunning = running;
			}
		}
	}
}
