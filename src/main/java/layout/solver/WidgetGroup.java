/*
 * Collects widgets to be measured together along one orientation. Groups take ids from a static
 * counter and are merged through distribute, which copies widgets into a target group and records
 * its id in mergedId. prune follows that id to copy widgets into matching groups in the given list
 * and removes groups that are empty. measure loads the container and widgets into a freshly reset
 * solver, solves, takes a snapshot per widget and returns the container's extent in the requested
 * direction.
 */
package layout.solver;

import androidx.leanback.widget.b2_2;

import a3.ContentKeys;
import c3.Strings;
import r.Solver;
import t.Anchor;
import t.Widget;
import t.WidgetContainer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class WidgetGroup {
    /**
     * Shared by all instances and never reset here, so ids keep rising across groups.
     */
    public static int nextId;
    public final ArrayList<Widget> widgets = new ArrayList<>();
    public int id = -1;
    /**
     * -1 means not merged. Otherwise it holds the id of the group this one was last distributed
     * into.
     */
    public int mergedId = -1;
    /**
     * 0 is horizontal, 1 vertical and 2 both, as toString names them.
     */
    public int orientation;
    public ArrayList<GroupSnapshot> snapshots = null;

    public final class GroupSnapshot {
        public GroupSnapshot(Widget widget, Solver solver) {
            new WeakReference<>(widget);
            Anchor anchor = widget.left;
            Solver.getAnchorValue(anchor);
            Solver.getAnchorValue(widget.top);
            Solver.getAnchorValue(widget.right);
            Solver.getAnchorValue(widget.bottom);
            Solver.getAnchorValue(widget.baseline);
        }
    }

    public WidgetGroup(int i) {
        int i2 = nextId;
        nextId = i2 + 1;
        this.id = i2;
        this.orientation = i;
    }

    public final void prune(ArrayList<WidgetGroup> arrayList) {
        int size = this.widgets.size();
        // Only a non-empty group with a merge target is redistributed, and every list entry whose
        // id matches receives the widgets.
        if (this.mergedId != -1 && size > 0) {
            int i = 0;
            while (i < arrayList.size()) {
                WidgetGroup widgetGroup = arrayList.get(i);
                if (this.mergedId == widgetGroup.id) {
                    distribute(this.orientation, widgetGroup);
                }
                i++;
            }
        }
        // Only a group that was empty on entry is removed. distribute copies rather than removes
        // widgets, so merging never empties this group.
        if (size == 0) {
            arrayList.remove(this);
        }
    }

    // Moves every widget into the given group and tags it with that group's id.
    public final void distribute(int i, WidgetGroup widgetGroup) {
        int i2;
        Iterator<Widget> it = this.widgets.iterator();
        while (true) {
            boolean hasNext = it.hasNext();
            i2 = widgetGroup.id;
            if (!hasNext) {
                break;
            }
            Widget widget = it.next();
            // The contains check keeps the target free of duplicates, but the group-id tag is set
            // even when the widget was already there.
            if (!widgetGroup.widgets.contains(widget)) {
                widgetGroup.widgets.add(widget);
            }
            // Orientation 0 writes the horizontal id. Any other value, including 2, writes the
            // vertical id.
            if (i == 0) {
                widget.horizontalGroupId = i2;
            } else {
                widget.verticalGroupId = i2;
            }
        }
        // Set even when this group is empty, because the loop reads the target id before checking
        // for another widget.
        this.mergedId = i2;
    }

    @Override
    public final String toString() {
        // A vertical group with id 3 builds the prefix "Vertical [3] <", then each widget's debug
        // name is added after it.
        String str = this.orientation == 0 ? "Horizontal" : this.orientation == 1 ? "Vertical" : this.orientation == 2 ? "Both" : "Unknown";
        StringBuilder sb = new StringBuilder();
        String str2 = "] <";
        sb.append(str);
        sb.append(" [");
        sb.append(this.id);
        sb.append(str2);
        String sb2 = sb.toString();
        Iterator<Widget> it = this.widgets.iterator();
        String str3 = sb2;
        while (it.hasNext()) {
            Widget widget = it.next();
            StringBuilder builder = Strings.builderOf(str3, " ");
            builder.append(widget.debugName);
            str3 = builder.toString();
        }
        return ContentKeys.concat(str3, " >");
    }

    public final int measure(Solver solver, int i) {
        ArrayList<Widget> arrayList = this.widgets;
        // An empty group measures as 0 without touching the solver.
        if (arrayList.size() == 0) {
            return 0;
        }
        // The first widget's parent is used as the container for the whole group, and the cast
        // fails if that parent is not a WidgetContainer.
        WidgetContainer container = (WidgetContainer) arrayList.get(0).parent;
        // Reset first so this pass starts from an empty solver. It is reset again before
        // returning.
        solver.reset();
        container.addToSolver(solver, false);
        for (int i2 = 0; i2 < arrayList.size(); i2++) {
            arrayList.get(i2).addToSolver(solver, false);
        }
        // Chains are added only for the direction being measured and only when the container has
        // any.
        if (i == 0 && container.horizontalChainCount > 0) {
            b2_2.a(container, solver, arrayList, 0);
        }
        if (i == 1 && container.verticalChainCount > 0) {
            b2_2.a(container, solver, arrayList, 1);
        }
        // A solve failure is printed and not rethrown, so the snapshots and size below are read
        // from whatever state the solver holds.
        try {
            solver.solve();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Snapshots are rebuilt on every call, replacing the previous list.
        this.snapshots = new ArrayList<>();
        for (int i3 = 0; i3 < arrayList.size(); i3++) {
            Widget widget = arrayList.get(i3);
            GroupSnapshot groupSnapshot = new GroupSnapshot(widget, solver);
            this.snapshots.add(groupSnapshot);
        }
        int start;
        Anchor endAnchor;
        // For i 0 with left at 0 and right at 480, the result is 480. Any i other than 0 measures
        // top to bottom.
        if (i == 0) {
            start = Solver.getAnchorValue(container.left);
            endAnchor = container.right;
        } else {
            start = Solver.getAnchorValue(container.top);
            endAnchor = container.bottom;
        }
        int end = Solver.getAnchorValue(endAnchor);
        solver.reset();
        return end - start;
    }
}
