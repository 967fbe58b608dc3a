// Stand-in for the Android TV file picker library (news.androidtv.filepicker), which Maven Central
// does not serve: a guided-step list that browses the given storage roots. Mode 4 picks a folder
// ("Select this folder"); any other mode picks a file that passes the filter.
package news.androidtv.filepicker;

import android.app.Activity;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.files.FileNode;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class FilePickerFragment extends GuidedStepSupportFragment {

    public interface OnFileSelectedListener {
        void onFileSelected(FileNode node);
    }

    public static final int MODE_FOLDER = 4;
    private static final long ID_UP = -2;
    private static final long ID_SELECT_FOLDER = -3;

    public Activity activity;
    public List<File> directories = new ArrayList<>();
    public int mode;
    public FileFilter filter;
    public OnFileSelectedListener listener;

    /** The folder shown, or null while the storage roots are listed. */
    private File current;
    private final List<File> entries = new ArrayList<>();

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = mode == MODE_FOLDER ? "Select a folder" : "Select a file";
        return new GuidanceStylist.Guidance(title, current == null ? "Storage" : current.getAbsolutePath(), "", null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.addAll(buildActions());
    }

    private List<GuidedAction> buildActions() {
        List<GuidedAction> actions = new ArrayList<>();
        entries.clear();
        if (current == null) {
            entries.addAll(directories);
        } else {
            actions.add(new GuidedAction.Builder(getActivity()).id(ID_UP).title("..").build());
            if (mode == MODE_FOLDER) {
                actions.add(new GuidedAction.Builder(getActivity()).id(ID_SELECT_FOLDER)
                        .title("Select this folder").description(current.getAbsolutePath()).build());
            }
            File[] files = filter != null ? current.listFiles(filter) : current.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory() || mode != MODE_FOLDER) {
                        entries.add(file);
                    }
                }
            }
        }
        for (int i = 0; i < entries.size(); i++) {
            File file = entries.get(i);
            String name = current == null ? file.getAbsolutePath() : file.getName();
            actions.add(new GuidedAction.Builder(getActivity()).id(i)
                    .title(file.isDirectory() ? name + "/" : name).build());
        }
        return actions;
    }

    private void show(File folder) {
        current = folder;
        setActions(buildActions());
        getGuidanceStylist().getBreadcrumbView().setText(current == null ? "Storage" : current.getAbsolutePath());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        long id = action.getId();
        if (id == ID_UP) {
            File parent = current.getParentFile();
            show(directories.contains(current) || parent == null ? null : parent);
        } else if (id == ID_SELECT_FOLDER) {
            select(current);
        } else if (id >= 0 && id < entries.size()) {
            File file = entries.get((int) id);
            if (file.isDirectory()) {
                show(file);
            } else {
                select(file);
            }
        }
    }

    private void select(File file) {
        if (listener != null) {
            listener.onFileSelected(FileNode.fromFile(file));
        }
    }
}
