/*
 * Orders XMLChannel objects by their ids using compareTo. Both arguments must be XMLChannel
 * instances, and the first channel's id must not be null.
 */
package app.playlist;

import com.solrorio.tuner.model.XMLChannel;

import java.util.Comparator;

public final class ChannelIdComparator implements Comparator<Object> {

    @Override
    public int compare(Object a, Object b) {
        XMLChannel c1 = (XMLChannel) a;
        XMLChannel c2 = (XMLChannel) b;
        return c1.getId().compareTo(c2.getId());
    }
}
