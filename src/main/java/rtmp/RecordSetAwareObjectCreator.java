package rtmp;

import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.RecordSet;

import java.io.Externalizable;

/**
 * Wraps an {@link IObjectCreator} to provide extra help converting RecordSets
 * back and forth. Otherwise they get translated as ClassObjects.
 */
public final class RecordSetAwareObjectCreator implements IObjectCreator {

    // The decorated object creator.
    private final IObjectCreator delegate;

    /**
     * Constructor.
     *
     * @param creator
     *            the object creator to decorate/wrap
     */
    public RecordSetAwareObjectCreator(IObjectCreator creator) {
        this.delegate = creator;
    }

    // ---------------------------------------------------------------------------

    // {@inheritDoc}
    @Override
    public String getClassName(Externalizable external) {
        return this.delegate.getClassName(external);
    }

    // {@inheritDoc}
    @Override
    public Externalizable getExternalizable(String className) {
        return this.delegate.getExternalizable(className);
    }

    // {@inheritDoc}
    @Override
    public ClassObject toClassObject(Object input) {
        // RecordSets are converted here and never reach the delegate.
        if (input instanceof RecordSet) {
            return RecordSet.toClassObject((RecordSet) input);
        }
        // Non-RecordSets go to the delegate.
        return this.delegate.toClassObject(input);
    }

    // {@inheritDoc}
    @Override
    public Object toObject(ClassObject input) {
        // The class name must match "RecordSet" exactly, including case. The input must not be
        // null because its className is read directly. Matching objects never reach the delegate.
        if ("RecordSet".equals(input.className)) {
            // AMF -> RecordSet.
            return RecordSet.toRecordSet(new RecordSet(), input.propertyValues);
        }
        // Non-RecordSets go to the delegate.
        return this.delegate.toObject(input);
    }

}
