/*
 * A Callable that writes the given channel list with Java serialization to "<cache
 * path>/hdhr.ser". This is the same path scheme that ChannelFileStore.loadChannels reads, so
 * loadChannels(context, "hdhr") gives the list back. call returns null whether or not the write
 * worked; an IOException is only printed, so the caller cannot tell that it failed.
 */
package com.solrorio.tuner.util;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class ChannelSaveTask implements Callable {
	public final String fileName;
	public final ArrayList channels;
	public final Context context;

	@Override
	public final Object call() {
		Context context = this.context;
		String fileName = this.fileName;
		ArrayList channels = this.channels;
        try {
            ChannelFileStore.storage.getClass();
            String fileLocation =
                            PlaylistCache.getCachePath(context) + '/' + fileName + ".ser";

            FileOutputStream fileOutputStream = new FileOutputStream(fileLocation);
            ObjectOutputStream objOut = new ObjectOutputStream(fileOutputStream);
            objOut.writeObject(channels);
            objOut.close();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
		return null;
	}

	/**
	 * The file name is fixed to "hdhr", and the activity is kept as the context for resolving the
	 * cache path.
	 */
	public ChannelSaveTask(FragmentActivity context, ArrayList channels) {
		this.context = context;
        this.fileName = "hdhr";
		this.channels = channels;
	}
}
