/*
 * Immutable event holding a required payload, a priority and a code field fixed at null. equals
 * and hashCode both use these three fields.
 */
package transport;

public final class Event<T> extends SeriesDetailsFragment<T> {
    public final Integer code = null;
    public final T payload;
    public final ErrorFragment priority;

    public Event(Object obj, ErrorFragment errorFragment) {
        if (obj == null) {
            throw new NullPointerException("Null payload");
        }
        this.payload = (T) obj;
        this.priority = errorFragment;
    }

    @Override
    public final Integer getCode() {
        return this.code;
    }

    @Override
    public final T getPayload() {
        return this.payload;
    }

    @Override
    public final ErrorFragment getPriority() {
        return this.priority;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Accepts any SeriesDetailsFragment, not only Event. code is compared null-safely, then
        // payload and priority with equals.
        if (!(obj instanceof SeriesDetailsFragment)) {
            return false;
        }
        SeriesDetailsFragment seriesDetailsFragment = (SeriesDetailsFragment) obj;
        Integer num = this.code;
        if (num == null ? seriesDetailsFragment.getCode() == null : num.equals(seriesDetailsFragment.getCode())) {
            if (this.payload.equals(seriesDetailsFragment.getPayload()) && this.priority.equals(seriesDetailsFragment.getPriority())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        Integer num = this.code;
        // Since code is always null, its term is 0. The result folds in payload and then priority,
        // multiplying by 1000003 before each, and int overflow wraps.
        return (((((num == null ? 0 : num.hashCode()) ^ 1000003) * 1000003) ^ this.payload.hashCode()) * 1000003) ^ this.priority.hashCode();
    }

    @Override
    public final String toString() {
        return "Event{code=" + this.code + ", payload=" + this.payload + ", priority=" + this.priority + "}";
    }
}
