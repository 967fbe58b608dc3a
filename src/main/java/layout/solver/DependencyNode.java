/*
 * Node in a dependency graph for resolving widget positions. Each node waits on the nodes in
 * dependencies and notifies those in dependents once its own value is fixed. Resolution spreads
 * through resolve, which sets the value once and calls every dependent. onDependencyResolved then
 * checks that all of a node's inputs are done and, when exactly one non-barrier input exists, sets
 * the value to that input's value plus dimension.
 */
package layout.solver;

import androidx.activity.a0_2;

import java.util.ArrayList;

public class DependencyNode implements DependencyListener {
    public int type;
    public final DependencyContainer owner;
    public DependencyContainer listener = null;
    public boolean chainable = false;
    public boolean visiting = false;
    public int value;
    public int ratio = 1;
    /**
     * When set, dimension is recomputed as ratio times this barrier's value. For example, ratio 2
     * and barrier value 15 give 30.
     */
    public BarrierDependency ratioSource = null;
    public final ArrayList dependents;
    public final ArrayList dependencies;
    public boolean resolved = false;
    public int dimension;

    @Override
    public final String toString() {
        return this.owner.widget.debugName + ":" + a0_2.j(this.type) + "(" + (this.resolved ? this.value : "unresolved") + ") <t=" + this.dependencies.size() + ":d=" + this.dependents.size() + ">";
    }

    public DependencyNode(DependencyContainer dependencyContainer) {
        this.type = 1;
        this.dependents = new ArrayList();
        this.dependencies = new ArrayList();
        this.owner = dependencyContainer;
    }

    // Runs once every dependency is resolved; a single non-barrier dependency fixes this node's value.
    @Override // layout.solver.DependencyListener
    public final void onDependencyResolved(DependencyListener dependencyListener) {
        // Any unresolved input stops here, and the node is checked again on a later notification.
        for (DependencyNode dependencyNode : (ArrayList<DependencyNode>) this.dependencies) {
            if (!dependencyNode.resolved) {
                return;
            }
        }
        this.visiting = true;
        DependencyListener dependencyListener2 = this.listener;
        if (dependencyListener2 != null) {
            dependencyListener2.onDependencyResolved(this);
        }
        // Chainable nodes hand resolution to their owner instead of computing a value themselves.
        if (this.chainable) {
            this.owner.onDependencyResolved(this);
            return;
        }
        DependencyNode dependencyNode3 = null;
        int i = 0;
        for (DependencyNode dependencyNode : (ArrayList<DependencyNode>) this.dependencies) {
            if (dependencyNode instanceof BarrierDependency) {
                continue;
            }
            i++;
            dependencyNode3 = dependencyNode;
        }
        // For example, one non-barrier input at 100 with dimension 20 resolves this node to 120.
        // With two or more such inputs, nothing is resolved here.
        if (dependencyNode3 != null && i == 1 && dependencyNode3.resolved) {
            BarrierDependency barrierDependency = this.ratioSource;
            if (barrierDependency != null) {
                // An unresolved ratio source defers the whole step, including the second listener
                // call.
                if (!barrierDependency.resolved) {
                    return;
                } else {
                    this.dimension = this.ratio * barrierDependency.value;
                }
            }
            resolve(dependencyNode3.value + this.dimension);
        }
        // The listener is told again after the node may have resolved, so this call can see the
        // new value.
        DependencyListener dependencyListener3 = this.listener;
        if (dependencyListener3 != null) {
            dependencyListener3.onDependencyResolved(this);
        }
    }

    public final void addDependent(DependencyListener dependencyListener) {
        this.dependents.add(dependencyListener);
        if (this.resolved) {
            dependencyListener.onDependencyResolved(dependencyListener);
        }
    }

    /**
     * Clears both edge lists as well as state, so links must be rebuilt before reuse. ratio,
     * ratioSource, listener and dimension are kept.
     */
    public final void reset() {
        this.dependencies.clear();
        this.dependents.clear();
        this.resolved = false;
        this.value = 0;
        this.visiting = false;
        this.chainable = false;
    }

    public void resolve(int i) {
        // The guard makes resolve take effect once: later calls keep the first value and notify no
        // one.
        if (!this.resolved) {
            this.resolved = true;
            this.value = i;
            for (DependencyListener dependencyListener : (ArrayList<DependencyListener>) this.dependents) {
                dependencyListener.onDependencyResolved(dependencyListener);
            }
        }
    }
}
