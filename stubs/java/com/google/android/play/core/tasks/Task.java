package com.google.android.play.core.tasks;

/**
 * Stand-in for Play's task type, with the members that this project calls. Every task here is
 * complete when it is made, so a listener added to it runs at once.
 */
public class Task<ResultT> {
    private final ResultT result;
    private final Exception exception;

    public Task(ResultT result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public ResultT getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
