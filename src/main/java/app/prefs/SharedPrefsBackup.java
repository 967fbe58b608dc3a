/*
 * Backs up and restores one named SharedPreferences file using Java serialization. onAuthFailure
 * writes the whole getAll() map to backupFile as a single object. onServiceFailure reads a map
 * back from restoreFile, accepting only a fixed set of classes during deserialization, then clears
 * the preferences and replays each entry through one editor. The two methods share only the prefs
 * handle and the file fields, and neither needs the other to have run first. Errors are printed
 * and rethrown wrapped: WrappedException on write, ProcessException on read.
 */
package app.prefs;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.backup.errors.ProcessException;
import app.backup.errors.WrappedException;
import app.backup.state.ResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class SharedPrefsBackup implements ResultCallback
{
	public final File backupFile;
	public final SharedPreferences prefs;
	public final File restoreFile;

	/**
	 * Exact class names that resolveClass lets through; any other class named in the stream fails
	 * with InvalidClassException before it is loaded. Number is listed because the boxed numeric
	 * types carry their superclass descriptor in the stream.
	 */
	private static final Set<String> RESTORE_CLASSES = new HashSet<String>(Arrays.asList(
		"java.util.HashMap", "java.util.HashSet", "java.lang.Number", "java.lang.Boolean",
		"java.lang.Float", "java.lang.Integer", "java.lang.Long", "java.lang.String"));

	public SharedPrefsBackup(Application application, File backupFile, File restoreFile, String prefName)
	{
		// The handle is fetched once here and reused by both backup and restore.
		prefs = application.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		this.backupFile = backupFile;
		this.restoreFile = restoreFile;
	}

	@Override
	public final void onAuthFailure()
		throws WrappedException
	{
		Object output;
		try{
			// FileOutputStream creates or truncates backupFile, so each backup replaces the
			// previous one with exactly one serialized map.
			output = new ObjectOutputStream(new FileOutputStream(backupFile));
			((ObjectOutputStream)(output)).writeObject(prefs.getAll());
		}catch(FileNotFoundException e){
			e.printStackTrace();
			throw new WrappedException(e);
		}catch(IOException e){
			e.printStackTrace();
			throw new WrappedException(e);
		}
		// Flushing and closing only happen after writeObject succeeded, and their failures are
		// wrapped the same way.
		try{
			((ObjectOutputStream)(output)).flush();
			((ObjectOutputStream)(output)).close();
			return;
		}catch(IOException e){
			e.printStackTrace();
			throw new WrappedException(e);
		}
	}

	@Override
	@SuppressLint("ApplySharedPref")
	public final void onServiceFailure()
		throws ProcessException
	{
		Object input;
		android.content.SharedPreferences.Editor editor;
		String key;
		try{
			// Resolution is restricted by overriding resolveClass, so the whitelist check runs for
			// every class descriptor read, including nested map keys and values.
			input = new ObjectInputStream(new FileInputStream(restoreFile)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException
				{
					if(!RESTORE_CLASSES.contains(desc.getName()))
						throw new InvalidClassException(desc.getName(), "Unexpected class in preferences backup");
					return super.resolveClass(desc);
				}
			};
			editor = prefs.edit();
			// clear() only queues a change in the editor; if reading or casting fails below,
			// apply() is never reached and the stored preferences stay as they were.
			editor.clear();
			Map map = (Map)((ObjectInputStream)(input)).readObject();
			for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext();){
				java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
				Object value = entry.getValue();
				// Keys are cast to String because SharedPreferences keys are strings.
				key = (String)entry.getKey();
				value.toString();
				// Only Boolean, Float, Integer, Long, String and string-set values are restored;
				// anything else is dropped.
				if(value instanceof Boolean)
					editor.putBoolean(key, ((Boolean)value).booleanValue());
				else
				if(value instanceof Float)
					editor.putFloat(key, ((Float)value).floatValue());
				else
				if(value instanceof Integer)
					editor.putInt(key, ((Integer)value).intValue());
				else
				if(value instanceof Long)
					editor.putLong(key, ((Long)value).longValue());
				else
				if(value instanceof String)
					editor.putString(key, ((String)value));
				else
				if(value instanceof Set)
					editor.putStringSet(key, ((Set<String>)value));
			}
			// Within one apply(), clear() takes effect before the puts, so keys missing from the
			// backup are removed. For example, stored {a=1, b=2} restored from {a=5} ends as
			// {a=5}.
			editor.apply();
		}catch(FileNotFoundException e){
			e.printStackTrace();
			throw new ProcessException(e);
		}catch(IOException e){
			e.printStackTrace();
			throw new ProcessException(e);
		}catch(ClassNotFoundException e){
			e.printStackTrace();
			throw new ProcessException(e);
		}
		// The stream is closed only after the editor has been applied.
		try{
			((ObjectInputStream)(input)).close();
			return;
		}catch(IOException e){
			e.printStackTrace();
			throw new ProcessException(e);
		}
	}
}
