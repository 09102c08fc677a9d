// Stand-in for JEI's bookmark overlay: holds the bookmark list in its private field bookmarkList.
package mezz.jei.gui.bookmarks;

import java.util.List;

import mezz.jei.api.runtime.IBookmarkOverlay;

public final class BookmarkOverlay implements IBookmarkOverlay {
    private final BookmarkList bookmarkList = new BookmarkList();

    public List<IBookmark> getBookmarks() {
        return bookmarkList.getBookmarks();
    }
}
