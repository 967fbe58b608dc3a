/*
 * An ArrayList of plain Object values with no members of its own.
 */
package multiview;

import java.util.ArrayList;

public final class ObjectArrayList extends ArrayList<Object>
{}
