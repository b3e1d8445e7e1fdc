package debug;

import javax.microedition.lcdui.Graphics;

/**
 * The game's profiling hooks: counters and timers by number, and a frame count. They only count;
 * nothing is drawn.
 */
public class VM
{
	public static int frames;
	public static final int[] counters = new int[8];
	public static final long[] timers = new long[8];

	public static void paint(Graphics g)
	{
		frames++;
	}

	public static void resetCounter(int id)
	{
		counters[id] = 0;
	}

	public static void count(int id)
	{
		counters[id]++;
	}

	public static void startTimer(int id)
	{
		timers[id] = System.currentTimeMillis();
	}

	public static void stopTimer(int id)
	{
		timers[id] = System.currentTimeMillis() - timers[id];
	}
}
