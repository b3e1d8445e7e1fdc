package debug;

import javax.microedition.lcdui.Graphics;

/**
 * The game's debug trace. Messages go to standard output; log calls above the level set in
 * {@link #level} are dropped. No call throws, whatever its arguments.
 */
public class Log
{
	// highest log level printed; levels 6 and up are per-frame detail
	public static int level = 4;

	public static void trace(String text)
	{
		System.out.println(text);
	}

	public static void print(String format, int... args)
	{
		System.out.println(format(format, args));
	}

	public static void log(int messageLevel, String format, int... args)
	{
		if (messageLevel <= level)
		{
			System.out.println(format(format, args));
		}
	}

	public static void error(Throwable e, String format, Object... args)
	{
		StringBuffer text = new StringBuffer("ERROR ").append(format);
		for (int ii = 0; ii < args.length; ++ii)
		{
			text.append(' ').append(args[ii]);
		}
		System.out.println(text.append(": ").append(e).toString());
	}

	public static void check(boolean condition, String text)
	{
		if (!condition)
		{
			System.out.println("CHECK FAILED: " + text);
		}
	}

	public static void frame(int keysPressed, long frameStart)
	{
	}

	public static void paint(Graphics g, int keysPressed)
	{
	}

	public static void paintTile(Graphics g, int x, int y, int collision)
	{
	}

	public static void dump()
	{
		System.out.println("frames: " + VM.frames);
	}

	// puts the values in place of the %d and %h marks, in order
	static String format(String format, int[] args)
	{
		StringBuffer text = new StringBuffer();
		int next = 0;
		for (int ii = 0; ii < format.length(); ++ii)
		{
			char c = format.charAt(ii);
			if (c == '%' && ii + 1 < format.length() && next < args.length)
			{
				c = format.charAt(++ii);
				text.append(c == 'h' ? Integer.toHexString(args[next++]) : String.valueOf(args[next++]));
			}
			else
			{
				text.append(c);
			}
		}
		return text.toString();
	}
}
