package rtmp;

import com.quanoria.uv.amf.IObjectCreator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;

/**
 * This is the class responsible for deserializing classes that implement the
 * {@link java.io.Externalizable} interface.
 *
 * <p>A reader is given to the {@link java.io.Externalizable#readExternal(java.io.ObjectInput)}
 * method so that implementors have more freedom in reading the object.</p>
 *
 * @see Amf3Writer
 * @see AmfObjectOutput
 */
public final class AmfObjectInput extends DataInputStream implements ObjectInput {

    private final InputStream stream;
    // Reference persistence.
    private final AmfContext tables;
    // Resolves custom classes.
    private final IObjectCreator creator;

    /**
     * The same stream backs the inherited DataInputStream reads, so primitive reads made by an
     * Externalizable and nested readObject calls consume one shared position.
     */
    public AmfObjectInput(InputStream input, AmfContext context, IObjectCreator creator) {
        // Preps the base class.
        super(input);
        this.stream = input;
        this.tables = context;
        this.creator = creator;
    }

    // ---------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public Object readObject() throws ClassNotFoundException, IOException {
        // Passing this reader and the shared tables lets nested objects resolve references against
        // entries already registered by the enclosing message.
        return Amf3Decoder.readValue(this, this.tables, this.creator);
    }

}
