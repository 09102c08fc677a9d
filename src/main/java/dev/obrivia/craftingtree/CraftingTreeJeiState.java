/*
 * Builds and keeps client-side crafting-tree entries for JEI from the level's recipes, plus
 * generated composting and preset source recipes, all published under one JEI recipe type. refresh
 * turns each recipe into a candidate record (id, output, grouped inputs, byproducts, process
 * requirement). A candidate's data comes from reflection on the recipe class, from the slots of a
 * JEI recipe layout, or from the recipe's own ingredients. Candidates and trees are indexed by
 * exact stack key and by item, saved views are replayed from a JSON file in the config directory,
 * and the result is republished. resolve walks those indexes depth-first from a root candidate,
 * steered by a map of per-node option choices, and saved views are such maps in canonical form
 * with a hashed id. Every public method is synchronized on the class, and the index fields are
 * replaced as whole immutable copies rather than edited; JEI layouts, labels, catalysts and
 * bookmarks are only used after setRuntime.
 */
package dev.obrivia.craftingtree;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.forge.ForgeTypes;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Static holder with a private constructor; all state is in the static fields below and is reached
 * through the synchronized public methods.
 */
public final class CraftingTreeJeiState {
    /**
     * Every tree entry in availableRecipes is added under this type, and the same type is used to
     * hide the previously published list.
     */
    public static final RecipeType<CraftingTreeRecipe> RECIPE_TYPE = RecipeType.create(CraftingTreeMod.MOD_ID, "crafting_tree", CraftingTreeRecipe.class);

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Holds a JSON array of saved views, each with a source recipe id string and a selection map;
     * it is read at each refresh and fully rewritten after each refresh and each newly registered
     * view.
     */
    private static final Path SAVED_VIEW_PATH = FMLPaths.CONFIGDIR.get().resolve("craftingtree-saved-views.json");
    /**
     * Shared by createTreeNode and canonicalizeNodeSelections: with the root at depth 0, nodes at
     * depth 18 are still created but never expanded, so a resolved tree has at most 19 levels.
     */
    private static final int MAX_DEPTH = 18;
    /**
     * Node budget for one resolve, counting the root; once 256 nodes exist, later ingredients go
     * straight into the resource totals instead of becoming nodes, and the tree is flagged as
     * truncated.
     */
    private static final int MAX_NODES = 256;
    /**
     * Key written into the tag of item stacks that display a fluid; isFluidDisplayStack tests it
     * so such stacks are matched only by exact key, because fluids without a bucket of their own
     * all share one fallback item.
     */
    private static final String FLUID_DISPLAY_KEY = "craftingtree:fluid_id";
    private static final String FLUID_DISPLAY_TAG_KEY = "craftingtree:fluid_tag";
    /**
     * Orders recipes for the same output: lower sortRank first, then smaller ingredientCount, then
     * the id text, so option index 0, the default choice at every node, is deterministic across
     * refreshes.
     */
    private static final Comparator<RecipeCandidate> RECIPE_ORDER = Comparator.comparingInt(RecipeCandidate::sortRank)
            .thenComparingInt(RecipeCandidate::ingredientCount)
            .thenComparing(candidate -> candidate.id().toString());
    /**
     * Unregistered anonymous game recipe type returned by every SyntheticTreeRecipe; its only
     * behavior is the toString label, and synthetic recipes bypass recipeTypeRank by giving their
     * own rank through TreeSourceMetadata.
     */
    private static final net.minecraft.world.item.crafting.RecipeType<SyntheticTreeRecipe> SYNTHETIC_SOURCE_TYPE =
            new net.minecraft.world.item.crafting.RecipeType<>() {
                @Override
                public String toString() {
                    return "craftingtree:source";
                }
            };

    /**
     * Set by setRuntime and cleared by clearRuntime; while null, publishing is skipped, JEI
     * layouts and category labels are not consulted, and openTree and bookmarking return false.
     */
    private static IJeiRuntime runtime;
    private static CraftingTreeCategory category;
    /**
     * availableRecipes is the list this state wants JEI to show; publishedRecipes is what was last
     * handed to JEI, kept so the next publish can hide exactly those entries before adding the new
     * list.
     */
    private static List<CraftingTreeRecipe> availableRecipes = List.of();
    private static List<CraftingTreeRecipe> publishedRecipes = List.of();
    /**
     * Candidate indexes rebuilt by refresh. The by-key map uses stackKey and so separates stacks
     * whose tags differ; the by-item map is the fallback lookup and never holds fluid display
     * stacks.
     */
    private static Map<ResourceLocation, RecipeCandidate> candidatesById = Map.of();
    private static Map<String, List<RecipeCandidate>> candidatesByOutputKey = Map.of();
    private static Map<Item, List<RecipeCandidate>> candidatesByOutputItem = Map.of();
    /**
     * Same exact-key and by-item split for tree entries, default trees first and saved views after
     * them, read by hasTreeRecipe, openTree and openTreeScreen(ItemStack).
     */
    private static Map<String, List<CraftingTreeRecipe>> treesByOutputKey = Map.of();
    private static Map<Item, List<CraftingTreeRecipe>> treesByOutputItem = Map.of();
    /**
     * Saved-view tree entries by their hashed id; isSavedView and registerSavedView test
     * membership here.
     */
    private static Map<ResourceLocation, CraftingTreeRecipe> savedViewRecipesById = Map.of();
    private static List<SavedTreeView> savedViews = List.of();
    /**
     * Lazily filled per recipe-type cache of the JEI category title and first catalyst. It is
     * emptied whenever the runtime is set or cleared, since its values come from that runtime;
     * types JEI does not know are not cached and are looked up again on each call.
     */
    private static final Map<ResourceLocation, JeiTypeDetails> jeiTypeDetailsCache = new HashMap<>();

    private CraftingTreeJeiState() {
    }

    public static synchronized void setCategory(CraftingTreeCategory category) {
        CraftingTreeJeiState.category = category;
    }

    /**
     * Records recipes handed to JEI outside publishToJei, so that the next publish hides them
     * before adding the current list.
     */
    public static synchronized void markStartupPublished(List<CraftingTreeRecipe> recipes) {
        publishedRecipes = List.copyOf(recipes);
    }

    /**
     * Drops type details cached from an earlier runtime and publishes at once. Candidates built
     * before this call were made without JEI layouts or labels and keep that data until the next
     * refresh.
     */
    public static synchronized void setRuntime(IJeiRuntime runtime) {
        CraftingTreeJeiState.runtime = runtime;
        jeiTypeDetailsCache.clear();
        publishToJei();
    }

    /**
     * The published list is forgotten rather than hidden, as there is no runtime left to hide it
     * from; the recipe indexes and saved views stay in place.
     */
    public static synchronized void clearRuntime() {
        runtime = null;
        publishedRecipes = List.of();
        jeiTypeDetailsCache.clear();
    }

