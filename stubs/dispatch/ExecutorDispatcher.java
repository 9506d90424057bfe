package dispatch;

/** Stand-in for the closeable dispatcher base of the IO dispatcher's library version (not served). */
public abstract class ExecutorDispatcher extends Dispatcher implements AutoCloseable {
    @Override
    public abstract void close();
}
