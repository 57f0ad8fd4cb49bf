/*
 * Runs a Callable subclass on a shared thread pool and reports its progress through overridable
 * callbacks posted to a Handler. execute records the caller's stack, wraps a TaskWorker in a
 * FutureTask and submits it. The worker then runs onPreExecute, call(), then onResult or
 * onException/onInterrupted, and finally onFinally. Before going on, the worker thread waits for
 * each callback to finish on the Handler's thread, so callbacks run in order and never overlap
 * call().
 */
package app.async;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public abstract class BackgroundTask<ResultT> implements Callable<ResultT> {
    /**
     * One pool of 25 threads, shared by every task that keeps the default executor; further tasks
     * wait in the pool's queue.
     */
    public static final Executor THREAD_POOL = Executors.newFixedThreadPool(25);

    /**
     * Can be replaced before execute to run this task on another Executor.
     */
    public Executor executor = THREAD_POOL;
    public FutureTask<Void> future;
    /**
     * Stack of the thread that called execute, appended to failure traces in postException.
     */
    public StackTraceElement[] stackTrace;
    /**
     * When null, the worker makes a Handler on the thread that creates it, which is the thread
     * calling execute.
     */
    public Handler handler;

    public static class TaskWorker<ResultT> implements Callable<Void> {
        public BackgroundTask<ResultT> task;
        public Handler handler;

        public TaskWorker(BackgroundTask task) {
            this.task = task;
            this.handler = task.handler != null ? task.handler : new Handler();
        }

        public ResultT invokeTask() throws Exception {
            return task.call();
        }

        public void postFinally() {
            runOnMainAndWait(new Callable() {
                public Object call() {
                    task.onFinally();
                    return null;
                }
            });
        }

        public void postPreExecute() {
            runOnMainAndWait(new Callable() {
                public Object call() {
                    task.onPreExecute();
                    return null;
                }
            });
        }

        public void postResult(final ResultT result) {
            runOnMainAndWait(new Callable() {
                public Object call() {
                    task.onResult(result);
                    return null;
                }
            });
        }

        /**
         * Callback order as written: onPreExecute runs before call(), onResult after it, and
         * onFinally runs last in finally, even when call() fails.
         */
        public Void call() throws Exception {
            try
            {
                postPreExecute();
                ResultT result = invokeTask();
                postResult(result);
            }
            catch(Exception e)
            {
                // A failure inside the error callback is dropped, so the original exception e
                // still reaches the FutureTask.
                try
                {
                    postException(e);
                }
                catch(Exception f)
                {
                }
                throw e;
            }
            finally
            {
                postFinally();
            }
            return null;
        }

        public void postException(final Exception exception)
        {
            if(task.stackTrace != null)
            {
                // Example: a 3-frame failure trace plus a 20-frame caller stack becomes 23 frames,
                // with the worker frames first.
                final List stackClone = new ArrayList(Arrays.asList(exception.getStackTrace()));
                stackClone.addAll(Arrays.asList(task.stackTrace));
                exception.setStackTrace((StackTraceElement[])stackClone.toArray(new StackTraceElement[stackClone.size()]));
            }
            runOnMainAndWait(new Callable() {
                public Object call() {
                    // onInterrupted only forwards to onException unless a subclass overrides it.
                    if(exception instanceof InterruptedException) {
                        task.onInterrupted((InterruptedException) exception);
                    }
                    else {
                        task.onException(exception);
                    }
                    return null;
                }
            });
        }

        /**
         * Posts c to the handler, blocks this thread on the latch until c has run, then throws
         * here whatever c threw.
         */
        public void runOnMainAndWait(final Callable c)
        {
            try
            {
                final CountDownLatch latch = new CountDownLatch(1);
                // A one-slot array lets the posted Runnable hand an exception back to the waiting
                // thread.
                final Exception[] exceptions = new Exception[1];
                handler.post(new Runnable() {
                    public void run() {
                        try
                        {
                            c.call();
                        }
                        catch (Exception exception)
                        {
                            exceptions[0] = exception;
                        }
                        finally
                        {
                            latch.countDown();
                        }
                    }
                });
                latch.await();
                if(exceptions[0] != null)
                    throw exceptions[0];
            }
            catch (Throwable t) {
                // rethrow lets checked exceptions, including InterruptedException from await,
                // leave a method that declares none.
                throw rethrow(t);
            }
        }

        /**
         * The unchecked cast to T is erased, so t itself is thrown unchanged; the RuntimeException
         * return type only lets callers write throw rethrow(t).
         */
        private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T)t;
        }
    }

    public void onInterrupted(InterruptedException e) {
        onException(e);
    }

    public void onException(Exception e)
    {
        Log.e("roboguice", "Exception caught during background processing", e);
    }

    public void onResult(ResultT t)
    {
    }

    public void onFinally()
    {
    }

    public void onPreExecute()
    {
    }

    public TaskWorker<ResultT> createWorker()
    {
        return new TaskWorker<ResultT>(this);
    }

    public void execute()
    {
        executeWithStack(Thread.currentThread().getStackTrace());
    }

    public FutureTask<Void> createFuture()
    {
        future = new FutureTask<Void>(createWorker());
        return future;
    }

    /**
     * stackTrace is set before submitting so the worker sees it if the task fails.
     */
    public void executeWithStack(StackTraceElement[] stackTrace) {
        this.stackTrace = stackTrace;
        executor.execute(createFuture());
    }
}
