// Part of the stand-in for the Android TV file picker library (news.androidtv.filepicker), which
// Maven Central does not serve: accepts folders and the files whose extension matches the filter.
package filters;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class FileTypeFilter implements FileFilter {
    /** An extension such as "BAK", or "*" (or null) for every file. */
    public final String type;

    public FileTypeFilter(String type) {
        this.type = type;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory() || type == null || type.isEmpty() || type.equals("*")) {
            return true;
        }
        return file.getName().toLowerCase(Locale.ROOT).endsWith("." + type.toLowerCase(Locale.ROOT));
    }
}
