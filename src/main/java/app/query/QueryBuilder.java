/*
 * Holds a table name plus a WHERE clause and its bind arguments. Each append ANDs another clause
 * onto the selection and adds that clause's arguments after the existing ones.
 */
package app.query;

import android.database.DatabaseUtils;

public final class QueryBuilder {
    public String table;

    public String selection;
    public String[] selectionArgs;

    /**
     * The arguments come before the selection in this signature, which is the reverse of the field
     * order.
     */
    public QueryBuilder(String table, String[] selectionArgs, String selection) {
        this.table = table;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    /**
     * Pass a clause and its own arguments together, so that each ? placeholder stays matched with
     * its argument.
     */
    public void append(String selection, String... selectionArgs) {
        this.selection = DatabaseUtils.concatenateWhere(this.selection, selection);
        this.selectionArgs = DatabaseUtils.appendSelectionArgs(this.selectionArgs, selectionArgs);
    }
}
