/*
 * Reads a channel list that was written with Java serialization to "<cache path>/<fileName>.ser"
 * and gives it back as an ArrayList of XMLChannel. If the file cannot be read or a class cannot be
 * resolved, it returns null rather than an empty list. ChannelSelector loads the "multi" file when
 * it is built and then picks one channel by matching getHashCode. The static block fills the
 * shared storage field from PlaylistCache.getInstance before any method runs.
 */
package com.solrorio.tuner.util;

import android.content.Context;

import com.solrorio.tuner.model.XMLChannel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public final class ChannelFileStore {
    public static final PlaylistCache storage;

    public ChannelFileStore() { }

    /**
     * A missing file raises FileNotFoundException, which is an IOException, so it also gives null;
     * callers must check for null as well as for an empty list.
     */
    public static ArrayList<XMLChannel> loadChannels(Context context, String fileName) {
        ArrayList channels = new ArrayList();
        try {
            ChannelFileStore.storage.getClass();
            String fileLocation =
                            PlaylistCache.getCachePath(context) + '/' + fileName + ".ser";
            FileInputStream fileInputStream = new FileInputStream(fileLocation);
            ObjectInputStream objIn = new ObjectInputStream(fileInputStream);

            // The cast is unchecked, so the element type is only found out when an element is used
            // as an XMLChannel.
            channels = (ArrayList)objIn.readObject();
            objIn.close();
            fileInputStream.close();
        } catch (IOException i) {
            i.printStackTrace();
            return null;
        } catch (ClassNotFoundException c) {
            System.out.println("Class not found");
            c.printStackTrace();
            return null;
        }
        return channels;
    }

    public static final class ChannelSelector {
        public ArrayList<XMLChannel> channels = new ArrayList();
        public XMLChannel selected;

        /**
         * Clears the selection, then scans every channel with no early exit, so if several share
         * the hash code the last one wins; with no match, selected stays null.
         */
        public final void selectByHashCode(int hashcode) {
            this.selected = (XMLChannel)null;
            ArrayList list = this.channels;
            if (list != null) {
                for(int index = 0; index < list.size(); ++index) {
                    if (((XMLChannel)list.get(index)).getHashCode() == hashcode) {
                        ((XMLChannel) list.get(index)).getDisplayName();
                        this.selected = (XMLChannel)list.get(index);
                    }
                }
            } else {
                this.selected = (XMLChannel)null;
            }
        }

        /**
         * If the file is missing, loadChannels returns null, which replaces the initial empty
         * list; selectByHashCode handles that through its null branch.
         */
        public ChannelSelector(Context context) {
            try {
                this.channels = loadChannels(context, "multi");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static {
        storage = PlaylistCache.getInstance();
    }
}
