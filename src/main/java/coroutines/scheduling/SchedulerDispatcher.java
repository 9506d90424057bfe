package coroutines.scheduling;

import dispatch.ExecutorDispatcher;

import kotlin.coroutines.CoroutineContext;

/**
 * Ignores the context and hands every task to the assigned scheduler with false. The scheduler
 * must be set before the first dispatch.
 */
public abstract class SchedulerDispatcher extends ExecutorDispatcher {
    public TaskScheduler scheduler;

    @Override // dispatch.Dispatcher
    public final void dispatch(CoroutineContext context, Runnable block) {
        scheduler.dispatch(block, false);
    }
}
