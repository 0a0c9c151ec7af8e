/**
 * Stand-in for Google Play services' Tasks: Tasks that are complete from the start, as the Drive
 * and sign-in stand-ins answer at once.
 */
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Completed<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Completed<>(null, e);
    }

    /** Listeners and continuations run at once, on the caller's thread. */
    private static final class Completed<TResult> extends Task<TResult> {
        private final TResult result;
        private final Exception exception;

        Completed(TResult result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public boolean isSuccessful() {
            return exception == null;
        }

        /** The real API throws RuntimeExecutionException here; any unchecked wrapper will do. */
        @Override
        public TResult getResult() {
            if (exception != null) {
                throw new RuntimeException(exception);
            }
            return result;
        }

        @Override
        public Exception getException() {
            return exception;
        }

        @Override
        public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            listener.onComplete(this);
            return this;
        }

        /** A continuation that throws fails the Task it would have returned. */
        @Override
        public <TContinuationResult> Task<TContinuationResult> continueWithTask(
                Continuation<TResult, Task<TContinuationResult>> continuation) {
            try {
                return continuation.then(this);
            } catch (Exception e) {
                return forException(e);
            }
        }
    }
}
