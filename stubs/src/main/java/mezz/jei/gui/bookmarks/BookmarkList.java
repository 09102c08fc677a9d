// Stand-in for JEI's internal BookmarkList: the bookmarks in the order they were added.
package mezz.jei.gui.bookmarks;

import java.util.ArrayList;
import java.util.List;

public final class BookmarkList {
    private final List<IBookmark> bookmarks = new ArrayList<>();

    /**
     * False when the bookmark is there already.
     */
    public boolean add(IBookmark bookmark) {
        if (contains(bookmark)) {
            return false;
        }
        return bookmarks.add(bookmark);
    }

    public boolean contains(IBookmark bookmark) {
        return bookmarks.contains(bookmark);
    }

    public List<IBookmark> getBookmarks() {
        return List.copyOf(bookmarks);
    }
}
