package context;

/** Stand-in for the coroutine context type that the IO dispatcher's library version (not served) passes along. */
public interface ExecutionContext {
}
