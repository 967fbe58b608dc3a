/*
 * Keeps a service's stored content list current. The constructor and reloadContents cache the list
 * stored under the service's name, and buildIdIndex maps each cached entry's key, the hashCode of
 * link plus title, to its position. mergeContent appends a new entry or copies changed fields onto
 * the matching one, then saves and reloads. Positions come from the cached list but are applied to
 * a freshly loaded copy, so both must hold entries in the same order; mergeContent reloads the
 * cache after every save it makes.
 */
package com.solrorio.tuner.util;

import android.content.Context;
import android.text.TextUtils;

import com.solrorio.tuner.model.AvContent;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.util.IptvServiceLoader;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Merges content entries into the stored content list of a service.
 * Entries are matched by the hash of their content link and title.
 */

public final class ContentMerger {

    /**
     * Cached list read from the store; it stays null when no service was given, and buildIdIndex
     * then returns an empty map.
     */
    public ArrayList contents;
    public final IptvServiceLoader store;
    public final IptvService service;
    public String serviceName;

    public final TreeMap buildIdIndex() {
        final TreeMap m = new TreeMap<Integer, Integer>();
        if (contents == null || contents.isEmpty()) return m;

        for (int i = 0; i < contents.size(); i++) {

            String hash = ((AvContent) contents.get(i)).getContentLink() + ((AvContent) contents.get(i)).getTitle();
            int x = (int) ((AvContent) contents.get(i)).getContentId();
            // The key always ends up as the hash: a stored id is kept only when it already equals
            // it, so a zero or stale id is replaced. For link "L" and title "T" the key is
            // "LT".hashCode().
            if (x == 0 || x != hash.hashCode()) {
                x = hash.hashCode();
            }
            // Two entries with the same link and title share a key, and the later position
            // overwrites the earlier one.
            m.put(x, i);
        }
        return m;
    }

    public ContentMerger(Context context, IptvService svc) {
        service = svc;
        store = new IptvServiceLoader(context);
        if (service != null) {
            serviceName = service.getServiceName();
            contents = store.loadContents(serviceName);
        }
    }

    public final void reloadContents() {
        if (service != null) {
            serviceName = service.getServiceName();
            contents = store.loadContents(serviceName);
        }
    }

    /**
     * Returns false only when the incoming link is null; otherwise true, whether it appended,
     * updated or found an equal entry.
     */
    public final boolean mergeContent(AvContent content) {

        TreeMap m = buildIdIndex();
        ArrayList<AvContent> _contents = store.loadContents(serviceName);
        if (content.getContentLink() == null) return false;

        String hk = content.getContentLink() + content.getTitle();
        // Gives the incoming content the same link-plus-title key that buildIdIndex uses, changing
        // the caller's object.
        if (content.getContentId() == 0 || content.getContentId() != hk.hashCode()) {
            content.setContentId(hk.hashCode());
        }
        // A key absent from the index, or an empty stored list, means the content is new and is
        // appended.
        if (content.getContentLink() == null
                || m.get((int) content.getContentId()) == null
                || _contents.isEmpty()) {
            _contents.add(content);
        } else {
            int position = (Integer) m.get((int) content.getContentId());
            if (position >= 0) {
                // An equal stored entry returns early, skipping the save and reload.
                if ( _contents.get(position).equals(content) ) return true;
                if (_contents.get(position).getId() != content.getId())
                    _contents.get(position).setId(content.getId());
                // Number, original number, favorite flag and genres are overwritten only when the
                // incoming value is non-empty and differs; the id is copied whenever it differs.
                if (content.getNumber() != null && !TextUtils.isEmpty(content.getNumber()) &&
                        !_contents.get(position).getNumber().equals(content.getNumber()))
                    _contents.get(position).setNumber(content.getNumber());
                if (content.getOrigNumber() != null && !TextUtils.isEmpty(content.getOrigNumber()) &&
                        !_contents.get(position).getOrigNumber().equals(content.getOrigNumber()))
                    _contents.get(position).setOrigNumber(content.getOrigNumber());
                if (content.isFavorite() != null && !TextUtils.isEmpty(content.isFavorite()) &&
                        !_contents.get(position).isFavorite().equals(content.isFavorite()))
                    _contents.get(position).setFavorite(content.isFavorite());
                if (content.getGenres() != null && !TextUtils.isEmpty(content.getGenres()) &&
                        !_contents.get(position).getGenres().equals(content.getGenres()))
                    _contents.get(position).setGenres(content.getGenres());
            } else {
                _contents.add(content);
            }
        }
        store.saveContents(_contents, serviceName);
        reloadContents();
        return true;
    }
}
