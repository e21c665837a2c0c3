/*
 * Stand-in for ads.AdFragmentInterface (the banner fragment interface of the maker's ads library), which
 * is not served.
 */
package ads;

public interface AdFragmentInterface {
    void refresh();
}
