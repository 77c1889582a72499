/*
 * Declares a single query that returns an int size.
 */
package encoder;

public interface Sizable {

    int size();

}
