package coroutines.scheduling;

import dispatch.Dispatcher;
import dispatch.ExecutorDispatcher;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import system.SystemInfo;
import system.SystemProps;

import java.util.concurrent.Executor;

/**
 * Executor facade over a limited view of the default dispatcher; dispatch and execute both go to
 * the shared limited dispatcher.
 */
public final class IoDispatcher extends ExecutorDispatcher implements Executor {
    public static final IoDispatcher instance = new IoDispatcher();
    public static final Dispatcher dispatcher;

    static {
        DefaultDispatcher defaultDispatcher = DefaultDispatcher.instance;
        int processors = SystemInfo.processorCount;
        // The default limit is the larger of 64 and the processor count: 64 on 8 cores, 96 on 96
        // cores. The system property can override it.
        dispatcher = defaultDispatcher.limitParallelism(
                SystemProps.intProperty("kotlinx.coroutines.io.parallelism", 64 >= processors ? 64 : processors, 12));
    }

    @Override
    public final void close() {
        // This is a shared singleton, so closing it is always refused.
        throw new IllegalStateException("Cannot be invoked on Dispatchers.IO");
    }

    @Override // dispatch.Dispatcher
    public final void dispatch(CoroutineContext context, Runnable block) {
        dispatcher.dispatch(context, block);
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable block) {
        dispatch(EmptyCoroutineContext.INSTANCE, block);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }
}
