/*
 * Runs tasks on one shared single-thread executor. call blocks until its task's result is ready,
 * and execute returns without waiting. With one worker, tasks run one at a time in submission
 * order, so a task that calls call on this helper waits forever on itself.
 */
package com.melnelor.dasc.openfeign.client;

import com.melnelor.bdf.base.common.exception.BusinessException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 同步转异步的调用助手，但实现形式采用同步实现<br/>
 * 内部使用单线程池去处理<br/>
 */
@Component
public class SyncToAsyncHelper {

    protected static final Logger log = LoggerFactory.getLogger(SyncToAsyncHelper.class);

    /**
     * Shared by call and execute, so a long task delays every later one.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * 同步调用
     *
     * @param callable 要执行的任务
     * @return 任务的执行结果
     */
    public <T> T call(Callable<T> callable) {
        Future<T> future = executorService.submit(callable);
        try {
            // The caller blocks here until the worker thread finishes this task and every task
            // queued before it.
            return future.get();
        } catch (InterruptedException e) {
            throw new BusinessException(e, "异步调用执行线程已被结束");
        } catch (ExecutionException e) {
            // The message carries the task's own exception message, and the ExecutionException is
            // kept as the cause.
            throw new BusinessException(e, "异步调用出错：{0}", e.getCause().getMessage());
        }

    }

    /**
     * 不关注处理结果的调用
     *
     * @param runnable 要执行的任务
     */
    public void execute(Runnable runnable) {
        executorService.execute(runnable);
    }

    /**
     * 容器关闭时关闭线程池
     */
    @PreDestroy
    public void shutdown() {
        // Queued tasks still run, but tasks submitted after this are rejected.
        executorService.shutdown();
    }
}
