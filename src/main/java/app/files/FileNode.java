/*
 * Builds a tree of nodes from java.io.File paths and stores each absolute path as a Uri. fromFile
 * makes one unlinked node, and fromDirectory adds one level of children that point back to it.
 * withParents also attaches a parent node that has no children; getChildren yields null for
 * non-directories.
 */
package app.files;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileNode {
    public static String SEPARATOR = "/";
    public boolean directory;
    public String  name;
    public Uri     uri;
    
    public FileNode[] children;
    public FileNode parent;

    // Lists the node's directory and links its parent, unless it is the root
    public final static FileNode withParents(FileNode node) {
        // The Uri's string form is used as a path, so it must hold a plain path, as fromFile
        // stores it.
        File fil = new File(String.valueOf(node.uri));
        FileNode r = fromDirectory(fil);
        if (fil.getParentFile() != null && !fil.toString().equalsIgnoreCase(SEPARATOR))
            r.parent = fromFile(fil.getParentFile());
        return r;
    }

    public final static FileNode fromFile(File fil) {
        FileNode fn = new FileNode();
        fn.directory = fil.isDirectory();
        fn.name = fil.getName();
        fn.uri = Uri.parse(fil.getAbsolutePath());
        return fn;
    }

    public final static FileNode fromDirectory(File fil) {
        List<FileNode> fn = new ArrayList<FileNode>();
        FileNode fns = fromFile(fil);
        // listFiles returns null when the path is not a directory or cannot be listed, which
        // leaves children empty.
        if (fil.listFiles() != null) for (File f : fil.listFiles()) { f.getAbsolutePath();
            FileNode fne = fromFile(f);
            fne.parent = fns;
            fn.add(fne);
        }
        fns.children = new FileNode[fn.size()];
        fn.toArray(fns.children);
        return fns;
    }

    public final FileNode[] getChildren() {
        return directory ? children : null;
    }
}
