package rtmp;

import com.quanoria.uv.amf.IObjectCreator;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.OutputStream;

/**
 * This is the class responsible for serializing classes that implement the
 * {@link java.io.Externalizable} interface.
 *
 * <p>A writer is given to the {@link java.io.Externalizable#writeExternal(java.io.ObjectOutput)}
 * method so that implementors have more freedom in writing their objects.</p>
 *
 * @see ObjectDeserializer
 * @see AmfObjectInput
 */
public final class AmfObjectOutput extends DataOutputStream implements ObjectOutput {

    // Reference persistence.
    private final AmfContext tables;

    // Resolves custom classes.
    private final IObjectCreator creator;

    /**
     * Constructor.
     *
     * @param output
     *            the output stream
     * @param context
     *            the reference context
     * @param oc
     *            the creator to resolve custom objects
     */
    public AmfObjectOutput(OutputStream output, AmfContext context, IObjectCreator oc) {
        super(output);
        this.tables = context;
        this.creator = oc;
    }

    // ---------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public void writeObject(Object obj) throws IOException {
        // Writing through this stream with the shared context puts objects written inside
        // writeExternal into the same reference numbering as the message around them.
        Amf3Writer.write(this, obj, false, this.tables, this.creator);
    }

}
