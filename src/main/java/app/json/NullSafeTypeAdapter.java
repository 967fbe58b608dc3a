package app.json;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;

public final class NullSafeTypeAdapter extends TypeAdapter<Object> {

    public final TypeAdapter delegate;

    /**
     * Throws only if the delegate fails on an object or array value. It first hands the reader to
     * the delegate. If that fails, it retries on the string's text.
     */
    @Override
    public final Object read(JsonReader jsonReaderWrapper) {
        TypeAdapter adapter = delegate;
        JsonToken token = null;
        try {
            token = jsonReaderWrapper.peek();
            return adapter.read((jsonReaderWrapper));
        } catch (Exception ex) {
            if (token == JsonToken.BEGIN_OBJECT || token == JsonToken.BEGIN_ARRAY) {
                throw new JsonSyntaxException(ex);
            }
            // The value may be JSON wrapped in a string: parse the string's content instead
            try {
                String nextStringValue = jsonReaderWrapper.nextString();
                adapter.getClass();
                return (adapter).read(new JsonReader(new StringReader(nextStringValue)));
            } catch (Exception ex2) {
                // When both attempts fail the result is null, not an exception.
                return null;
            }
        }
    }

    public NullSafeTypeAdapter(TypeAdapter delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    public final void write(JsonWriter jsonWriterWrapper, Object object) throws IOException {
        delegate.write(jsonWriterWrapper, object);
    }
}
