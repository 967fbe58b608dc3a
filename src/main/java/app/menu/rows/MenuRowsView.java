/*
 * Lets a view take a whole new list of menu rows in one call.
 */
package app.menu.rows;

import java.util.List;

public interface MenuRowsView {
	void setMenuRows(List<MenuRow> paramList);
}
