// Stand-in for JEI's IIngredientType: a kind of ingredient, such as item stacks or fluid stacks.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
