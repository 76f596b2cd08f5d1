package rtmp;

/**
 * A simple iface implemented by RPC controllers.
 */
public interface ServiceInvoker {

    /**
     * The main RPC method for controllers.
     *
     * @param methodName
     *            the remote procedure call name
     * @param args
     *            the method parameters
     * @return the method result
     * @throws Exception
     *             for broad exception handling
     */
    Object call(String methodName, Object... args) throws Exception;

    /**
     * Simple RPC controller utility methods.
     */
    static class Defaults {

        /** The standard method for getting service methods. */
        public static final String GET_METHODS = "getMethods";

        /**
         * Protected constructor.
         */
        protected Defaults() {
            // Locked.
        }

        /**
         * This is just a convenience method that wraps the call in a try block.
         *
         * @param invoker
         *            the interested object
         * @param methodName
         *            the remote procedure call name
         * @param args
         *            the method parameters
         * @return the method result
         */
        public static Object invoke(ServiceInvoker invoker, String methodName, Object... args) {
            // Any exception is printed and swallowed, so a null return means either a null result
            // or a failed call.
            try {
                return invoker.call(methodName, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Throws a new exception, usually as the result of an unknown RPC.
         *
         * @param methodName
         *            the remote procedure call name
         * @throws Exception
         *             always
         */
        public static Object fail(String methodName) throws Exception {
            // Declared to return Object so a caller can write "return fail(name);" as the last
            // branch. It never returns normally.
            throw new Exception("Method '" + methodName + "' is not supported");
        }

    }

}
