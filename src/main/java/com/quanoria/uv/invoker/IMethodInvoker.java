package com.quanoria.uv.invoker;

/**
 * Calls a named method of a target object, such as a connection's client object.
 */
public interface IMethodInvoker
{
    /**
     * Calls {@code methodName} on {@code target} with the given arguments; the outcome goes to the
     * callback, if any.
     */
    void invoke(Object target, String methodName, ICallback callback, Object... args);

    /**
     * Receives the outcome of an invocation.
     */
    interface ICallback
    {
        /**
         * Receives the invoked method's return value when the call succeeds.
         */
        void onResult(Object result);

        void onException(Exception cause);
    }
}
