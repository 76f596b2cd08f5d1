/*
 * Tests MethodInvoker, which calls methods on a client object by name and passes each outcome to a
 * callback. Calls choose an overload by argument count, map "on|event" to on_event with the
 * arguments as one array, and report thrown or unresolved calls as exceptions. results holds
 * outcomes in call order, so index i matches the i-th invoke.
 */
package com.quanoria.uv.invoker.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanoria.uv.invoker.IMethodInvoker;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MethodInvokerTest {

    public static class Client {
        /**
         * (int) of 2.0 gives "bob2".
         */
        public String greet(String name, double times) { return name + (int) times; }
        public String greet(String name) { return "hi " + name; }
        /**
         * Gets the arguments as one array; three arguments give "event3".
         */
        public String on_event(Object[] args) { return "event" + args.length; }
        public void fail() { throw new IllegalStateException("boom"); }
    }

    private final List<Object> results = new ArrayList<Object>();

    private final IMethodInvoker.ICallback callback = new IMethodInvoker.ICallback() {
        public void onResult(Object result) { results.add(result); }
        public void onException(Exception cause) { results.add(cause); }
    };

    @Test
    public void callsClientMethodsAndReportsOutcome() {
        MethodInvoker invoker = new MethodInvoker();
        Client client = new Client();
        invoker.invoke(client, "greet", callback, "bob", 2.0);
        invoker.invoke(client, "greet", callback, "bob");
        invoker.invoke(client, "on|event", callback, 1, "x", null);
        invoker.invoke(client, "fail", callback);
        invoker.invoke(client, "missing", callback, 1);
        // Two arguments where the first is not a String match no greet, giving
        // NoSuchMethodException.
        invoker.invoke(client, "greet", callback, 1, 2);

        assertEquals("bob2", results.get(0));
        assertEquals("hi bob", results.get(1));
        assertEquals("event3", results.get(2));
        // An exception thrown by the client arrives wrapped in InvocationTargetException.
        assertTrue(((InvocationTargetException) results.get(3)).getCause() instanceof IllegalStateException);
        assertTrue(((Exception) results.get(4)).getMessage().contains("'missing' is not found"));
        assertTrue(results.get(5) instanceof NoSuchMethodException);
    }
}
