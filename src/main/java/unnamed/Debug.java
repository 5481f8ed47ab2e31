package unnamed;

/**
 * Checks and logs for development. A failed check is reported and the program goes on.
 */
public final class Debug {
    public static boolean traceKeys = false;
    public static boolean enabled = false;
    public static int activeActorCount;

    /**
     * Only logs; the caller goes on whatever the condition.
     */
    public static void check(boolean condition, String message) {
        if (!condition) {
            log("CHECK FAILED: " + message);
        }
    }

    public static void log(String message) {
        System.out.println(message);
    }

    public static void actorActivated() {
        ++activeActorCount;
        // Always counted; logged only when enabled.
        if (enabled) {
            log(" ++ _active_actors_count " + activeActorCount);
        }
    }
}
