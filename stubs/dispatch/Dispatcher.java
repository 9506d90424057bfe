package dispatch;

import kotlin.coroutines.CoroutineContext;

import java.util.ArrayDeque;

import system.SystemProps;

/**
 * Stand-in for the coroutine dispatcher base of the IO dispatcher's library version (not served):
 * dispatch runs a block elsewhere; limitParallelism gives a view that runs at most that many of
 * its blocks at once on this dispatcher.
 */
public abstract class Dispatcher {
    public abstract void dispatch(CoroutineContext context, Runnable block);

    public Dispatcher limitParallelism(int parallelism) {
        SystemProps.checkParallelism(parallelism);
        return new Limited(this, parallelism);
    }

    private static final class Limited extends Dispatcher {
        private final Dispatcher parent;
        private final int parallelism;
        private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
        private int running;

        Limited(Dispatcher parent, int parallelism) {
            this.parent = parent;
            this.parallelism = parallelism;
        }

        @Override
        public void dispatch(CoroutineContext context, Runnable block) {
            synchronized (queue) {
                queue.add(block);
                if (running >= parallelism) return;
                running++;
            }
            parent.dispatch(context, this::drain);
        }

        /** One of at most `parallelism` workers: runs queued blocks until none is left. */
        private void drain() {
            while (true) {
                Runnable next;
                synchronized (queue) {
                    next = queue.poll();
                    if (next == null) {
                        running--;
                        return;
                    }
                }
                next.run();
            }
        }
    }
}
