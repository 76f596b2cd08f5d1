package rtmp;

import com.quanoria.uv.client.rtmp.ISharedObject;

import java.util.List;

/**
 * What a connection offers the shared objects it keeps.
 */
public final class NetConnectionApi {

    private NetConnectionApi() {
    }

    /** Receives the changes of a shared object, in the order they came. */
    public interface ChangeSink {
        /**
         * Called with the changes in the order they arrived, one list per call.
         */
        void accept(List<ISharedObject.Change> changes);
    }

    /** A change sink that handles the changes of a shared object made without an object. */
    public interface ChangeHandler extends ChangeSink {
    }
}
