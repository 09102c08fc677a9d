// Stand-in for JEI's IBookmarkOverlay: the bookmark list beside the inventory.
package mezz.jei.api.runtime;

public interface IBookmarkOverlay {
}
