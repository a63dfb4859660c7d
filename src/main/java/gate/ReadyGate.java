package gate;

/**
 * Once-gate: ready opens it; pending holds what waits for it (a WelcomeStepTask, or the
 * InterstitialLoader that starts the welcome sequence).
 */
public final class ReadyGate {
    public boolean ready;
    public Object pending;
}
