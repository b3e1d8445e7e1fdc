package POP3;

/**
 * Bring-up messages. Neither method throws, so a failed check never stops the loader that made
 * it.
 */
public class Debug {

    static void log(String text)
    {
        System.out.println(text);
    }

    static void check(boolean condition, String text)
    {
        if(!condition)
            log(text);
    }
}
