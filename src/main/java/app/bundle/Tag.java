/*
 * Empty interface declaring no methods or constants.
 */
package app.bundle;

public interface Tag {

}