    /**
     * Does nothing when minecraft.f_91073_ is null; otherwise passes the recipe manager from
     * m_7465_ on that object to refresh.
     */
    public static synchronized void refreshFromCurrentLevel() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }

        refresh(minecraft.f_91073_.m_7465_());
    }

    /**
     * Rebuilds every index in a fixed order: collect recipes plus synthetic ones, turn each into a
     * candidate, index candidates and one default tree per candidate, replay saved views against
     * the new candidates, then swap the fields, rewrite the saved-view file and republish. With
     * f_91073_ null it returns before changing anything, because candidate extraction needs that
     * object's registry access.
     */
    public static synchronized void refresh(RecipeManager recipeManager) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }

        RegistryAccess registryAccess = minecraft.f_91073_.m_9598_();
        // A mutable copy is needed so the synthetic recipes can be appended to the manager's
        // recipes.
        List<Recipe<?>> allRecipes = new ArrayList<>(recipeManager.m_44051_());
        allRecipes.addAll(createSyntheticRecipes());
        // createCandidate returns null for recipes it rejects, and those are dropped here. Sorting
        // by output key and then RECIPE_ORDER keeps each output's recipes together in rank order,
        // and that order is also the order of the default tree entries.
        List<RecipeCandidate> candidates = allRecipes.stream()
                .map(recipe -> createCandidate(recipe, registryAccess))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing((RecipeCandidate candidate) -> stackKey(candidate.output()))
                        .thenComparing(RECIPE_ORDER))
                .toList();

        LinkedHashMap<ResourceLocation, RecipeCandidate> nextCandidatesById = new LinkedHashMap<>();
        LinkedHashMap<String, List<RecipeCandidate>> nextCandidatesByOutputKey = new LinkedHashMap<>();
        LinkedHashMap<Item, List<RecipeCandidate>> nextCandidatesByOutputItem = new LinkedHashMap<>();
        ArrayList<CraftingTreeRecipe> nextTreeRecipes = new ArrayList<>(candidates.size());
        LinkedHashMap<String, List<CraftingTreeRecipe>> nextTreesByOutputKey = new LinkedHashMap<>();
        LinkedHashMap<Item, List<CraftingTreeRecipe>> nextTreesByOutputItem = new LinkedHashMap<>();

        for (RecipeCandidate candidate : candidates) {
            // Id lookup used by resolve, previews, saved views and
            // openTreeScreen(ResourceLocation).
            nextCandidatesById.put(candidate.id(), candidate);
            nextCandidatesByOutputKey.computeIfAbsent(stackKey(candidate.output()), ignored -> new ArrayList<>()).add(candidate);
            // Fluid display stacks stay out of the by-item index so they can only be found through
            // their exact key with the fluid id in it.
            if (!isFluidDisplayStack(candidate.output())) {
                nextCandidatesByOutputItem.computeIfAbsent(candidate.output().m_41720_(), ignored -> new ArrayList<>()).add(candidate);
            }

            // Each candidate gets one default tree with an empty selection map and an id from
            // treeId, e.g. recipe a:b/c becomes tree/a/b/c in the mod's namespace.
            CraftingTreeRecipe treeRecipe = new CraftingTreeRecipe(
                    treeId(candidate.id()),
                    candidate.id(),
                    copyStack(candidate.output()),
                    candidate.recipeTypeLabel(),
                    Map.of()
            );
            nextTreeRecipes.add(treeRecipe);
            nextTreesByOutputKey.computeIfAbsent(stackKey(treeRecipe.output()), ignored -> new ArrayList<>()).add(treeRecipe);
            if (!isFluidDisplayStack(treeRecipe.output())) {
                nextTreesByOutputItem.computeIfAbsent(treeRecipe.output().m_41720_(), ignored -> new ArrayList<>()).add(treeRecipe);
            }
        }

        // Each per-output list is sorted by RECIPE_ORDER and made immutable; this order fixes
        // which recipe is option 0 and what each stored recipe index means.
        nextCandidatesByOutputKey.replaceAll((key, list) -> List.copyOf(list.stream().sorted(RECIPE_ORDER).toList()));
        nextCandidatesByOutputItem.replaceAll((item, list) -> List.copyOf(list.stream().sorted(RECIPE_ORDER).toList()));
        // The candidate indexes are assigned before the saved views are read back, because
        // canonicalizing a view looks its children's recipes up in them.
        candidatesById = Map.copyOf(nextCandidatesById);
        candidatesByOutputKey = Map.copyOf(nextCandidatesByOutputKey);
        candidatesByOutputItem = Map.copyOf(nextCandidatesByOutputItem);

        // Reading happens after the candidate fields were assigned, so the file's views are
        // checked against the recipes just built.
        List<SavedTreeView> loadedSavedViews = loadSavedViews();
        LinkedHashMap<ResourceLocation, CraftingTreeRecipe> nextSavedViewRecipesById = new LinkedHashMap<>();
        ArrayList<SavedTreeView> validSavedViews = new ArrayList<>();
        // A loaded view is kept only if its id parses and still names a candidate; its selections
        // are canonicalized against the current recipes, so choices that no longer reach any node
        // are dropped.
        for (SavedTreeView savedView : loadedSavedViews) {
            ResourceLocation sourceRecipeId = savedView.getSourceRecipeId();
            if (sourceRecipeId == null) {
                continue;
            }

            RecipeCandidate candidate = nextCandidatesById.get(sourceRecipeId);
            if (candidate == null) {
                continue;
            }

            Map<String, Integer> normalizedSelections = canonicalizeSelectedOptions(candidate, savedView.selectedOptions());
            CraftingTreeRecipe savedTreeRecipe = createSavedTreeRecipe(candidate, normalizedSelections);
            // Two stored views that canonicalize to the same selections get the same id; only the
            // first is kept, so the rewritten file loses the duplicate.
            if (nextSavedViewRecipesById.putIfAbsent(savedTreeRecipe.id(), savedTreeRecipe) != null) {
                continue;
            }

            nextTreeRecipes.add(savedTreeRecipe);
            nextTreesByOutputKey.computeIfAbsent(stackKey(savedTreeRecipe.output()), ignored -> new ArrayList<>()).add(savedTreeRecipe);
            if (!isFluidDisplayStack(savedTreeRecipe.output())) {
                nextTreesByOutputItem.computeIfAbsent(savedTreeRecipe.output().m_41720_(), ignored -> new ArrayList<>()).add(savedTreeRecipe);
            }
            // The view is stored with its canonical selections rather than the ones read from the
            // file.
            validSavedViews.add(new SavedTreeView(sourceRecipeId.toString(), normalizedSelections));
        }

        // No sort here: within one output, default trees keep candidate order and saved views
        // follow in file order.
        nextTreesByOutputKey.replaceAll((key, list) -> List.copyOf(list));
        nextTreesByOutputItem.replaceAll((item, list) -> List.copyOf(list));

        // The other fields are assigned only at the end, so a failure while building the trees
        // leaves the previous trees in place.
        treesByOutputKey = Map.copyOf(nextTreesByOutputKey);
        treesByOutputItem = Map.copyOf(nextTreesByOutputItem);
        savedViewRecipesById = Map.copyOf(nextSavedViewRecipesById);
        savedViews = List.copyOf(validSavedViews);
        availableRecipes = List.copyOf(nextTreeRecipes);
        // Rewriting persists the dropped and deduplicated views; write failures are ignored and
        // the in-memory state stays as built.
        writeSavedViews(savedViews);

        publishToJei();
    }

    /**
     * Empties every index and republishes, which hides what JEI was shown and adds nothing.
     * savedViews keeps its value, and the next refresh reads the file again.
     */
    public static synchronized void clearRecipeData() {
        candidatesById = Map.of();
        candidatesByOutputKey = Map.of();
        candidatesByOutputItem = Map.of();
        treesByOutputKey = Map.of();
        treesByOutputItem = Map.of();
        savedViewRecipesById = Map.of();
        availableRecipes = List.of();
        publishToJei();
    }

    /**
     * Returns the immutable snapshot, so a caller's list does not change when a later refresh
     * replaces the field.
     */
    public static synchronized List<CraftingTreeRecipe> getRecipes() {
        return availableRecipes;
    }

    /**
     * If the tree's source recipe is gone after a refresh, the lookup gives null and
     * buildResolvedTree returns a result with a null root and no totals.
     */
    public static synchronized ResolvedCraftingTree resolve(CraftingTreeRecipe recipe, Map<String, Integer> selectedOptions) {
        return buildResolvedTree(candidatesById.get(recipe.sourceRecipeId()), selectedOptions);
    }

    /**
     * Empty when the source recipe is no longer a candidate; the preview's byproducts all start
     * marked unused because no tree has been resolved for it.
     */
    public static synchronized Optional<TreeRecipePreview> getRootPreview(CraftingTreeRecipe recipe) {
        RecipeCandidate candidate = candidatesById.get(recipe.sourceRecipeId());
        if (candidate == null) {
            return Optional.empty();
        }
        return Optional.of(createRecipePreview(candidate));
    }

    public static synchronized Optional<IIngredientManager> getIngredientManager() {
        if (runtime == null) {
            return Optional.empty();
        }
        return Optional.of(runtime.getIngredientManager());
    }

    /**
     * Uses the same exact-key-then-item lookup as opening a tree, so a true result means
     * openTreeScreen(ItemStack) finds an entry.
     */
    public static synchronized boolean hasTreeRecipe(ItemStack stack) {
        return !getTreeRecipes(stack).isEmpty();
    }

    /**
     * Canonicalizes the selections the same way saving does, so extra entries that no node reads,
     * or that wrap to option 0, don't change the answer; {"root/0": 0} and an empty map give the
     * same id.
     */
    public static synchronized boolean isSavedView(CraftingTreeRecipe rootRecipe, Map<String, Integer> selectedOptions) {
        RecipeCandidate candidate = candidatesById.get(rootRecipe.sourceRecipeId());
        if (candidate == null) {
            return false;
        }

        CraftingTreeRecipe savedTreeRecipe = createSavedTreeRecipe(candidate, canonicalizeSelectedOptions(candidate, selectedOptions));
        return savedViewRecipesById.containsKey(savedTreeRecipe.id());
    }

    /**
     * Registers the view, which does nothing if it is already saved, and then reports whether
     * JEI's bookmark list holds it. The view stays saved and written to the file even when
     * bookmarking fails, e.g. while no runtime or category is set.
     */
    public static synchronized boolean saveCurrentView(CraftingTreeRecipe rootRecipe, Map<String, Integer> selectedOptions) {
        RecipeCandidate candidate = candidatesById.get(rootRecipe.sourceRecipeId());
        if (candidate == null) {
            return false;
        }

        Map<String, Integer> normalizedSelections = canonicalizeSelectedOptions(candidate, selectedOptions);
        CraftingTreeRecipe savedTreeRecipe = createSavedTreeRecipe(candidate, normalizedSelections);
        registerSavedView(savedTreeRecipe, normalizedSelections);
        return bookmarkRecipe(savedTreeRecipe);
    }

    /**
     * Only returns false when m_91087_ gives null; the new screen receives minecraft.f_91080_
     * together with the recipe.
     */
    public static synchronized boolean openTreeScreen(CraftingTreeRecipe recipe) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null) {
            return false;
        }

        minecraft.m_91152_(new CraftingTreeScreen(minecraft.f_91080_, recipe));
        return true;
    }

    /**
     * The first match is the default tree of the highest-ranked recipe for that output, because
     * default trees are indexed in candidate order and saved views come after them.
     */
    public static synchronized boolean openTreeScreen(ItemStack stack) {
        List<CraftingTreeRecipe> matchingTrees = getTreeRecipes(stack);
        if (matchingTrees.isEmpty()) {
            return false;
        }
        return openTreeScreen(matchingTrees.get(0));
    }

    /**
     * Builds the same default entry refresh creates for this candidate, so it works from a recipe
     * id alone.
     */
    public static synchronized boolean openTreeScreen(ResourceLocation sourceRecipeId) {
        RecipeCandidate candidate = candidatesById.get(sourceRecipeId);
        if (candidate == null) {
            return false;
        }

        CraftingTreeRecipe defaultTree = new CraftingTreeRecipe(
                treeId(candidate.id()),
                candidate.id(),
                copyStack(candidate.output()),
                candidate.recipeTypeLabel(),
                Map.of()
        );
        return openTreeScreen(defaultTree);
    }

    /**
     * With this mod's category set and trees found for the stack, JEI shows only those trees;
     * otherwise JEI's own view for the stack as an output is opened. Both paths return true once a
     * runtime exists.
     */
    public static synchronized boolean openTree(ItemStack stack) {
        if (runtime == null) {
            return false;
        }

        // The focus holds a copy made by copyIconStack, so the count on the passed stack does not
        // matter.
        IFocus<ItemStack> focus = runtime.getJeiHelpers().getFocusFactory().createFocus(
                RecipeIngredientRole.OUTPUT,
                VanillaTypes.ITEM_STACK,
                copyIconStack(stack)
        );

        List<CraftingTreeRecipe> matchingTrees = getTreeRecipes(stack);

        if (category != null && !matchingTrees.isEmpty()) {
            runtime.getRecipesGui().showRecipes(category, matchingTrees, List.of(focus));
            return true;
        }

        runtime.getRecipesGui().show(List.of(focus));
        return true;
    }

    /**
     * Hides what was last published before adding the current list, then remembers the current
     * list for the next call; without a runtime nothing happens and publishedRecipes keeps its
     * value.
     */
    private static void publishToJei() {
        if (runtime == null) {
            return;
        }

        IRecipeManager jeiRecipeManager = runtime.getRecipeManager();
        if (!publishedRecipes.isEmpty()) {
            jeiRecipeManager.hideRecipes(RECIPE_TYPE, publishedRecipes);
        }
        if (!availableRecipes.isEmpty()) {
            jeiRecipeManager.addRecipes(RECIPE_TYPE, availableRecipes);
        }
        publishedRecipes = List.copyOf(availableRecipes);
    }

    /**
     * Returns null for recipes to leave out. Output, ingredients and byproducts are each taken
     * from the first source that supplies them, in the order reflected direct details, JEI layout
     * details, then the recipe itself. For ingredients a non-null source wins even when its list
     * is empty.
     */
    private static RecipeCandidate createCandidate(Recipe<?> recipe, RegistryAccess registryAccess) {
        if (shouldSkipRecipe(recipe)) {
            return null;
        }

        ResourceLocation recipeId = recipe.m_6423_();
        if (recipeId == null) {
            return null;
        }

        // The type id may be null; extractJeiRecipeLayoutDetails then returns null and the
        // remaining sources decide.
        ResourceLocation recipeTypeId = BuiltInRegistries.f_256990_.m_7981_(recipe.m_6671_());
        DirectRecipeDetails directDetails = extractDirectRecipeDetails(recipe);
        // The JEI layout is built even when direct details exist, because it can still supply the
        // output or the byproducts the direct details lack.
        JeiRecipeLayoutDetails jeiLayoutDetails = extractJeiRecipeLayoutDetails(recipe, recipeTypeId);
        ItemStack output = directDetails != null && !directDetails.outputs().isEmpty()
                ? copyStack(directDetails.outputs().get(0))
                : jeiLayoutDetails != null && !jeiLayoutDetails.outputs().isEmpty()
                ? copyStack(jeiLayoutDetails.outputs().get(0))
                : recipe.m_8043_(registryAccess);
        // A candidate is indexed by its output key, so a recipe whose chosen output is empty
        // cannot become one.
        if (output.m_41619_()) {
            return null;
        }

        List<IngredientUse> ingredientUses = directDetails != null
                ? directDetails.ingredientUses()
                : jeiLayoutDetails != null
                ? jeiLayoutDetails.ingredientUses()
                : groupIngredients(recipe);
        // The fallback counts ingredient entries before grouping, so it can exceed the number of
        // uses, e.g. eight identical slots count 8 but form one use; RECIPE_ORDER compares this
        // number.
        int ingredientCount = directDetails != null
                ? directDetails.ingredientCount()
                : jeiLayoutDetails != null
                ? jeiLayoutDetails.ingredientCount()
                : (int) recipe.m_7527_().stream().filter(ingredient -> !ingredient.m_43947_()).count();
        // Recipes with nothing to consume are dropped unless a source marks that as intended: a
        // synthetic preset through allowsEmptyInputs, or a JEI layout with filled input slots that
        // hold neither items nor fluids. Direct details are always built with false for hidden
        // inputs.
        if (ingredientCount == 0
                && !allowsEmptyInputs(recipe)
                && !(jeiLayoutDetails != null && jeiLayoutDetails.hasHiddenInputs())
                && !(directDetails != null && directDetails.hasHiddenInputs())) {
            return null;
        }

        // Byproducts are the outputs after the first, from the first source with more than one
        // output; otherwise they come from extractSecondaryOutputs.
        List<ItemStack> byproducts = directDetails != null && directDetails.outputs().size() > 1
                ? directDetails.outputs().subList(1, directDetails.outputs().size())
                : jeiLayoutDetails != null && jeiLayoutDetails.outputs().size() > 1
                ? jeiLayoutDetails.outputs().subList(1, jeiLayoutDetails.outputs().size())
                : extractSecondaryOutputs(recipe);
        return new RecipeCandidate(
                recipeId,
                copyStack(output),
                formatRecipeType(recipe),
                extractSortRank(recipe),
                extractProcessRequirement(recipe),
                byproducts,
                ingredientUses,
                ingredientCount
        );
    }

    /**
     * Only recipes for which m_5598_ holds can be skipped, and of those only the ones without an
     * id or in the minecraft namespace; every other recipe goes on.
     */
    private static boolean shouldSkipRecipe(Recipe<?> recipe) {
        if (!recipe.m_5598_()) {
            return false;
        }

        ResourceLocation recipeId = recipe.m_6423_();
        return recipeId == null || "minecraft".equals(recipeId.m_135827_());
    }

    /**
     * Synthetic recipes give their byproducts directly. Others are probed for a public
     * getRollableResultsAsItemStacks; index 0 is skipped and only non-empty later stacks become
     * copied byproducts. A missing method, a non-list result, one entry or fewer, or any exception
     * gives no byproducts.
     */
    private static List<ItemStack> extractSecondaryOutputs(Recipe<?> recipe) {
        if (recipe instanceof TreeSourceMetadata metadata) {
            return metadata.treeByproducts();
        }

        try {
            Method method = recipe.getClass().getMethod("getRollableResultsAsItemStacks");
            Object result = method.invoke(recipe);
            if (!(result instanceof List<?> stacks) || stacks.size() <= 1) {
                return List.of();
            }

            ArrayList<ItemStack> byproducts = new ArrayList<>();
            for (int index = 1; index < stacks.size(); index++) {
                Object stackObject = stacks.get(index);
                if (stackObject instanceof ItemStack stack && !stack.m_41619_()) {
                    byproducts.add(copyStack(stack));
                }
            }
            return List.copyOf(byproducts);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * Chooses the machine stack shown for a recipe: synthetic recipes supply their own, otherwise
     * mapProcessItem names an item for the type, and when that yields nothing the first JEI
     * catalyst for the type is used. A heat name found by reflection is appended, e.g. label
     * "Mixer" with HEATED becomes "Mixer (Heated)". Returns null when no source gives a stack.
     */
    private static TreeProcessRequirement extractProcessRequirement(Recipe<?> recipe) {
        if (recipe instanceof TreeSourceMetadata metadata) {
            return metadata.treeProcessRequirement();
        }

        ResourceLocation typeId = BuiltInRegistries.f_256990_.m_7981_(recipe.m_6671_());
        if (typeId == null) {
            return null;
        }

        ResourceLocation processItemId = mapProcessItem(typeId);
        ItemStack processStack = ItemStack.f_41583_;
        String label = "";

        if (processItemId != null) {
            // orElse with Items.f_41852_ makes a missing id and an id resolving to that item the
            // same case, both falling through to the JEI catalyst.
            Item processItem = BuiltInRegistries.f_257033_.m_6612_(processItemId).orElse(Items.f_41852_);
            if (processItem != Items.f_41852_) {
                processStack = new ItemStack(processItem);
                label = processStack.m_41786_().getString();
            }
        }

        if (processStack.m_41619_()) {
            JeiTypeDetails jeiTypeDetails = getJeiTypeDetails(typeId);
            if (jeiTypeDetails == null || jeiTypeDetails.processRequirement() == null) {
                return null;
            }
            processStack = jeiTypeDetails.processRequirement().stack();
            label = jeiTypeDetails.processRequirement().label();
        }

        if (processStack.m_41619_()) {
            return null;
        }

        String heatSuffix = extractHeatSuffix(recipe);
        if (!heatSuffix.isBlank()) {
            label = label + " (" + heatSuffix + ")";
        }

        return new TreeProcessRequirement(processStack, label);
    }

    /**
     * Synthetic recipes carry their own rank (30, 60 or 61 here); all others are ranked by their
     * game recipe type.
     */
    private static int extractSortRank(Recipe<?> recipe) {
        if (recipe instanceof TreeSourceMetadata metadata) {
            return metadata.treeSortRank();
        }

        return recipeTypeRank(recipe.m_6671_());
    }

    private static boolean allowsEmptyInputs(Recipe<?> recipe) {
        return recipe instanceof TreeSourceMetadata metadata && metadata.allowsEmptyInputs();
    }

    /**
     * Known type ids map to the item id of their block. For any other type, if the item registry's
     * m_7804_ accepts the type id itself, that id is reused, e.g. type a:b with an item a:b;
     * otherwise null lets the caller ask JEI.
     */
    private static ResourceLocation mapProcessItem(ResourceLocation recipeTypeId) {
        String key = recipeTypeId.m_135827_() + ":" + recipeTypeId.m_135815_();
        return switch (key) {
            case "minecraft:crafting" -> ResourceLocation.withDefaultNamespace("crafting_table");
            case "minecraft:stonecutting" -> ResourceLocation.withDefaultNamespace("stonecutter");
            case "minecraft:smithing" -> ResourceLocation.withDefaultNamespace("smithing_table");
            case "minecraft:smelting" -> ResourceLocation.withDefaultNamespace("furnace");
            case "minecraft:blasting" -> ResourceLocation.withDefaultNamespace("blast_furnace");
            case "minecraft:smoking" -> ResourceLocation.withDefaultNamespace("smoker");
            case "minecraft:campfire_cooking" -> ResourceLocation.withDefaultNamespace("campfire");
            case "create:crushing" -> ResourceLocation.fromNamespaceAndPath("create", "crushing_wheel");
            case "create:milling" -> ResourceLocation.fromNamespaceAndPath("create", "millstone");
            case "create:mixing" -> ResourceLocation.fromNamespaceAndPath("create", "mechanical_mixer");
            case "create:compacting", "create:pressing" -> ResourceLocation.fromNamespaceAndPath("create", "mechanical_press");
            case "create:cutting" -> ResourceLocation.fromNamespaceAndPath("create", "mechanical_saw");
            case "create:mechanical_crafting" -> ResourceLocation.fromNamespaceAndPath("create", "mechanical_crafter");
            case "create:sequenced_assembly" -> ResourceLocation.fromNamespaceAndPath("create", "sequenced_gearshift");
            case "create:deploying", "create:item_application" -> ResourceLocation.fromNamespaceAndPath("create", "deployer");
            case "create:filling", "create:emptying" -> ResourceLocation.fromNamespaceAndPath("create", "spout");
            case "create:haunting" -> ResourceLocation.fromNamespaceAndPath("create", "blaze_burner");
            case "create:splashing" -> ResourceLocation.fromNamespaceAndPath("create", "encased_fan");
            case "create:sandpaper_polishing" -> ResourceLocation.fromNamespaceAndPath("create", "sand_paper");
            default -> BuiltInRegistries.f_257033_.m_7804_(recipeTypeId) ? recipeTypeId : null;
        };
    }

    /**
     * Reads getRequiredHeat reflectively and turns its toString into a label: blank or NONE (any
     * case) gives "", HEATED and SUPERHEATED give fixed words, and other names go through
     * formatEnumName. Recipes without the method, or any exception, give "".
     */
    private static String extractHeatSuffix(Recipe<?> recipe) {
        try {
            Method method = recipe.getClass().getMethod("getRequiredHeat");
            Object result = method.invoke(recipe);
            if (result == null) {
                return "";
            }

            String name = result.toString();
            if (name.isBlank() || "NONE".equalsIgnoreCase(name)) {
                return "";
            }

            return switch (name.toUpperCase(Locale.ROOT)) {
                case "HEATED" -> "Heated";
                case "SUPERHEATED" -> "Superheated";
                default -> formatEnumName(name);
            };
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Lowercases, splits on underscores, drops empty parts left by doubled or edge underscores,
     * and capitalises each word, e.g. "__VERY_HOT" becomes "Very Hot".
     */
    private static String formatEnumName(String value) {
        String[] words = value.toLowerCase(Locale.ROOT).split("_");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }

            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                builder.append(word.substring(1));
            }
        }
        return builder.toString();
    }

    /**
     * The sequenced-assembly shape is tried first; any recipe that does not match it falls to the
     * processing shape, which needs getFluidIngredients.
     */
    private static DirectRecipeDetails extractDirectRecipeDetails(Recipe<?> recipe) {
        DirectRecipeDetails sequencedAssemblyDetails = extractSequencedAssemblyDetails(recipe);
        if (sequencedAssemblyDetails != null) {
            return sequencedAssemblyDetails;
        }

        return extractProcessingRecipeDetails(recipe);
    }

    /**
     * Matches recipes with public getIngredient, getLoops and getSequence returning an Ingredient,
     * an Integer and a List. The base ingredient counts once, each step's item ingredients count
     * the loop number (at least 1), and step fluids count their bucket number once per step. Equal
     * option sets merge, e.g. two steps using the same item with 3 loops give one use of 6.
     */
    private static DirectRecipeDetails extractSequencedAssemblyDetails(Recipe<?> recipe) {
        try {
            Method ingredientMethod = recipe.getClass().getMethod("getIngredient");
            Method loopsMethod = recipe.getClass().getMethod("getLoops");
            Method sequenceMethod = recipe.getClass().getMethod("getSequence");

            Object ingredientObject = ingredientMethod.invoke(recipe);
            Object loopsObject = loopsMethod.invoke(recipe);
            Object sequenceObject = sequenceMethod.invoke(recipe);
            if (!(ingredientObject instanceof Ingredient baseIngredient)
                    || !(loopsObject instanceof Integer loops)
                    || !(sequenceObject instanceof List<?> sequence)) {
                return null;
            }

            LinkedHashMap<String, IngredientUseBuilder> groupedIngredients = new LinkedHashMap<>();
            addIngredientUse(groupedIngredients, baseIngredient, 1);

            for (Object sequenceEntry : sequence) {
                List<Ingredient> assemblyIngredients = extractAssemblyIngredients(sequenceEntry);
                for (Ingredient assemblyIngredient : assemblyIngredients) {
                    addIngredientUse(groupedIngredients, assemblyIngredient, Math.max(1, loops));
                }

                List<SlotIngredient> assemblyFluids = extractAssemblyFluidIngredients(sequenceEntry);
                for (SlotIngredient assemblyFluid : assemblyFluids) {
                    addStackUse(groupedIngredients, assemblyFluid.options(), assemblyFluid.amount());
                }
            }

            List<ItemStack> outputs = new ArrayList<>();
            // Registry access comes from the client's current level, which refresh has already
            // checked for null before any candidate is built.
            ItemStack primaryOutput = recipe.m_8043_(Minecraft.m_91087_().f_91073_.m_9598_());
            if (!primaryOutput.m_41619_()) {
                outputs.add(copyStack(primaryOutput));
            }

            // The private resultPool field, when present, adds each entry's getStack result unless
            // it equals the main output by m_150942_. A missing field keeps only the main output,
            // while any other reflective failure in this block reaches the outer catch and drops
            // all direct details for the recipe.
            try {
                Field resultPoolField = recipe.getClass().getDeclaredField("resultPool");
                resultPoolField.setAccessible(true);
                Object resultPoolObject = resultPoolField.get(recipe);
                if (resultPoolObject instanceof List<?> resultPool) {
                    for (Object entry : resultPool) {
                        if (entry == null) {
                            continue;
                        }
                        Method getStackMethod = entry.getClass().getMethod("getStack");
                        Object stackObject = getStackMethod.invoke(entry);
                        if (stackObject instanceof ItemStack stack
                                && !stack.m_41619_()
                                && (outputs.isEmpty() || !ItemStack.m_150942_(outputs.get(0), stack))) {
                            outputs.add(copyStack(stack));
                        }
                    }
                }
            } catch (NoSuchFieldException ignored) {
            }

            // hasHiddenInputs is false because reflected ingredients are read directly rather than
            // through JEI slots.
            return new DirectRecipeDetails(groupedIngredients.values().stream().map(IngredientUseBuilder::build).toList(), outputs, false);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Asks a sequence step for getAsAssemblyRecipe and lets that object fill a list through
     * addAssemblyIngredients; a null step object or any failure gives an empty list, so one
     * unreadable step only loses its own ingredients.
     */
    private static List<Ingredient> extractAssemblyIngredients(Object sequenceEntry) {
        try {
            Object assemblyRecipe = sequenceEntry.getClass().getMethod("getAsAssemblyRecipe").invoke(sequenceEntry);
            if (assemblyRecipe == null) {
                return List.of();
            }

            ArrayList<Ingredient> assemblyIngredients = new ArrayList<>();
            assemblyRecipe.getClass().getMethod("addAssemblyIngredients", List.class).invoke(assemblyRecipe, assemblyIngredients);
            return List.copyOf(assemblyIngredients);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * Same probe as extractAssemblyIngredients but through addAssemblyFluidIngredients; each raw
     * fluid ingredient is converted by extractFluidIngredientUse, and unconvertible ones are
     * skipped.
     */
    private static List<SlotIngredient> extractAssemblyFluidIngredients(Object sequenceEntry) {
        try {
            Object assemblyRecipe = sequenceEntry.getClass().getMethod("getAsAssemblyRecipe").invoke(sequenceEntry);
            if (assemblyRecipe == null) {
                return List.of();
            }

            ArrayList<Object> fluidIngredients = new ArrayList<>();
            assemblyRecipe.getClass().getMethod("addAssemblyFluidIngredients", List.class).invoke(assemblyRecipe, fluidIngredients);
            ArrayList<SlotIngredient> fluidUses = new ArrayList<>();
            for (Object fluidIngredient : fluidIngredients) {
                extractFluidIngredientUse(fluidIngredient).ifPresent(fluidUses::add);
            }
            return List.copyOf(fluidUses);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * Matches recipes with a public getFluidIngredients returning a List. Item ingredients count
     * once each and fluids by bucket number; the item result comes first in the outputs, then
     * fluid results not equal to an earlier output by m_150942_. Null is returned only when there
     * are no fluid inputs and no outputs, so a recipe with the method and an item result gets
     * direct details even without fluids, and its JEI layout ingredients are then not used.
     */
    private static DirectRecipeDetails extractProcessingRecipeDetails(Recipe<?> recipe) {
        try {
            Method fluidIngredientsMethod = recipe.getClass().getMethod("getFluidIngredients");
            Object fluidIngredientsObject = fluidIngredientsMethod.invoke(recipe);
            if (!(fluidIngredientsObject instanceof List<?> fluidIngredients)) {
                return null;
            }

            LinkedHashMap<String, IngredientUseBuilder> groupedIngredients = new LinkedHashMap<>();
            for (Ingredient ingredient : recipe.m_7527_()) {
                addIngredientUse(groupedIngredients, ingredient, 1);
            }

            boolean hasFluidInputs = false;
            for (Object fluidIngredient : fluidIngredients) {
                Optional<SlotIngredient> fluidUse = extractFluidIngredientUse(fluidIngredient);
                if (fluidUse.isPresent()) {
                    hasFluidInputs = true;
                }
                fluidUse.ifPresent(slotIngredient -> addStackUse(groupedIngredients, slotIngredient.options(), slotIngredient.amount()));
            }

            List<ItemStack> outputs = new ArrayList<>();
            ItemStack itemOutput = recipe.m_8043_(Minecraft.m_91087_().f_91073_.m_9598_());
            if (!itemOutput.m_41619_()) {
                outputs.add(copyStack(itemOutput));
            }
            extractFluidOutputs(recipe).stream()
                    .filter(stack -> outputs.stream().noneMatch(existing -> ItemStack.m_150942_(existing, stack)))
                    .forEach(outputs::add);

            // Without this check a recipe that only has the method would yield empty details and
            // hide the JEI and plain fallbacks.
            if (!hasFluidInputs && outputs.isEmpty()) {
                return null;
            }

            return new DirectRecipeDetails(
                    groupedIngredients.values().stream().map(IngredientUseBuilder::build).toList(),
                    outputs,
                    false
            );
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Each non-empty FluidStack in getFluidResults becomes a display stack; a missing method or a
     * non-list result gives no fluid outputs.
     */
    private static List<ItemStack> extractFluidOutputs(Recipe<?> recipe) {
        try {
            Method fluidResultsMethod = recipe.getClass().getMethod("getFluidResults");
            Object fluidResultsObject = fluidResultsMethod.invoke(recipe);
            if (!(fluidResultsObject instanceof List<?> fluidResults)) {
                return List.of();
            }

            ArrayList<ItemStack> outputs = new ArrayList<>();
            for (Object stackObject : fluidResults) {
                if (stackObject instanceof FluidStack fluidStack && !fluidStack.isEmpty()) {
                    outputs.add(createFluidDisplayStack(fluidStack));
                }
            }
            return List.copyOf(outputs);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * Reads getMatchingFluidStacks and getRequiredAmount reflectively. Each match is copied and
     * set to the required amount before conversion, so every option shows the same bucket number,
     * e.g. 250 mB gives 1 and 1500 mB gives 2.
     */
    private static Optional<SlotIngredient> extractFluidIngredientUse(Object fluidIngredient) {
        if (fluidIngredient == null) {
            return Optional.empty();
        }

        try {
            Method matchingStacksMethod = fluidIngredient.getClass().getMethod("getMatchingFluidStacks");
            Method amountMethod = fluidIngredient.getClass().getMethod("getRequiredAmount");
            Object matchingStacksObject = matchingStacksMethod.invoke(fluidIngredient);
            Object amountObject = amountMethod.invoke(fluidIngredient);
            if (!(matchingStacksObject instanceof List<?> matchingStacks) || !(amountObject instanceof Integer amount)) {
                return Optional.empty();
            }

            ArrayList<ItemStack> options = new ArrayList<>();
            for (Object stackObject : matchingStacks) {
                if (stackObject instanceof FluidStack fluidStack && !fluidStack.isEmpty()) {
                    FluidStack displayFluid = fluidStack.copy();
                    displayFluid.setAmount(amount);
                    options.add(createFluidDisplayStack(displayFluid));
                }
            }

            if (options.isEmpty()) {
                return Optional.empty();
            }

            return Optional.of(new SlotIngredient(options, fluidAmountToDisplayCount(amount)));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Skips null ingredients, ones for which m_43947_ holds, non-positive multipliers and
     * ingredients with no options. Options arrive sorted and deduplicated, so two ingredients with
     * the same options in any order share one key and their multipliers add up.
     */
    private static void addIngredientUse(Map<String, IngredientUseBuilder> groupedIngredients, Ingredient ingredient, int multiplier) {
        if (ingredient == null || ingredient.m_43947_() || multiplier <= 0) {
            return;
        }

        List<ItemStack> options = getIngredientOptions(ingredient);
        if (options.isEmpty()) {
            return;
        }

        groupedIngredients.computeIfAbsent(ingredientOptionsKey(options), ignored -> new IngredientUseBuilder(options)).add(multiplier);
    }

    /**
     * Stack-based variant used for fluids: the options are normalized first, and an empty option
     * list or a non-positive amount adds nothing.
     */
    private static void addStackUse(Map<String, IngredientUseBuilder> groupedIngredients, List<ItemStack> options, int amount) {
        List<ItemStack> normalizedOptions = normalizeIngredientOptions(options);
        if (normalizedOptions.isEmpty() || amount <= 0) {
            return;
        }

        groupedIngredients.computeIfAbsent(ingredientOptionsKey(normalizedOptions), ignored -> new IngredientUseBuilder(normalizedOptions)).add(amount);
    }

    /**
     * Builds a JEI layout for the recipe in the JEI category registered under the same id as the
     * game recipe type, with an empty focus group, and reads its slots. Returns null when there is
     * no runtime or type id, JEI does not know the type or has no category, or layout creation
     * fails or throws.
     */
    private static JeiRecipeLayoutDetails extractJeiRecipeLayoutDetails(Recipe<?> recipe, ResourceLocation recipeTypeId) {
        if (runtime == null || recipeTypeId == null) {
            return null;
        }

        Optional<RecipeType<?>> jeiRecipeType = runtime.getRecipeManager().getRecipeType(recipeTypeId);
        if (jeiRecipeType.isEmpty()) {
            return null;
        }

        IRecipeCategory<Object> recipeCategory = getRecipeCategory(jeiRecipeType.get());
        if (recipeCategory == null) {
            return null;
        }

        try {
            Optional<IRecipeLayoutDrawable<Object>> layout = runtime.getRecipeManager().createRecipeLayoutDrawable(
                    recipeCategory,
                    recipe,
                    runtime.getJeiHelpers().getFocusFactory().getEmptyFocusGroup()
            );

            if (layout.isEmpty()) {
                return null;
            }

            IRecipeSlotsView recipeSlotsView = layout.get().getRecipeSlotsView();
            return new JeiRecipeLayoutDetails(
                    groupSlotIngredients(recipeSlotsView),
                    extractSlotOutputs(recipeSlotsView),
                    hasHiddenInputSlots(recipeSlotsView)
            );
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Each input slot adds its amount to the group for its option set, e.g. four grid slots
     * accepting the same set of planks become one use of 4.
     */
    private static List<IngredientUse> groupSlotIngredients(IRecipeSlotsView recipeSlotsView) {
        LinkedHashMap<String, IngredientUseBuilder> groupedIngredients = new LinkedHashMap<>();
        for (IRecipeSlotView slotView : recipeSlotsView.getSlotViews(RecipeIngredientRole.INPUT)) {
            Optional<SlotIngredient> slotIngredient = extractSlotIngredient(slotView);
            if (slotIngredient.isEmpty()) {
                continue;
            }

            SlotIngredient ingredient = slotIngredient.get();
            groupedIngredients.computeIfAbsent(
                    ingredientOptionsKey(ingredient.options()),
                    ignored -> new IngredientUseBuilder(ingredient.options())
            ).add(ingredient.amount());
        }
        return groupedIngredients.values().stream().map(IngredientUseBuilder::build).toList();
    }

    private static List<ItemStack> extractSlotOutputs(IRecipeSlotsView recipeSlotsView) {
        ArrayList<ItemStack> outputs = new ArrayList<>();
        for (IRecipeSlotView slotView : recipeSlotsView.getSlotViews(RecipeIngredientRole.OUTPUT)) {
            // The output keeps its slot's amount, which the crafts of a tree are divided by.
            extractSlotIngredient(slotView).ifPresent(ingredient -> {
                // representative returns a single-count copy preferring options that have recipes,
                // so setting its count leaves the slot's own option list unchanged.
                ItemStack output = ingredient.representative();
                output.m_41764_(ingredient.amount());
                outputs.add(output);
            });
        }
        return List.copyOf(outputs);
    }

    /**
     * True when a non-empty input slot shows neither items nor fluids, so its ingredient is of
     * some other kind; createCandidate then keeps a recipe with zero usable inputs.
     */
    private static boolean hasHiddenInputSlots(IRecipeSlotsView recipeSlotsView) {
        for (IRecipeSlotView slotView : recipeSlotsView.getSlotViews(RecipeIngredientRole.INPUT)) {
            if (!slotView.isEmpty() && extractSlotIngredient(slotView).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Items take precedence over fluids in a slot. The amount is the first item's count, at least
     * 1, or the first fluid's amount in buckets rounded up, so alternatives with other amounts all
     * use the first one's.
     */
    private static Optional<SlotIngredient> extractSlotIngredient(IRecipeSlotView slotView) {
        List<ItemStack> itemAlternatives = slotView.getItemStacks()
                .filter(stack -> !stack.m_41619_())
                .map(CraftingTreeJeiState::copyStack)
                .toList();
        if (!itemAlternatives.isEmpty()) {
            return Optional.of(new SlotIngredient(itemAlternatives, Math.max(1, itemAlternatives.get(0).m_41613_())));
        }

        List<FluidStack> fluidAlternatives = slotView.getIngredients(ForgeTypes.FLUID_STACK)
                .filter(fluidStack -> !fluidStack.isEmpty())
                .map(FluidStack::copy)
                .toList();
        if (!fluidAlternatives.isEmpty()) {
            List<ItemStack> options = fluidAlternatives.stream()
                    .map(CraftingTreeJeiState::createFluidDisplayStack)
                    .toList();
            int amount = fluidAmountToDisplayCount(fluidAlternatives.get(0).getAmount());
            return Optional.of(new SlotIngredient(options, amount));
        }

        return Optional.empty();
    }

    // Shows a fluid as its bucket item (or an empty bucket), named after the fluid and tagged with its id.
    private static ItemStack createFluidDisplayStack(FluidStack fluidStack) {
        if (fluidStack.isEmpty()) {
            return ItemStack.f_41583_;
        }

        // The fluid's m_6859_ gives the item; when that is Items.f_41852_, the fixed
        // Items.f_42446_ is shown instead.
        Item bucketItem = fluidStack.getFluid().m_6859_();
        if (bucketItem == Items.f_41852_) {
            bucketItem = Items.f_42446_;
        }

        ItemStack displayStack = new ItemStack(bucketItem);
        // The count is the fluid amount in whole buckets, rounded up and at least 1.
        displayStack.m_41764_(fluidAmountToDisplayCount(fluidStack.getAmount()));
        displayStack.m_41714_(fluidStack.getDisplayName().m_6881_());

        // The fluid id and any fluid tag go into the stack's tag, so stackKey differs between
        // fluids that share a bucket item.
        CompoundTag displayTag = displayStack.m_41784_();
        ResourceLocation fluidId = BuiltInRegistries.f_257020_.m_7981_(fluidStack.getFluid());
        if (fluidId != null) {
            displayTag.m_128359_(FLUID_DISPLAY_KEY, fluidId.toString());
        }
        if (fluidStack.hasTag()) {
            displayTag.m_128359_(FLUID_DISPLAY_TAG_KEY, fluidStack.getTag().toString());
        }
        return displayStack;
    }

    /**
     * Rounds milli-buckets up to whole buckets and never returns less than 1, even for 0 or
     * negative input, e.g. 1001 gives 2 and 0 gives 1.
     */
    private static int fluidAmountToDisplayCount(int milliBuckets) {
        return Math.max(1, ceilDiv(Math.max(1, milliBuckets), 1000));
    }

    private static boolean isFluidDisplayStack(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128441_(FLUID_DISPLAY_KEY);
    }

    /**
     * The label is the JEI category title, or "" without a category; the process requirement is
     * the first non-empty catalyst, hidden ones included, as a single-count copy named by its own
     * display name.
     */
    private static JeiTypeDetails getJeiTypeDetails(ResourceLocation recipeTypeId) {
        if (runtime == null || recipeTypeId == null) {
            return null;
        }

        JeiTypeDetails cached = jeiTypeDetailsCache.get(recipeTypeId);
        if (cached != null) {
            return cached;
        }

        Optional<RecipeType<?>> jeiRecipeType = runtime.getRecipeManager().getRecipeType(recipeTypeId);
        if (jeiRecipeType.isEmpty()) {
            return null;
        }

        IRecipeCategory<?> recipeCategory = runtime.getRecipeManager().getRecipeCategory(jeiRecipeType.get());
        String label = recipeCategory == null ? "" : recipeCategory.getTitle().getString();
        TreeProcessRequirement processRequirement = null;

        if (recipeCategory != null) {
            ItemStack catalystStack = runtime.getRecipeManager()
                    .createRecipeCatalystLookup(jeiRecipeType.get())
                    .includeHidden()
                    .getItemStack()
                    .filter(stack -> !stack.m_41619_())
                    .map(CraftingTreeJeiState::copyIconStack)
                    .findFirst()
                    .orElse(ItemStack.f_41583_);
            if (!catalystStack.m_41619_()) {
                processRequirement = new TreeProcessRequirement(catalystStack, catalystStack.m_41786_().getString());
            }
        }

        JeiTypeDetails details = new JeiTypeDetails(label, processRequirement);
        jeiTypeDetailsCache.put(recipeTypeId, details);
        return details;
    }

    /**
     * The unchecked casts let the category accept the game recipe as Object when a layout is
     * built; if the category's real type does not fit the recipe, the failure surfaces inside
     * extractJeiRecipeLayoutDetails's RuntimeException catch.
     */
    @SuppressWarnings("unchecked")
    private static IRecipeCategory<Object> getRecipeCategory(RecipeType<?> jeiRecipeType) {
        return (IRecipeCategory<Object>) runtime.getRecipeManager().getRecipeCategory((RecipeType<Object>) jeiRecipeType);
    }

    /**
     * Regenerated on every refresh, so the presets follow whatever items are registered at that
     * moment.
     */
    private static List<Recipe<?>> createSyntheticRecipes() {
        ArrayList<Recipe<?>> syntheticRecipes = new ArrayList<>();
        syntheticRecipes.addAll(createCompostingRecipes());
        syntheticRecipes.addAll(createCreatePresetRecipes());
        return List.copyOf(syntheticRecipes);
    }

    /**
     * One synthetic recipe per ComposterBlock.f_51914_ entry with a positive chance, keyed by the
     * item's id, producing one Items.f_42499_ and requiring the Items.f_42726_ stack as its
     * process.
     */
    private static List<Recipe<?>> createCompostingRecipes() {
        ArrayList<Recipe<?>> recipes = new ArrayList<>();
        ComposterBlock.f_51914_.forEach((itemLike, chance) -> {
            if (itemLike == null || chance == null || chance <= 0.0F) {
                return;
            }

            Item item = itemLike.m_5456_();
            if (item == Items.f_41852_) {
                return;
            }

            // Number of items needed to fill the composter's seven layers on average
            int requiredCount = Math.max(1, (int) Math.ceil(7.0D / chance));
            ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(item);
            if (itemId == null) {
                return;
            }

            // The copies are separate ingredient entries; grouping by option set later merges them
            // into one use whose count is requiredCount.
            ArrayList<Ingredient> ingredients = new ArrayList<>(requiredCount);
            for (int index = 0; index < requiredCount; index++) {
                ingredients.add(Ingredient.m_43929_(item));
            }

            TreeProcessRequirement processRequirement = new TreeProcessRequirement(new ItemStack(Items.f_42726_), "Composter");
            // The chance is printed as a whole percent, e.g. 0.65 gives "Composting (65%)".
            String label = String.format(Locale.ROOT, "Composting (%.0f%%)", chance * 100.0F);
            // Rank 30 places composting after the seven types ranked 0 to 6 by recipeTypeRank and
            // ahead of every other type at 99.
            recipes.add(new SyntheticTreeRecipe(
                    ResourceLocation.fromNamespaceAndPath(CraftingTreeMod.MOD_ID, "source/composting/" + itemId.m_135827_() + "/" + itemId.m_135815_()),
                    new ItemStack(Items.f_42499_),
                    ingredients,
                    label,
                    30,
                    processRequirement,
                    List.of(),
                    false
            ));
        });
        return List.copyOf(recipes);
    }

    /**
     * Presets are generated only when at least one of the two items exists in the "create"
     * namespace; each builder then checks its own item again.
     */
    private static List<Recipe<?>> createCreatePresetRecipes() {
        if (!hasItem(ResourceLocation.fromNamespaceAndPath("create", "mechanical_drill"))
                && !hasItem(ResourceLocation.fromNamespaceAndPath("create", "mechanical_saw"))) {
            return List.of();
        }

        ArrayList<Recipe<?>> recipes = new ArrayList<>();
        addIfPresent(recipes, createCobblestoneGeneratorRecipe());
        recipes.addAll(createTreeFarmRecipes());
        return List.copyOf(recipes);
    }

    /**
     * Empty ingredient list with allowEmptyInputs true, so createCandidate keeps it despite zero
     * ingredients. When this recipe is the selected option for a cobblestone ingredient, the node
     * expands to no children and adds nothing to the resource totals.
     */
    private static Optional<Recipe<?>> createCobblestoneGeneratorRecipe() {
        ResourceLocation drillId = ResourceLocation.fromNamespaceAndPath("create", "mechanical_drill");
        if (!hasItem(drillId)) {
            return Optional.empty();
        }

        return Optional.of(new SyntheticTreeRecipe(
                ResourceLocation.fromNamespaceAndPath(CraftingTreeMod.MOD_ID, "source/create/cobblestone_generator"),
                new ItemStack(Items.f_42594_),
                List.of(),
                "Create Cobblestone Generator (Preset)",
                60,
                new TreeProcessRequirement(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(drillId)), "Mechanical Drill"),
                List.of(),
                true
        ));
    }

    /**
     * Scans the item registry for ids whose path ends in _log, _wood, _stem or _hyphae and does
     * not start with stripped_. Each match yields a family: the log item, Items.f_42398_, a
     * sapling-like item when one exists, and Items.f_42410_ for the oak paths. Each family member
     * becomes its own recipe with the other members as byproducts.
     */
    private static List<Recipe<?>> createTreeFarmRecipes() {
        ResourceLocation sawId = ResourceLocation.fromNamespaceAndPath("create", "mechanical_saw");
        if (!hasItem(sawId)) {
            return List.of();
        }

        ItemStack sawStack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(sawId));
        ArrayList<Recipe<?>> recipes = new ArrayList<>();
        // The whole registry is walked on every refresh, so this cost grows with the number of
        // registered items.
        for (Item item : BuiltInRegistries.f_257033_) {
            ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(item);
            if (itemId == null || !isTreeFarmLog(itemId)) {
                continue;
            }

            ItemStack logStack = new ItemStack(item);
            ArrayList<ItemStack> familyOutputs = new ArrayList<>();
            familyOutputs.add(logStack);
            familyOutputs.add(new ItemStack(Items.f_42398_));
            findTreeFarmSapling(itemId).ifPresent(familyOutputs::add);
            if (hasTreeFarmAppleDrop(itemId)) {
                familyOutputs.add(new ItemStack(Items.f_42410_));
            }

            // One recipe per output of the tree; the other outputs become its byproducts
            String familyKey = itemId.m_135827_() + "/" + sanitizePathForId(itemId.m_135815_());
            for (ItemStack familyOutput : familyOutputs) {
                ArrayList<ItemStack> byproducts = new ArrayList<>();
                for (ItemStack otherOutput : familyOutputs) {
                    if (!ItemStack.m_150942_(otherOutput, familyOutput)) {
                        byproducts.add(copyStack(otherOutput));
                    }
                }

                ResourceLocation outputId = BuiltInRegistries.f_257033_.m_7981_(familyOutput.m_41720_());
                if (outputId == null) {
                    continue;
                }

                // Ids are unique per family and output path, e.g. log minecraft:oak_log with
                // output minecraft:oak_sapling gives
                // source/create/tree_farm/minecraft/oak_log/oak_sapling; rank 61 sorts it right
                // after the cobblestone preset.
                recipes.add(new SyntheticTreeRecipe(
                        ResourceLocation.fromNamespaceAndPath(CraftingTreeMod.MOD_ID, "source/create/tree_farm/" + familyKey + "/" + sanitizePathForId(outputId.m_135815_())),
                        copyStack(familyOutput),
                        List.of(),
                        "Create Tree Farm (Preset)",
                        61,
                        new TreeProcessRequirement(copyStack(sawStack), "Mechanical Saw"),
                        byproducts,
                        true
                ));
            }
        }
        return List.copyOf(recipes);
    }

    private static <T> void addIfPresent(List<T> values, Optional<? extends T> value) {
        value.ifPresent(values::add);
    }

    /**
     * Both the registry's m_7804_ check and the looked-up item must pass; an id that resolves to
     * Items.f_41852_ counts as absent.
     */
    private static boolean hasItem(ResourceLocation itemId) {
        return BuiltInRegistries.f_257033_.m_7804_(itemId) && BuiltInRegistries.f_257033_.m_7745_(itemId) != Items.f_41852_;
    }

    /**
     * Strips the first matching suffix and tries _sapling, _propagule, then _fungus in the same
     * namespace, returning the first that exists, e.g. a:b_stem tries a:b_sapling, a:b_propagule,
     * a:b_fungus. Stripped logs and other paths give no sapling.
     */
    private static Optional<ItemStack> findTreeFarmSapling(ResourceLocation logId) {
        String namespace = logId.m_135827_();
        String path = logId.m_135815_();
        if (path.startsWith("stripped_")) {
            return Optional.empty();
        }

        String base;
        if (path.endsWith("_log")) {
            base = path.substring(0, path.length() - "_log".length());
        } else if (path.endsWith("_wood")) {
            base = path.substring(0, path.length() - "_wood".length());
        } else if (path.endsWith("_stem")) {
            base = path.substring(0, path.length() - "_stem".length());
        } else if (path.endsWith("_hyphae")) {
            base = path.substring(0, path.length() - "_hyphae".length());
        } else {
            return Optional.empty();
        }

        return firstExistingItem(
                ResourceLocation.fromNamespaceAndPath(namespace, base + "_sapling"),
                ResourceLocation.fromNamespaceAndPath(namespace, base + "_propagule"),
                ResourceLocation.fromNamespaceAndPath(namespace, base + "_fungus")
        );
    }

    private static Optional<ItemStack> firstExistingItem(ResourceLocation... itemIds) {
        for (ResourceLocation itemId : itemIds) {
            if (hasItem(itemId)) {
                return Optional.of(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(itemId)));
            }
        }
        return Optional.empty();
    }

    /**
     * Only minecraft ids qualify, and only paths starting with oak_ or dark_oak_, so oak_log,
     * oak_wood, dark_oak_log and dark_oak_wood all add Items.f_42410_ to their family.
     */
    private static boolean hasTreeFarmAppleDrop(ResourceLocation logId) {
        if (!"minecraft".equals(logId.m_135827_())) {
            return false;
        }

        String path = logId.m_135815_();
        return path.startsWith("oak_")
                || "oak_log".equals(path)
                || "oak_wood".equals(path)
                || path.startsWith("dark_oak_");
    }

    private static boolean isTreeFarmLog(ResourceLocation itemId) {
        String path = itemId.m_135815_();
        if (path.startsWith("stripped_")) {
            return false;
        }

        return path.endsWith("_log")
                || path.endsWith("_wood")
                || path.endsWith("_stem")
                || path.endsWith("_hyphae");
    }

    /**
     * Replaces every ':' with '_' before a path is placed inside a new id.
     */
    private static String sanitizePathForId(String path) {
        return path.replace(':', '_');
    }

    /**
     * Same fields as a default tree, but with the given selections and a hashed id; equal
     * selection maps always produce equal ids.
     */
    private static CraftingTreeRecipe createSavedTreeRecipe(RecipeCandidate candidate, Map<String, Integer> selectedOptions) {
        return new CraftingTreeRecipe(
                savedTreeId(candidate.id(), selectedOptions),
                candidate.id(),
                copyStack(candidate.output()),
                candidate.recipeTypeLabel(),
                selectedOptions
        );
    }

    /**
     * Starts the recursion with the root as its own node: key "root", depth 0, needed amount equal
     * to one craft's output, one craft, and its output already on the cycle path. Byproduct flags
     * are set in a second pass, since a byproduct's use is only known once every chosen ingredient
     * is in requiredItemKeys. Totals sort by amount descending, then by stackKey.
     */
    private static ResolvedCraftingTree buildResolvedTree(RecipeCandidate rootCandidate, Map<String, Integer> selectedOptions) {
        if (rootCandidate == null) {
            return new ResolvedCraftingTree(null, List.of(), false);
        }

        LinkedHashMap<String, ResourceTotalBuilder> totalResources = new LinkedHashMap<>();
        LinkedHashSet<String> requiredItemKeys = new LinkedHashSet<>();
        // One-element arrays act as mutable cells shared by every level of the recursion;
        // nodeCount starts at 1 for the root.
        boolean[] truncated = new boolean[]{false};
        int[] nodeCount = new int[]{1};
        ArrayDeque<String> path = new ArrayDeque<>();
        path.addLast(stackKey(rootCandidate.output()));
        TreeNode root = createTreeNode(
                "root",
                true,
                0,
                copyIconStack(rootCandidate.output()),
                Math.max(1, rootCandidate.output().m_41613_()),
                rootCandidate,
                false,
                1,
                0,
                false,
                1,
                0,
                1,
                path,
                truncated,
                nodeCount,
                selectedOptions,
                requiredItemKeys,
                totalResources
        );

        TreeNode decoratedRoot = decorateTreeNode(root, requiredItemKeys);
        List<TreeResourceTotal> summarizedResources = totalResources.values().stream()
                .map(ResourceTotalBuilder::build)
                .sorted(Comparator.comparingInt(TreeResourceTotal::totalNeeded)
                        .reversed()
                        .thenComparing(total -> stackKey(total.stack())))
                .toList();
        return new ResolvedCraftingTree(decoratedRoot, summarizedResources, truncated[0]);
    }

    /**
     * Builds one node and, when it has a recipe, is not cut for a cycle and is above MAX_DEPTH,
     * one child per grouped ingredient. A child's key is the parent's key plus the ingredient
     * index, e.g. root/2/0; selectedOptions entry key + "/ingredient" picks the option of that
     * ingredient and entry key picks the recipe that makes it. Amounts multiply down the tree from
     * the parent's crafts.
     */
    private static TreeNode createTreeNode(
            String nodeKey,
            boolean root,
            int depth,
            ItemStack displayStack,
            int totalNeeded,
            RecipeCandidate candidate,
            boolean hasAlternatives,
            int ingredientOptionCount,
            int selectedIngredientOption,
            boolean cycleCut,
            int recipeOptionCount,
            int selectedRecipeOption,
            int craftsNeeded,
            ArrayDeque<String> path,
            boolean[] truncated,
            int[] nodeCount,
            Map<String, Integer> selectedOptions,
            Set<String> requiredItemKeys,
            Map<String, ResourceTotalBuilder> totalResources
    ) {
        ArrayList<TreeNode> children = new ArrayList<>();
        boolean canExpand = candidate != null && !cycleCut && depth < MAX_DEPTH;

        if (candidate != null && canExpand) {
            List<IngredientUse> ingredientUses = candidate.ingredientUses();
            for (int ingredientIndex = 0; ingredientIndex < ingredientUses.size(); ingredientIndex++) {
                IngredientUse ingredientUse = ingredientUses.get(ingredientIndex);
                String childNodeKey = nodeKey + "/" + ingredientIndex;
                // Option indexes refer to the normalized option list, sorted by stackKey; a
                // missing entry means option 0.
                int childSelectedIngredientOption = getSelectedOption(ingredientSelectionKey(childNodeKey), ingredientUse.optionCount(), selectedOptions);
                ItemStack selectedIngredientStack = ingredientUse.option(childSelectedIngredientOption);
                int childTotalNeeded = ingredientUse.countPerCraft() * craftsNeeded;
                // Every chosen ingredient is recorded, even past the node budget, so byproducts
                // elsewhere in the tree can be marked as used.
                requiredItemKeys.add(stackKey(selectedIngredientStack));

                // Past the budget the ingredient is totaled as it stands, so an item that has a
                // recipe then adds its own amount instead of its ingredients'.
                if (nodeCount[0] >= MAX_NODES) {
                    truncated[0] = true;
                    addResourceTotal(totalResources, selectedIngredientStack, childTotalNeeded);
                    continue;
                }

                List<RecipeCandidate> childOptions = getRecipeCandidates(selectedIngredientStack);
                int childSelectedOption = getSelectedOption(childNodeKey, childOptions.size(), selectedOptions);
                RecipeCandidate childRecipe = childOptions.isEmpty() ? null : childOptions.get(childSelectedOption);
                // A recipe whose output is already on the path from the root is shown but not
                // expanded, which stops loops such as A needing B and B needing A.
                boolean childCycleCut = childRecipe != null && path.contains(stackKey(childRecipe.output()));
                boolean childCanExpand = childRecipe != null && !childCycleCut && depth + 1 < MAX_DEPTH;

                nodeCount[0]++;

                // Leaves of the tree count toward the raw resource totals
                if (childRecipe == null || childCycleCut || !childCanExpand) {
                    // Truncation is flagged only when the depth limit blocks an existing recipe;
                    // no-recipe leaves and cycle cuts do not set it.
                    if (childRecipe != null && depth + 1 >= MAX_DEPTH) {
                        truncated[0] = true;
                    }
                    addResourceTotal(totalResources, selectedIngredientStack, childTotalNeeded);
                }

                // With 3 per craft and 4 parent crafts a child needs 12; a recipe making 5 per
                // craft needs ceilDiv(12, 5) = 3 crafts. A child without a recipe needs 0 crafts.
                int childCraftsNeeded = childRecipe == null
                        ? 0
                        : ceilDiv(childTotalNeeded, Math.max(1, childRecipe.output().m_41613_()));

                // The output is pushed only for children that expand and popped after the call, so
                // path always holds just the outputs of the current branch's ancestors.
                if (childRecipe != null && childCanExpand) {
                    path.addLast(stackKey(childRecipe.output()));
                }
                TreeNode childNode = createTreeNode(
                        childNodeKey,
                        false,
                        depth + 1,
                        selectedIngredientStack,
                        childTotalNeeded,
                        childRecipe,
                        ingredientUse.hasAlternatives(),
                        ingredientUse.optionCount(),
                        childSelectedIngredientOption,
                        childCycleCut,
                        childOptions.size(),
                        childSelectedOption,
                        childCraftsNeeded,
                        path,
                        truncated,
                        nodeCount,
                        selectedOptions,
                        requiredItemKeys,
                        totalResources
                );
                children.add(childNode);
                if (childRecipe != null && childCanExpand) {
                    path.removeLast();
                }
            }
        }

        // hasUnusedByproducts starts false and is set by decorateTreeNode; canOpenTree only says
        // whether the node has a recipe.
        return new TreeNode(
                nodeKey,
                root,
                depth,
                displayStack,
                totalNeeded,
                candidate == null ? "" : candidate.recipeTypeLabel(),
                hasAlternatives,
                ingredientOptionCount,
                selectedIngredientOption,
                cycleCut,
                candidate != null,
                recipeOptionCount,
                selectedRecipeOption,
                candidate == null ? null : candidate.id(),
                candidate == null ? null : createRecipePreview(candidate),
                false,
                children
        );
    }

    /**
     * Inputs show each use's representative and per-craft count with option 0 selected; byproducts
     * start unmarked, as no tree is known yet.
     */
    private static TreeRecipePreview createRecipePreview(RecipeCandidate candidate) {
        List<TreeIngredient> inputs = candidate.ingredientUses().stream()
                .map(ingredientUse -> new TreeIngredient(
                        ingredientUse.representative(),
                        ingredientUse.countPerCraft(),
                        ingredientUse.hasAlternatives(),
                        ingredientUse.optionCount(),
                        0
                ))
                .toList();
        List<TreeByproduct> byproducts = candidate.byproducts().stream()
                .map(stack -> new TreeByproduct(stack, false))
                .toList();
        return new TreeRecipePreview(candidate.recipeTypeLabel(), copyStack(candidate.output()), inputs, candidate.processRequirement(), byproducts);
    }

    /**
     * Rebuilds the tree bottom-up, copying every field and replacing only the preview and the
     * unused-byproduct flag; a node is flagged when any of its recipe's byproducts is not an
     * ingredient chosen anywhere in the tree.
     */
    private static TreeNode decorateTreeNode(
            TreeNode node,
            Set<String> requiredItemKeys
    ) {
        List<TreeNode> children = node.children().stream()
                .map(child -> decorateTreeNode(
                        child,
                        requiredItemKeys
                ))
                .toList();

        TreeRecipePreview preview = decoratePreview(node.recipePreview(), requiredItemKeys);
        boolean hasUnusedByproducts = preview != null
                && preview.byproducts().stream().anyMatch(byproduct -> !byproduct.usedInTree());

        return new TreeNode(
                node.nodeKey(),
                node.root(),
                node.depth(),
                node.stack(),
                node.totalNeeded(),
                node.stepLabel(),
                node.hasAlternatives(),
                node.ingredientOptionCount(),
                node.selectedIngredientOption(),
                node.cycleCut(),
                node.canOpenTree(),
                node.recipeOptionCount(),
                node.selectedRecipeOption(),
                node.recipeId(),
                preview,
                hasUnusedByproducts,
                children
        );
    }

    /**
     * A byproduct counts as used only on an exact stackKey match, so one whose tag differs from
     * the chosen ingredient's stays unused.
     */
    private static TreeRecipePreview decoratePreview(
            TreeRecipePreview preview,
            Set<String> requiredItemKeys
    ) {
        if (preview == null || preview.byproducts().isEmpty()) {
            return preview;
        }

        List<TreeByproduct> byproducts = preview.byproducts().stream()
                .map(byproduct -> new TreeByproduct(
                        byproduct.stack(),
                        requiredItemKeys.contains(stackKey(byproduct.stack()))
                ))
                .toList();

        return new TreeRecipePreview(
                preview.stepLabel(),
                preview.output(),
                preview.inputs(),
                preview.processRequirement(),
                byproducts
        );
    }

    /**
     * Empty stacks and non-positive amounts are ignored; amounts for the same stackKey add up in
     * one builder.
     */
    private static void addResourceTotal(Map<String, ResourceTotalBuilder> totalResources, ItemStack stack, int totalNeeded) {
        if (stack.m_41619_() || totalNeeded <= 0) {
            return;
        }
        totalResources.computeIfAbsent(stackKey(stack), ignored -> new ResourceTotalBuilder(stack)).add(totalNeeded);
    }

    /**
     * Fallback grouping over the recipe's own list: ingredients for which m_43947_ holds or with
     * no options are skipped, and the rest count once each, merged by option set, e.g. eight slots
     * of the same item give one use counted 8.
     */
    private static List<IngredientUse> groupIngredients(Recipe<?> recipe) {
        LinkedHashMap<String, IngredientUseBuilder> groupedIngredients = new LinkedHashMap<>();
        for (Ingredient ingredient : recipe.m_7527_()) {
            if (ingredient.m_43947_()) {
                continue;
            }

            List<ItemStack> options = getIngredientOptions(ingredient);
            if (options.isEmpty()) {
                continue;
            }

            groupedIngredients.computeIfAbsent(ingredientOptionsKey(options), ignored -> new IngredientUseBuilder(options)).add(1);
        }
        return groupedIngredients.values().stream().map(IngredientUseBuilder::build).toList();
    }

    private static ItemStack chooseRepresentative(Ingredient ingredient) {
        return chooseRepresentative(getIngredientOptions(ingredient));
    }

    /**
     * Sorting on the Boolean puts false first, so reversed() puts options that some candidate
     * produces first, then the lowest stackKey. The choice therefore depends on the current
     * candidate indexes and can change after a refresh.
     */
    private static ItemStack chooseRepresentative(List<ItemStack> stacks) {
        return stacks.stream()
                .filter(stack -> !stack.m_41619_())
                .map(CraftingTreeJeiState::copyIconStack)
                .sorted(Comparator.comparing(CraftingTreeJeiState::hasRecipeCandidate).reversed()
                        .thenComparing(CraftingTreeJeiState::stackKey))
                .findFirst()
                .orElse(ItemStack.f_41583_);
    }

    /**
     * Every non-empty stack from m_43908_, as a single-count copy, then sorted and deduplicated.
     */
    private static List<ItemStack> getIngredientOptions(Ingredient ingredient) {
        return normalizeIngredientOptions(Arrays.stream(ingredient.m_43908_())
                .filter(stack -> !stack.m_41619_())
                .map(CraftingTreeJeiState::copyIconStack)
                .toList());
    }

    /**
     * Sorts by stackKey and keeps the first stack per key, so the result does not depend on the
     * source order; stored option indexes in selection maps refer to this sorted order.
     */
    private static List<ItemStack> normalizeIngredientOptions(List<ItemStack> options) {
        LinkedHashMap<String, ItemStack> normalized = new LinkedHashMap<>();
        options.stream()
                .filter(stack -> !stack.m_41619_())
                .map(CraftingTreeJeiState::copyIconStack)
                .sorted(Comparator.comparing(CraftingTreeJeiState::stackKey))
                .forEach(stack -> normalized.putIfAbsent(stackKey(stack), stack));
        return List.copyOf(normalized.values());
    }

    /**
     * Joins the sorted keys with ';', e.g. keys b and a give "a;b", so equal option sets group
     * together whatever their order.
     */
    private static String ingredientOptionsKey(List<ItemStack> options) {
        return options.stream().map(CraftingTreeJeiState::stackKey).sorted().reduce((left, right) -> left + ";" + right).orElse("");
    }

    private static boolean hasRecipeCandidate(ItemStack stack) {
        return !getRecipeCandidates(stack).isEmpty();
    }

    /**
     * Exact stackKey match first; only when there is none, and the stack is not a fluid display,
     * every candidate for the same item regardless of tag. A tagged stack with recipes of its own
     * therefore never falls back to the untagged ones.
     */
    private static List<RecipeCandidate> getRecipeCandidates(ItemStack stack) {
        List<RecipeCandidate> exactMatches = candidatesByOutputKey.getOrDefault(stackKey(stack), List.of());
        if (!exactMatches.isEmpty()) {
            return exactMatches;
        }
        if (isFluidDisplayStack(stack)) {
            return List.of();
        }
        return candidatesByOutputItem.getOrDefault(stack.m_41720_(), List.of());
    }

    /**
     * Same exact-key-then-item lookup as getRecipeCandidates, over tree entries instead of
     * candidates.
     */
    private static List<CraftingTreeRecipe> getTreeRecipes(ItemStack stack) {
        List<CraftingTreeRecipe> exactMatches = treesByOutputKey.getOrDefault(stackKey(stack), List.of());
        if (!exactMatches.isEmpty()) {
            return exactMatches;
        }
        if (isFluidDisplayStack(stack)) {
            return List.of();
        }
        return treesByOutputItem.getOrDefault(stack.m_41720_(), List.of());
    }

    private static String ingredientSelectionKey(String nodeKey) {
        return nodeKey + "/ingredient";
    }

    /**
     * A non-positive option count or a missing entry gives 0; stored values wrap with floorMod so
     * stale or negative indexes still land in range, e.g. 5 with 3 options gives 2 and -1 gives 2.
     */
    private static int getSelectedOption(String nodeKey, int optionCount, Map<String, Integer> selectedOptions) {
        if (optionCount <= 0) {
            return 0;
        }
        Integer selected = selectedOptions.get(nodeKey);
        if (selected == null) {
            return 0;
        }
        return Math.floorMod(selected, optionCount);
    }

    /**
     * Seven specific game recipe types get ranks 0 to 6 in the order checked; every other type
     * gets 99.
     */
    private static int recipeTypeRank(net.minecraft.world.item.crafting.RecipeType<?> recipeType) {
        if (recipeType == net.minecraft.world.item.crafting.RecipeType.f_44107_) {
            return 0;
        }
        if (recipeType == net.minecraft.world.item.crafting.RecipeType.f_44112_) {
            return 1;
        }
        if (recipeType == net.minecraft.world.item.crafting.RecipeType.f_44113_) {
            return 2;
        }
        if (recipeType == net.minecraft.world.item.crafting.RecipeType.f_44108_) {
            return 3;
        }
        if (recipeType == net.minecraft.world.item.crafting.RecipeType.f_44109_) {
            return 4;
        }
        if (recipeType == net.minecraft.world.item.crafting.RecipeType.f_44110_) {
            return 5;
        }
        if (recipeType == net.minecraft.world.item.crafting.RecipeType.f_44111_) {
            return 6;
        }
        return 99;
    }

    /**
     * Label sources in order: the synthetic label, the JEI category title, then the type id's path
     * title-cased, e.g. type a:blast_thing gives "Blast Thing"; a null type id gives "Recipe".
     */
    private static String formatRecipeType(Recipe<?> recipe) {
        if (recipe instanceof TreeSourceMetadata metadata) {
            return metadata.treeDisplayMethod();
        }

        ResourceLocation recipeTypeId = BuiltInRegistries.f_256990_.m_7981_(recipe.m_6671_());
        if (recipeTypeId == null) {
            return "Recipe";
        }

        JeiTypeDetails jeiTypeDetails = getJeiTypeDetails(recipeTypeId);
        if (jeiTypeDetails != null && !jeiTypeDetails.label().isBlank()) {
            return jeiTypeDetails.label();
        }

        String[] words = recipeTypeId.m_135815_().split("_");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                builder.append(word.substring(1));
            }
        }
        return builder.toString();
    }

    /**
     * Default tree id: the recipe's namespace and path nested under tree/ in the mod's namespace.
     */
    private static ResourceLocation treeId(ResourceLocation recipeId) {
        return ResourceLocation.fromNamespaceAndPath(
                CraftingTreeMod.MOD_ID,
                "tree/" + recipeId.m_135827_() + "/" + recipeId.m_135815_()
        );
    }

    /**
     * The signature's String hash is printed as unsigned hex, so the last path segment has at most
     * eight hex digits; callers pass canonical selections so equal choices hash alike.
     */
    private static ResourceLocation savedTreeId(ResourceLocation recipeId, Map<String, Integer> selectedOptions) {
        String signature = selectionSignature(selectedOptions);
        String hash = Integer.toUnsignedString(signature.hashCode(), 16);
        return ResourceLocation.fromNamespaceAndPath(
                CraftingTreeMod.MOD_ID,
                "saved/" + recipeId.m_135827_() + "/" + recipeId.m_135815_() + "/" + hash
        );
    }

    /**
     * Entries with null keys or values and entries equal to 0 are dropped, since 0 is the default
     * option and must not make a view look distinct. The rest stay in key order, so the saved id's
     * signature and the saved file are the same on every start.
     */
    private static Map<String, Integer> normalizeSelectedOptions(Map<String, Integer> selectedOptions) {
        if (selectedOptions == null || selectedOptions.isEmpty()) {
            return Map.of();
        }

        LinkedHashMap<String, Integer> normalized = new LinkedHashMap<>();
        selectedOptions.entrySet().stream()
                .filter(entry -> entry.getKey() != null && entry.getValue() != null && entry.getValue() != 0)
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> normalized.put(entry.getKey(), entry.getValue()));
        return Collections.unmodifiableMap(normalized);
    }

    /**
     * Walks the tree the selections describe and keeps only entries a resolve would read, wrapped
     * into range and non-zero, then sorts them by key. For example {"root/0": 4} where the
     * ingredient has two recipes wraps to 0, is dropped, and gives the default view's id.
     */
    private static Map<String, Integer> canonicalizeSelectedOptions(RecipeCandidate rootCandidate, Map<String, Integer> selectedOptions) {
        if (rootCandidate == null) {
            return Map.of();
        }
        if (selectedOptions == null || selectedOptions.isEmpty()) {
            return Map.of();
        }

        LinkedHashMap<String, Integer> canonical = new LinkedHashMap<>();
        ArrayDeque<String> path = new ArrayDeque<>();
        path.addLast(stackKey(rootCandidate.output()));
        canonicalizeNodeSelections(rootCandidate, "root", 0, path, selectedOptions, canonical);
        return normalizeSelectedOptions(canonical);
    }

    // Keeps only the selections that are reachable in the tree and differ from the default option
    private static void canonicalizeNodeSelections(
            RecipeCandidate candidate,
            String parentNodeKey,
            int depth,
            ArrayDeque<String> path,
            Map<String, Integer> selectedOptions,
            Map<String, Integer> canonical
    ) {
        // Mirrors createTreeNode's walk with the same depth limit and cycle test, but without the
        // node budget, so selections past 256 nodes are still kept.
        if (candidate == null || depth >= MAX_DEPTH) {
            return;
        }

        List<IngredientUse> ingredientUses = candidate.ingredientUses();
        for (int ingredientIndex = 0; ingredientIndex < ingredientUses.size(); ingredientIndex++) {
            IngredientUse ingredientUse = ingredientUses.get(ingredientIndex);
            String nodeKey = parentNodeKey + "/" + ingredientIndex;
            int selectedIngredientOption = getSelectedOption(ingredientSelectionKey(nodeKey), ingredientUse.optionCount(), selectedOptions);
            if (selectedIngredientOption != 0) {
                canonical.put(ingredientSelectionKey(nodeKey), selectedIngredientOption);
            }

            ItemStack selectedIngredientStack = ingredientUse.option(selectedIngredientOption);
            List<RecipeCandidate> childOptions = getRecipeCandidates(selectedIngredientStack);
            // Ingredients without recipes have no children, but their ingredient-option entry
            // above was already kept.
            if (childOptions.isEmpty()) {
                continue;
            }

            int selectedOption = getSelectedOption(nodeKey, childOptions.size(), selectedOptions);
            if (selectedOption != 0) {
                canonical.put(nodeKey, selectedOption);
            }

            RecipeCandidate childCandidate = childOptions.get(selectedOption);
            if (path.contains(stackKey(childCandidate.output()))) {
                continue;
            }

            path.addLast(stackKey(childCandidate.output()));
            canonicalizeNodeSelections(childCandidate, nodeKey, depth + 1, path, selectedOptions, canonical);
            path.removeLast();
        }
    }

    /**
     * Entries in map order as key=value joined by ';', e.g. {root/0: 1, root/0/ingredient: 2}
     * gives "root/0=1;root/0/ingredient=2"; an empty map gives "default".
     */
    private static String selectionSignature(Map<String, Integer> selectedOptions) {
        if (selectedOptions.isEmpty()) {
            return "default";
        }

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Integer> entry : selectedOptions.entrySet()) {
            if (!builder.isEmpty()) {
                builder.append(';');
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }

    /**
     * The item's registry id, plus '|' and the text of m_41783_ when m_41782_ holds; counts never
     * affect the key, and stacks differ whenever their tags print differently.
     */
    private static String stackKey(ItemStack stack) {
        StringBuilder builder = new StringBuilder(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
        if (stack.m_41782_()) {
            builder.append('|').append(stack.m_41783_());
        }
        return builder.toString();
    }

    /**
     * The copy's count is raised to 1 when it is zero or below, so output counts used as divisors
     * start from at least 1.
     */
    private static ItemStack copyStack(ItemStack stack) {
        ItemStack copy = stack.m_41777_();
        if (copy.m_41613_() <= 0) {
            copy.m_41764_(1);
        }
        return copy;
    }

    /**
     * Single-count copy used for icons, option lists and totals, where the count must not affect
     * comparisons or display.
     */
    private static ItemStack copyIconStack(ItemStack stack) {
        ItemStack copy = copyStack(stack);
        copy.m_41764_(1);
        return copy;
    }

    /**
     * Ceiling division for positive divisors, e.g. ceilDiv(12, 5) = 3; callers pass divisors of at
     * least 1.
     */
    private static int ceilDiv(int value, int divisor) {
        return (value + divisor - 1) / divisor;
    }

    /**
     * Applies one new saved view without a full refresh: the saved-id map, the saved-view list and
     * file, available recipes and both tree indexes each get an updated immutable copy. With a
     * runtime only this recipe is added to JEI, and the whole list is recorded as published so the
     * next publish hides it with the rest.
     */
    private static void registerSavedView(CraftingTreeRecipe savedTreeRecipe, Map<String, Integer> normalizedSelections) {
        if (savedViewRecipesById.containsKey(savedTreeRecipe.id())) {
            return;
        }

        LinkedHashMap<ResourceLocation, CraftingTreeRecipe> nextSavedViewRecipesById = new LinkedHashMap<>(savedViewRecipesById);
        nextSavedViewRecipesById.put(savedTreeRecipe.id(), savedTreeRecipe);
        savedViewRecipesById = Map.copyOf(nextSavedViewRecipesById);

        ArrayList<SavedTreeView> nextSavedViews = new ArrayList<>(savedViews);
        nextSavedViews.add(new SavedTreeView(savedTreeRecipe.sourceRecipeId().toString(), normalizedSelections));
        savedViews = List.copyOf(nextSavedViews);
        writeSavedViews(savedViews);

        ArrayList<CraftingTreeRecipe> nextRecipes = new ArrayList<>(availableRecipes);
        nextRecipes.add(savedTreeRecipe);
        availableRecipes = List.copyOf(nextRecipes);

        LinkedHashMap<String, List<CraftingTreeRecipe>> nextTreesByOutputKey = new LinkedHashMap<>(treesByOutputKey);
        ArrayList<CraftingTreeRecipe> exactTreesForOutput = new ArrayList<>(nextTreesByOutputKey.getOrDefault(stackKey(savedTreeRecipe.output()), List.of()));
        exactTreesForOutput.add(savedTreeRecipe);
        nextTreesByOutputKey.put(stackKey(savedTreeRecipe.output()), List.copyOf(exactTreesForOutput));
        treesByOutputKey = Map.copyOf(nextTreesByOutputKey);

        // Fluid display outputs stay out of the by-item index here, as in refresh.
        if (!isFluidDisplayStack(savedTreeRecipe.output())) {
            LinkedHashMap<Item, List<CraftingTreeRecipe>> nextTreesByOutputItem = new LinkedHashMap<>(treesByOutputItem);
            ArrayList<CraftingTreeRecipe> treesForOutput = new ArrayList<>(nextTreesByOutputItem.getOrDefault(savedTreeRecipe.output().m_41720_(), List.of()));
            treesForOutput.add(savedTreeRecipe);
            nextTreesByOutputItem.put(savedTreeRecipe.output().m_41720_(), List.copyOf(treesForOutput));
            treesByOutputItem = Map.copyOf(nextTreesByOutputItem);
        }

        if (runtime != null) {
            runtime.getRecipeManager().addRecipes(RECIPE_TYPE, List.of(savedTreeRecipe));
            publishedRecipes = List.copyOf(availableRecipes);
        }
    }

    /**
     * Builds a layout of the saved tree in this mod's category and hands it to JEI's bookmark list
     * through its private bookmarkList field and the RecipeBookmark.create factory. Returns true
     * when the add succeeds or the list reports it already holds the bookmark; reflective failures
     * return false.
     */
    private static boolean bookmarkRecipe(CraftingTreeRecipe recipe) {
        if (runtime == null || category == null) {
            return false;
        }

        Optional<IRecipeLayoutDrawable<CraftingTreeRecipe>> recipeLayout = runtime.getRecipeManager()
                .createRecipeLayoutDrawable(category, recipe, runtime.getJeiHelpers().getFocusFactory().getEmptyFocusGroup());
        if (recipeLayout.isEmpty()) {
            return false;
        }

        // Adds the recipe to JEI's internal bookmark list through reflection
        try {
            Object bookmarkOverlay = runtime.getBookmarkOverlay();
            Field bookmarkListField = bookmarkOverlay.getClass().getDeclaredField("bookmarkList");
            bookmarkListField.setAccessible(true);
            Object bookmarkList = bookmarkListField.get(bookmarkOverlay);

            Class<?> bookmarkInterface = Class.forName("mezz.jei.gui.bookmarks.IBookmark");
            Class<?> recipeBookmarkClass = Class.forName("mezz.jei.gui.bookmarks.RecipeBookmark");
            Method createMethod = recipeBookmarkClass.getMethod("create", IRecipeLayoutDrawable.class, IIngredientManager.class);
            Optional<?> bookmark = (Optional<?>) createMethod.invoke(null, recipeLayout.get(), runtime.getIngredientManager());
            if (bookmark.isEmpty()) {
                return false;
            }

            Method addMethod = bookmarkList.getClass().getMethod("add", bookmarkInterface);
            boolean added = (boolean) addMethod.invoke(bookmarkList, bookmark.get());
            if (added) {
                return true;
            }

            Method containsMethod = bookmarkList.getClass().getMethod("contains", bookmarkInterface);
            Object alreadyPresent = containsMethod.invoke(bookmarkList, bookmark.get());
            return alreadyPresent instanceof Boolean present && present;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * A missing file, an unreadable file, malformed JSON or a JSON null all give an empty list;
     * entries may still hold null fields, which refresh skips or treats as no selections.
     */
    private static List<SavedTreeView> loadSavedViews() {
        if (!Files.exists(SAVED_VIEW_PATH)) {
            return List.of();
        }

        try {
            SavedTreeView[] savedViewArray = GSON.fromJson(Files.readString(SAVED_VIEW_PATH, StandardCharsets.UTF_8), SavedTreeView[].class);
            if (savedViewArray == null) {
                return List.of();
            }
            return Arrays.stream(savedViewArray).toList();
        } catch (IOException | RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * Creates the config directory if needed and overwrites the whole file with the given list; IO
     * failures are ignored.
     */
    private static void writeSavedViews(List<SavedTreeView> savedViews) {
        try {
            Files.createDirectories(SAVED_VIEW_PATH.getParent());
            Files.writeString(SAVED_VIEW_PATH, GSON.toJson(savedViews), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /**
     * Immutable description of one usable recipe. The order of ingredientUses defines the child
     * index in node keys, so it must stay the same across refreshes for saved selections to keep
     * their meaning.
     */
    private record RecipeCandidate(
            ResourceLocation id,
            ItemStack output,
            String recipeTypeLabel,
            int sortRank,
            TreeProcessRequirement processRequirement,
            List<ItemStack> byproducts,
            List<IngredientUse> ingredientUses,
            int ingredientCount
    ) {
        private RecipeCandidate {
            byproducts = List.copyOf(byproducts);
            ingredientUses = List.copyOf(ingredientUses);
        }
    }

    /**
     * Cached per type: the JEI category title and the first catalyst as a process requirement,
     * which may be null.
     */
    private record JeiTypeDetails(String label, TreeProcessRequirement processRequirement) {
    }

    /**
     * ingredientCount is the number of grouped uses, not the number of slots or items.
     */
    private record DirectRecipeDetails(List<IngredientUse> ingredientUses, List<ItemStack> outputs, boolean hasHiddenInputs) {
        private DirectRecipeDetails {
            ingredientUses = List.copyOf(ingredientUses);
            outputs = List.copyOf(outputs);
        }

        private int ingredientCount() {
            return ingredientUses.size();
        }
    }

    /**
     * Same shape as DirectRecipeDetails, filled from JEI slots; only this one can report hidden
     * inputs.
     */
    private record JeiRecipeLayoutDetails(List<IngredientUse> ingredientUses, List<ItemStack> outputs, boolean hasHiddenInputs) {
        private JeiRecipeLayoutDetails {
            ingredientUses = List.copyOf(ingredientUses);
            outputs = List.copyOf(outputs);
        }

        private int ingredientCount() {
            return ingredientUses.size();
        }
    }

    /**
     * Lets generated recipes supply the label, process stack, byproducts, rank and empty-input
     * permission that are otherwise derived from the recipe type, reflection or JEI.
     */
    private interface TreeSourceMetadata {
        String treeDisplayMethod();

        TreeProcessRequirement treeProcessRequirement();

        List<ItemStack> treeByproducts();

        int treeSortRank();

        boolean allowsEmptyInputs();
    }

    /**
     * Game recipe object that exists only to be read by createCandidate. Its overrides return
     * fixed values: m_5818_ false, m_8004_ true, the result accessors fresh copies of the output,
     * m_6671_ SYNTHETIC_SOURCE_TYPE.
     */
    private static final class SyntheticTreeRecipe implements Recipe<Container>, TreeSourceMetadata {
        private final ResourceLocation id;
        private final ItemStack output;
        private final NonNullList<Ingredient> ingredients;
        private final String displayMethod;
        private final int sortRank;
        private final TreeProcessRequirement processRequirement;
        private final List<ItemStack> byproducts;
        private final boolean allowEmptyInputs;

        private SyntheticTreeRecipe(
                ResourceLocation id,
                ItemStack output,
                List<Ingredient> ingredients,
                String displayMethod,
                int sortRank,
                TreeProcessRequirement processRequirement,
                List<ItemStack> byproducts,
                boolean allowEmptyInputs
        ) {
            this.id = id;
            // Output and byproducts are copied on construction, so later changes to the caller's
            // stacks do not reach this recipe.
            this.output = copyStack(output);
            NonNullList<Ingredient> copiedIngredients = NonNullList.m_122779_();
            copiedIngredients.addAll(ingredients);
            this.ingredients = copiedIngredients;
            this.displayMethod = displayMethod;
            this.sortRank = sortRank;
            this.processRequirement = processRequirement;
            this.byproducts = byproducts.stream().map(CraftingTreeJeiState::copyStack).toList();
            this.allowEmptyInputs = allowEmptyInputs;
        }

        @Override
        public boolean m_5818_(Container container, Level level) {
            return false;
        }

        @Override
        public ItemStack m_5874_(Container container, RegistryAccess registryAccess) {
            return copyStack(output);
        }

        @Override
        public boolean m_8004_(int width, int height) {
            return true;
        }

        @Override
        public ItemStack m_8043_(RegistryAccess registryAccess) {
            return copyStack(output);
        }

        @Override
        public NonNullList<Ingredient> m_7527_() {
            return ingredients;
        }

        @Override
        public ResourceLocation m_6423_() {
            return id;
        }

        @Override
        public RecipeSerializer<?> m_7707_() {
            return RecipeSerializer.f_44077_;
        }

        @Override
        public net.minecraft.world.item.crafting.RecipeType<?> m_6671_() {
            return SYNTHETIC_SOURCE_TYPE;
        }

        @Override
        public String m_6076_() {
            return "";
        }

        @Override
        public ItemStack m_8042_() {
            // Returns a copy of the process stack, or of the output when there is no process
            // requirement.
            return processRequirement == null ? copyStack(output) : processRequirement.stack().m_41777_();
        }

        @Override
        public String treeDisplayMethod() {
            return displayMethod;
        }

        @Override
        public TreeProcessRequirement treeProcessRequirement() {
            return processRequirement;
        }

        @Override
        public List<ItemStack> treeByproducts() {
            return byproducts;
        }

        @Override
        public int treeSortRank() {
            return sortRank;
        }

        @Override
        public boolean allowsEmptyInputs() {
            return allowEmptyInputs;
        }
    }

    /**
     * Options are normalized again here, and hasAlternatives is forced true when more than one
     * option remains. option wraps any index with floorMod and returns a copy, and optionCount is
     * at least 1 so modulo never divides by zero.
     */
    private record IngredientUse(List<ItemStack> options, int countPerCraft, boolean hasAlternatives) {
        private IngredientUse {
            options = normalizeIngredientOptions(options);
            hasAlternatives = hasAlternatives || options.size() > 1;
        }

        private ItemStack representative() {
            return chooseRepresentative(options);
        }

        private int optionCount() {
            return Math.max(1, options.size());
        }

        private ItemStack option(int index) {
            if (options.isEmpty()) {
                return ItemStack.f_41583_;
            }
            return options.get(Math.floorMod(index, options.size())).m_41777_();
        }
    }

    /**
     * One slot's or fluid's accepted stacks and its amount; the options are normalized so grouping
     * keys match the other sources.
     */
    private record SlotIngredient(List<ItemStack> options, int amount) {
        private SlotIngredient {
            options = normalizeIngredientOptions(options);
        }

        private boolean hasAlternatives() {
            return options.size() > 1;
        }

        private ItemStack representative() {
            return chooseRepresentative(options);
        }
    }

    /**
     * Shape of one JSON entry in the saved-view file; getSourceRecipeId turns a missing or
     * unparsable id into null instead of throwing.
     */
    private record SavedTreeView(String sourceRecipeId, Map<String, Integer> selectedOptions) {
        private ResourceLocation getSourceRecipeId() {
            if (sourceRecipeId == null) {
                return null;
            }
            try {
                return ResourceLocation.parse(sourceRecipeId);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
    }

    /**
     * Accumulates the per-craft count for one option set; each contribution is raised to at least
     * 1, so a zero amount still counts once.
     */
    private static final class IngredientUseBuilder {
        private final List<ItemStack> options;
        private int countPerCraft;

        private IngredientUseBuilder(List<ItemStack> options) {
            this.options = normalizeIngredientOptions(options);
        }

        private void add(Ingredient ingredient) {
            add(1);
        }

        private void add(int amount) {
            countPerCraft += Math.max(1, amount);
        }

        private IngredientUse build() {
            return new IngredientUse(options, countPerCraft, options.size() > 1);
        }
    }

    /**
     * Sums leaf amounts for one stackKey, keeping a single-count copy of the first stack seen for
     * that key.
     */
    private static final class ResourceTotalBuilder {
        private final ItemStack stack;
        private int totalNeeded;

        private ResourceTotalBuilder(ItemStack stack) {
            this.stack = copyIconStack(stack);
        }

        private void add(int amount) {
            totalNeeded += amount;
        }

        private TreeResourceTotal build() {
            return new TreeResourceTotal(stack, totalNeeded);
        }
    }
}
