package premium;

import app.preview.ActionSource;

/**
 * The "premium" action source of the deep-link dispatcher (cosmidvr://nav/premium).
 */
public final class ConfigSpec implements ActionSource {

    @Override
    public String getType() {
        return "premium";
    }
}
