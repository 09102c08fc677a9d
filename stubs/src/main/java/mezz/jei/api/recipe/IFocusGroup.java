// Stand-in for JEI's IFocusGroup: the foci a recipe is laid out for, handed through to categories.
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
