// Stand-in for Minecraft's client entry point (the start). It does the host's part and no more:
// finds the classes that Forge and JEI load by their annotations on the class path folders, runs
// JEI's registration, joins a world built from a datapack, and reads user input commands from
// standard input, printing one line after each.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.library.JeiRuntime;
import mezz.jei.library.JeiStarter;
import mezz.jei.library.RecipesScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

public final class Main {
    private static final Minecraft MINECRAFT = Minecraft.m_91087_();
    private static final List<Object> MODS = new ArrayList<>();
    private static final List<Method> SUBSCRIBERS = new ArrayList<>();
    private static final List<ResourceLocation> DATAPACK_ITEMS = new ArrayList<>();
    private static JeiStarter jei;
    private static Path datapack;
    private static List<Recipe<?>> otherRecipes = List.of();
    private static int mouseX;
    private static int mouseY;

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of("");
        Path pack = null;
        for (int index = 0; index < args.length; index += 2) {
            String value = index + 1 < args.length ? args[index + 1] : "";
            switch (args[index]) {
                case "--gameDir" -> gameDir = Path.of(value);
                case "--datapack" -> pack = Path.of(value);
                // Any option other than these two throws, while Minecraft's Main ignores options
                // it does not recognize.
                default -> throw new IllegalArgumentException("Unknown argument: " + args[index]);
            }
        }
        System.out.println(start(gameDir));
        if (pack != null) {
            System.out.println(join(pack, List.of()));
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.strip().equals("quit"); line = input.readLine()) {
            if (!line.isBlank() && !line.strip().startsWith("#")) {
                System.out.println(run(line.strip()));
            }
        }
    }

    /**
     * Starts the game once: the vanilla content, then the mods found by their annotations, then JEI's
     * registration. Later calls change nothing.
     */
    public static synchronized String start(Path gameDir) {
        if (jei != null) {
            return "started already";
        }
        System.setProperty("java.awt.headless", "true");
        FMLPaths.setGameDir(gameDir);
        bootstrap();
        List<IModPlugin> plugins = new ArrayList<>();
        for (Class<?> type : scanClassPathFolders()) {
            if (type.isAnnotationPresent(Mod.class)) {
                MODS.add(construct(type));
            }
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && List.of(subscriber.value()).contains(Dist.CLIENT) && subscriber.bus() == Mod.EventBusSubscriber.Bus.FORGE) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1) {
                        method.setAccessible(true);
                        SUBSCRIBERS.add(method);
                    }
                }
            }
            if (type.isAnnotationPresent(JeiPlugin.class)) {
                plugins.add((IModPlugin) construct(type));
            }
        }
        jei = new JeiStarter(plugins);
        return "started with mods " + MODS.stream().map(mod -> mod.getClass().getAnnotation(Mod.class).value()).toList()
                + " and JEI plugins " + plugins.stream().map(IModPlugin::getPluginUid).toList();
    }

    /**
     * Joins a world whose server sends the datapack's recipes plus the given ones (as another mod's
     * recipes would arrive). A world already joined is left first.
     */
    public static synchronized String join(Path pack, List<? extends Recipe<?>> otherRecipes) throws IOException {
        if (MINECRAFT.f_91073_ != null) {
            logout();
        }
        datapack = pack;
        Main.otherRecipes = List.copyOf(otherRecipes);
        List<Recipe<?>> serverRecipes = new ArrayList<>(readDatapack(pack));
        serverRecipes.addAll(otherRecipes);
        // No server or connection is involved: the level gets its recipes here, before the event
        // is posted and JEI's runtime starts, whereas in Minecraft they arrive in a packet from
        // the server.
        MINECRAFT.f_91073_ = new Level(new RecipeManager(serverRecipes), new RegistryAccess() {
        });
        post(new RecipesUpdatedEvent(MINECRAFT.f_91073_.m_7465_()));
        jei.startRuntime();
        return "joined " + pack + " with " + serverRecipes.size() + " recipes";
    }

    public static synchronized void logout() {
        post(new ClientPlayerNetworkEvent.LoggingOut());
        jei.stopRuntime();
        MINECRAFT.f_91073_ = null;
        MINECRAFT.m_91152_(null);
        DATAPACK_ITEMS.forEach(BuiltInRegistries.f_257033_::unregister);
        DATAPACK_ITEMS.clear();
    }

    /**
     * Calls every registered handler whose parameter type fits the event.
     */
    public static synchronized void post(Event event) {
        // Handlers run in scan order, ignoring SubscribeEvent priority and cancellation, both of
        // which Forge's event bus honours; only the static handlers found at start are called.
        for (Method method : SUBSCRIBERS) {
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(null, event);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Event handler failed: " + method, exception);
                }
            }
        }
    }

    /**
     * Null while no world is joined.
     */
    public static JeiRuntime jeiRuntime() {
        return jei == null ? null : jei.getRuntime();
    }

    /**
     * Draws the current screen with the mouse where the last command left it.
     */
    public static synchronized GuiGraphics render() {
        GuiGraphics guiGraphics = new GuiGraphics(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        Screen screen = MINECRAFT.f_91080_;
        if (screen != null) {
            screen.m_88315_(guiGraphics, mouseX, mouseY, 0.0F);
        }
        return guiGraphics;
    }

    /**
     * Runs one command line and returns the line that tells what happened.
     */
    public static synchronized String run(String command) {
        String[] words = command.strip().split("\\s+");
        String clipboard = MINECRAFT.f_91068_.getClipboard();
        int bookmarks = jei.getBookmarkOverlay().getBookmarks().size();
        String result;
        try {
            result = execute(words);
        } catch (IOException | RuntimeException exception) {
            result = "failed: " + exception;
        }
        StringBuilder line = new StringBuilder(command).append(" -> ").append(result).append(" | screen: ").append(describeScreen());
        if (!clipboard.equals(MINECRAFT.f_91068_.getClipboard())) {
            line.append(" | copied: ").append(MINECRAFT.f_91068_.getClipboard().replace("\n", "\\n"));
        }
        List<?> bookmarkList = jei.getBookmarkOverlay().getBookmarks();
        if (bookmarkList.size() > bookmarks) {
            line.append(" | bookmarked: ").append(bookmarkList.get(bookmarkList.size() - 1));
        }
        return line.toString();
    }

    private static String execute(String[] words) throws IOException {
        Screen screen = MINECRAFT.f_91080_;
        switch (words[0]) {
            case "show" -> {
                JeiRuntime runtime = jeiRuntime();
                Item item = BuiltInRegistries.f_257033_.m_6612_(ResourceLocation.parse(words[1])).orElse(null);
                if (runtime == null || item == null) {
                    return runtime == null ? "not in a world" : "unknown item " + words[1];
                }
                runtime.show(List.of(runtime.getJeiHelpers().getFocusFactory().createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, new ItemStack(item))));
                return MINECRAFT.f_91080_ == screen ? "no recipes make " + words[1] : "shown recipes that make " + words[1];
            }
            case "join" -> {
                return datapack == null ? "no datapack" : join(datapack, otherRecipes);
            }
            case "logout" -> {
                logout();
                return "logged out";
            }
            case "clipboard" -> {
                return "clipboard: " + MINECRAFT.f_91068_.getClipboard().replace("\n", "\\n");
            }
            case "bookmarks" -> {
                return "bookmarks: " + jei.getBookmarkOverlay().getBookmarks();
            }
            default -> {
                if (screen == null) {
                    return "no screen is open";
                }
                return executeOnScreen(screen, words);
            }
        }
    }

    private static String executeOnScreen(Screen screen, String[] words) throws IOException {
        switch (words[0]) {
            case "page" -> {
                if (!(screen instanceof RecipesScreen recipesScreen)) {
                    return "not a recipes screen";
                }
                recipesScreen.setPage(Integer.parseInt(words[1]) - 1);
                return "turned to page " + words[1];
            }
            case "click" -> {
                moveMouse(words);
                int button = words.length > 3 ? Integer.parseInt(words[3]) : 0;
                boolean handled = screen.m_6375_(mouseX, mouseY, button);
                screen.m_6348_(mouseX, mouseY, button);
                return (handled ? "clicked " : "nothing took the click at ") + mouseX + "," + mouseY;
            }
            case "drag" -> {
                moveMouse(words);
                int dragX = Integer.parseInt(words[3]);
                int dragY = Integer.parseInt(words[4]);
                boolean pressed = screen.m_6375_(mouseX, mouseY, 0);
                boolean handled = screen.m_7979_(mouseX + dragX, mouseY + dragY, 0, dragX, dragY) && pressed;
                mouseX += dragX;
                mouseY += dragY;
                screen.m_6348_(mouseX, mouseY, 0);
                return handled ? "dragged by " + dragX + "," + dragY : "nothing took the drag";
            }
            case "scroll" -> {
                moveMouse(words);
                MINECRAFT.f_91068_.setShiftDown(words.length > 4 && words[4].equals("shift"));
                boolean handled = screen.m_6050_(mouseX, mouseY, Double.parseDouble(words[3]));
                MINECRAFT.f_91068_.setShiftDown(false);
                return handled ? "scrolled by " + words[3] : "nothing took the scroll";
            }
            case "hover" -> {
                moveMouse(words);
                List<String> tooltip = render().tooltip();
                return tooltip.isEmpty() ? "no tooltip" : "tooltip: " + String.join(" / ", tooltip);
            }
            case "tick" -> {
                int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int tick = 0; tick < ticks; tick++) {
                    MINECRAFT.f_91080_.m_86600_();
                }
                return "ticked " + ticks;
            }
            case "esc" -> {
                screen.m_7379_();
                return "closed " + screen.getTitle().getString();
            }
            case "screenshot" -> {
                Path file = Path.of(words[1]).toAbsolutePath();
                Files.createDirectories(file.getParent());
                ImageIO.write(render().image(), "png", file.toFile());
                return "wrote " + words[1];
            }
            default -> {
                return "unknown command " + words[0];
            }
        }
    }

    private static void moveMouse(String[] words) {
        mouseX = Integer.parseInt(words[1]);
        mouseY = Integer.parseInt(words[2]);
    }

    private static String describeScreen() {
        Screen screen = MINECRAFT.f_91080_;
        if (screen == null) {
            return "none";
        }
        return screen instanceof RecipesScreen recipesScreen ? "Recipes, " + recipesScreen.describe() : screen.getTitle().getString();
    }

    /**
     * The vanilla content that the game's bootstrap provides: items, fluids and compost chances.
     */
    private static void bootstrap() {
        // Loading these classes registers the vanilla items and recipe types.
        Objects.requireNonNull(Items.f_41852_);
        Objects.requireNonNull(RecipeType.f_44107_);
        registerFluid("empty", Items.f_41852_);
        registerFluid("water", item("water_bucket"));
        registerFluid("lava", item("lava_bucket"));
        // Only these five compost chances are set, each with its vanilla value; the game itself
        // registers many more.
        Map.of("wheat_seeds", 0.3F, "melon_slice", 0.5F, "carrot", 0.65F, "baked_potato", 0.85F, "pumpkin_pie", 1.0F)
                .entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> ComposterBlock.f_51914_.put(item(entry.getKey()), entry.getValue()));
    }

    private static void registerFluid(String name, Item bucket) {
        BuiltInRegistries.f_257020_.register(ResourceLocation.withDefaultNamespace(name), new Fluid(bucket));
    }

    private static Item item(String id) {
        ResourceLocation itemId = ResourceLocation.parse(id);
        return BuiltInRegistries.f_257033_.m_6612_(itemId).orElseGet(() -> BuiltInRegistries.f_257033_.register(itemId, new Item()));
    }

    /**
     * Every class in the class path folders, found as Forge and JEI find the classes they load.
     */
    private static List<Class<?>> scanClassPathFolders() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> classes = new ArrayList<>();
        try {
            for (URL root : Collections.list(loader.getResources(""))) {
                // Roots that are not folders, such as jar entries, are skipped, so classes packed
                // in jars are never found; Forge also scans mod jars.
                if (!root.getProtocol().equals("file")) {
                    continue;
                }
                Path folder = Path.of(root.toURI());
                List<String> names;
                try (Stream<Path> files = Files.walk(folder)) {
                    names = files.map(folder::relativize).map(Path::toString)
                            .filter(name -> name.endsWith(".class") && !name.endsWith("-info.class"))
                            .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.'))
                            .sorted().toList();
                }
                for (String name : names) {
                    classes.add(Class.forName(name, false, loader));
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException exception) {
            throw new IllegalStateException("Cannot scan the class path", exception);
        }
        return classes;
    }

    private static Object construct(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot construct " + type, exception);
        }
    }

    /**
     * Reads data/NS/recipes/PATH.json as recipe NS:PATH. Item ids that the game lacks are registered
     * for the time the world is joined.
     */
    private static List<Recipe<?>> readDatapack(Path pack) throws IOException {
        Path data = pack.resolve("data");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(data)) {
            files = walk.filter(file -> file.toString().endsWith(".json")).sorted().toList();
        }
        List<Recipe<?>> recipes = new ArrayList<>();
        for (Path file : files) {
            Path relative = data.relativize(file);
            if (relative.getNameCount() < 3 || !relative.getName(1).toString().equals("recipes")) {
                continue;
            }
            String path = relative.subpath(2, relative.getNameCount()).toString().replace('\\', '/');
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(relative.getName(0).toString(), path.substring(0, path.length() - ".json".length()));
            try {
                recipes.add(readRecipe(id, JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject()));
            } catch (RuntimeException exception) {
                System.out.println("skipped recipe " + id + ": " + exception.getMessage());
            }
        }
        return recipes;
    }

    private static Recipe<?> readRecipe(ResourceLocation id, JsonObject json) {
        String type = json.get("type").getAsString();
        List<Ingredient> ingredients = new ArrayList<>();
        RecipeType<?> recipeType = switch (type) {
            case "minecraft:crafting_shaped" -> {
                JsonObject key = json.getAsJsonObject("key");
                // The grid is flattened row by row, so its width is lost, and blank edge rows and
                // columns are kept, where vanilla's shaped recipe records the width and trims
                // them.
                for (JsonElement row : json.getAsJsonArray("pattern")) {
                    for (char symbol : row.getAsString().toCharArray()) {
                        ingredients.add(symbol == ' ' ? Ingredient.m_43929_() : ingredient(key.get(String.valueOf(symbol))));
                    }
                }
                yield RecipeType.f_44107_;
            }
            case "minecraft:crafting_shapeless" -> {
                json.getAsJsonArray("ingredients").forEach(element -> ingredients.add(ingredient(element)));
                yield RecipeType.f_44107_;
            }
            case "minecraft:smelting", "minecraft:blasting", "minecraft:smoking", "minecraft:campfire_cooking", "minecraft:stonecutting" -> {
                ingredients.add(ingredient(json.get("ingredient")));
                yield BuiltInRegistries.f_256990_.m_7745_(ResourceLocation.parse(type));
            }
            case "minecraft:smithing_transform" -> {
                for (String part : List.of("template", "base", "addition")) {
                    ingredients.add(ingredient(json.get(part)));
                }
                yield RecipeType.f_44113_;
            }
            // Other types, special crafting recipes among them, throw here and readDatapack skips
            // them, though vanilla loads them.
            default -> throw new IllegalArgumentException("type " + type + " is not read here");
        };
        ItemStack result = result(json.get("result"));
        if (json.has("count")) {
            result.m_41764_(json.get("count").getAsInt());
        }
        return new DatapackRecipe(id, recipeType, ingredients, result);
    }

    /**
     * {"item": id}, or a list of those for alternatives.
     */
    private static Ingredient ingredient(JsonElement json) {
        if (json.isJsonArray()) {
            List<Item> items = new ArrayList<>();
            // Only item entries are read: a tag entry has no item key, so this throws and
            // readDatapack skips the recipe, whereas vanilla resolves tags.
            json.getAsJsonArray().forEach(element -> items.add(datapackItem(element.getAsJsonObject().get("item").getAsString())));
            return Ingredient.m_43929_(items.toArray(Item[]::new));
        }
        return Ingredient.m_43929_(datapackItem(json.getAsJsonObject().get("item").getAsString()));
    }

    /**
     * An id, or {"item": id, "count": n}.
     */
    private static ItemStack result(JsonElement json) {
        if (json.isJsonPrimitive()) {
            return new ItemStack(datapackItem(json.getAsString()));
        }
        ItemStack stack = new ItemStack(datapackItem(json.getAsJsonObject().get("item").getAsString()));
        if (json.getAsJsonObject().has("count")) {
            stack.m_41764_(json.getAsJsonObject().get("count").getAsInt());
        }
        return stack;
    }

    private static Item datapackItem(String id) {
        ResourceLocation itemId = ResourceLocation.parse(id);
        // Unknown item ids are registered for the joined world, where Minecraft rejects a recipe
        // naming an unknown item; logout removes them again.
        if (!BuiltInRegistries.f_257033_.m_7804_(itemId)) {
            DATAPACK_ITEMS.add(itemId);
        }
        return item(id);
    }
}
