package rtmp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * RPC pool maps command/message identification numbers to pending invocation IDs.
 * Invocation IDs are used to match invocation results to call initiators.
 */
public final class InvokePool {

    /** Mapping command/message types to pending invocation IDs. */
    private PendingCall[] pending = null;

    /** Reusable command/message identification number. */
    private AtomicInteger nextId = null;

    /** Last generated identification number. */
    private volatile int lastId = -1;

    /**
     * Constructor; numbering starts at <tt>1</tt>.
     * 
     * @param initialCapacity
     *            initial number of pending invocations in the pool
     */
    public InvokePool( final int initialCapacity ){
        this(initialCapacity, 1);
    }

    /**
     * Constructor.
     * 
     * @param initialCapacity
     *            initial number of pending invocations in the pool
     * @param startId
     *            invocation ID to start with when numbering pending invocations
     */
    public InvokePool( final int initialCapacity, final int startId ){
        this.pending = new PendingCall[initialCapacity];
        this.nextId = new AtomicInteger(startId);
    }

    /**
     * Returns the last reserved identification number, or <tt>-1</tt>
     * if this pool was never used.
     * 
     * @return last ID number
     */
    public int getLastId(){
        return lastId;
    }

    /**
     * Returns pending call for the specified reply to a command. Pending call
     * is removed from the pool and is returned by this method (or <tt>null</tt>,
     * if such a pending call is not in the pool).
     * 
     * @param reply
     *            a command invocation or result, which is matched with a specified
     *            pending command (only the {@link CommandMessage#transactionId}, which is actually the
     *            same as invocation ID, field is taken into account; therefore, pending
     *            and requested commands are not checked for name equality!)
     * 
     * @return pending call or <tt>null</tt>
     */
    public synchronized PendingCall takeMatching( final CommandMessage reply ){
        // Linear scan matching only on the type (invocation ID); the first match wins, so
        // duplicate IDs come back in slot order.
        for( int i = 0; i < pending.length; ++i ) {
            final PendingCall cmd = pending[i];
            if( cmd != null && cmd.invocation.transactionId == reply.transactionId ) {
                // Freeing the slot lets put reuse it.
                pending[i] = null; // will be reused or wiped out
                return cmd;
            }
        }
        return null;
    }

    /**
     * Puts pending call into the pool.
     * 
     * @param call
     *            call to add
     */
    public synchronized void put( final PendingCall call ){
        // Fills the first free slot, and doubles the array only when all slots are taken; a
        // capacity of 0 never grows and throws.
        for( int i = 0; i < pending.length; ++i ) {
            if( pending[i] == null ) {
                pending[i] = call;
                return;
            }
        }

        final PendingCall[] temp = new PendingCall[pending.length * 2];
        System.arraycopy(pending, 0, temp, 0, pending.length);
        temp[pending.length] = call;
        pending = temp;
    }

    /**
     * Generates a new command/message identification number (also called "invocation ID").
     * 
     * @return new identification number
     */
    public int nextId(){
        // getAndIncrement keeps IDs unique across threads, but lastId may briefly lag behind a
        // concurrent caller. IDs wrap on int overflow.
        return lastId = nextId.getAndIncrement();
    }

    /**
     * Clears the pending invocation pool.
     */
    public synchronized void clear(){
        // Keeps the current capacity and drops every pending call.
        pending = new PendingCall[pending.length];
    }
}
