package coroutines.scheduling;

import dispatch.Dispatcher;

import kotlin.coroutines.CoroutineContext;

import system.SystemProps;

public final class DefaultDispatcher extends Dispatcher {
    public static final DefaultDispatcher instance = new DefaultDispatcher();

    @Override // dispatch.Dispatcher
    public final void dispatch(CoroutineContext context, Runnable runnable) {
        // Ignores the context and passes true to the shared scheduler, where SchedulerDispatcher
        // passes false.
        SharedScheduler.instance.scheduler.dispatch(runnable, true);
    }

    @Override // dispatch.Dispatcher
    public final Dispatcher limitParallelism(int parallelism) {
        SystemProps.checkParallelism(parallelism);
        // The value is checked first. A limit at or above the scheduler maximum returns this same
        // dispatcher, because it adds no restriction.
        return parallelism >= SchedulerLimits.maxParallelism ? this : super.limitParallelism(parallelism);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }
}
