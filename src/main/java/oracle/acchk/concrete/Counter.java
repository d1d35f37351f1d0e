package oracle.acchk.concrete;

/**
 * Process-wide tallies of the classes reported by FindConcreteClass, over every argument.
 */
public class Counter {
    /**
     * These are static and nothing here resets them, so repeated runs in one process keep adding
     * to them.
     */
    public static int passed = 0;
    public static int failed = 0;
    public static int warn = 0;
}
