// Stand-in for JEI's internal IBookmark: an entry of the bookmark list.
package mezz.jei.gui.bookmarks;

public interface IBookmark {
}
