package app.json;

import java.io.StringReader;

import jsonstream.JsonReaderWrapper;
import jsonstream.JsonWriterWrapper;

public final class NullSafeTypeAdapter extends com.google.gson.z<Object> {

    public final com.google.gson.z delegate;

    /**
     * Never throws. It first hands the reader to the delegate. If that fails, it retries on the
     * string's text.
     */
    @Override
    public final Object a(JsonReaderWrapper jsonReaderWrapper) {
        com.google.gson.z adapter = delegate;
        try {
            jsonReaderWrapper.peekValue();
            return adapter.a((jsonReaderWrapper));
        } catch (Exception ex) {
            // The value may be JSON wrapped in a string: parse the string's content instead
            try {
                String nextStringValue = jsonReaderWrapper.nextStringValue();
                adapter.getClass();
                return (adapter).a(new JsonReaderWrapper(new StringReader(nextStringValue)));
            } catch (Exception ex2) {
                // When both attempts fail the result is null, not an exception.
                return null;
            }
        }
    }

    public NullSafeTypeAdapter(com.google.gson.z z) {
        super();
        delegate = z;
    }

    @Override
    public final void b(JsonWriterWrapper jsonWriterWrapper, Object object) {
        delegate.b(jsonWriterWrapper, object);
    }
}
