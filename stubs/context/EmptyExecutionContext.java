package context;

/** Stand-in for the empty coroutine context of the IO dispatcher's library version (not served). */
public final class EmptyExecutionContext implements ExecutionContext {
    public static final EmptyExecutionContext instance = new EmptyExecutionContext();

    private EmptyExecutionContext() {
    }
}
