/*
 * Holds four collections whose concrete types depend on the constructor argument. visit reads only
 * edges, which maps each node to a list of descendants, and it uses ancestors to detect cycles
 * along the current path.
 */
package app.sort;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;

import androidx.core.util.Pools;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.collection.SparseArrayCompat;

@SuppressWarnings("unchecked")
public final class TopologicalSort
{
	public final Object nodes,
						edges;
	public final Cloneable order;
	public final Object visited;

	/**
	 * visit casts edges to SimpleArrayMap, which only a value other than 1 creates.
	 */
	public TopologicalSort(int descendingDepthOrder)
	{
		if(descendingDepthOrder != 1)
		{
			nodes   = new Pools.SimplePool(10);
			edges   = new SimpleArrayMap();
			order   = new ArrayList();
			visited = new HashSet();
		}
		else
		{
			nodes   = new ArrayMap();
			edges   = new SparseArray();
			order   = new SparseArrayCompat();
			visited = new ArrayMap();
		}
	}

	// Depth-first visit: a node is added to sorted after everything it points to
	public final void visit(Object node, ArrayList sorted, HashSet ancestors)
	{
		// Nodes already in sorted are skipped, so shared descendants are added only once.
		if(!sorted.contains(node))
		{
			if (ancestors.contains(node))
				throw new RuntimeException("This graph contains cyclic dependencies");

			ancestors.add(node);
			// A node with no entry in edges has no descendants.
			ArrayList descendants = (ArrayList)((SimpleArrayMap)edges).getOrDefault(node, null);

			if (descendants != null)
				for (int i = 0, len = descendants.size(); i < len; i++)
					visit(descendants.get(i), sorted, ancestors);

			// ancestors holds only the current path, so it is empty again once the outermost call
			// returns normally.
			ancestors.remove(node);
			sorted.add(node);
		}
	}
}
