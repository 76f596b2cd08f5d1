package rtmp;

import com.quanoria.uv.Responder;

/**
 * A call sent to the server, waiting for its result.
 */
public final class PendingCall {

    /**
     * The command that was sent. responder receives its result.
     */
    public final CommandMessage invocation;

    public final Responder responder;

    public PendingCall(final CommandMessage invocation, final Responder responder) {
        this.invocation = invocation;
        this.responder = responder;
    }
}
