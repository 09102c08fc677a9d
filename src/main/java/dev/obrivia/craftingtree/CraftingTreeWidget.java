/*
 * Draws one crafting tree recipe inside a JEI recipe view and reacts to the mouse. It shows a
 * header with the output name and an optional process badge, a preview box with up to eight inputs
 * and the output, and Open and Save buttons. The preview is fetched once from CraftingTreeJeiState
 * when the widget is built. Drawing, tooltips and clicks share one widget-local layout:
 * getPreviewSlotHit repeats drawPreview's slot arithmetic, and the bounds helpers feed draw,
 * getTooltip and handleInput. Any layout change must therefore be made in each of these places.
 */
package dev.obrivia.craftingtree;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.inputs.IJeiInputHandler;
import mezz.jei.api.gui.inputs.IJeiUserInput;
import mezz.jei.api.gui.widgets.IRecipeWidget;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenPosition;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class CraftingTreeWidget implements IRecipeWidget, IJeiInputHandler {
    /**
     * The preview box spans x 10 to 144 and y 36 to 94 in widget-local coordinates, and the
     * buttons sit 8 px below its bottom edge.
     */
    private static final int PREVIEW_LEFT = 10;
    private static final int PREVIEW_TOP = 36;
    private static final int PREVIEW_WIDTH = 134;
    private static final int PREVIEW_HEIGHT = 58;
    /**
     * Buttons are 62 by 16, so Open spans x 10 to 72 and Save spans x 82 to 144, both over y 102
     * to 118.
     */
    private static final int BUTTON_WIDTH = 62;
    private static final int BUTTON_HEIGHT = 16;
    /**
     * Used both for hit tests and to right-align counts; the 22 px pitch leaves 4 px between
     * slots.
     */
    private static final int SLOT_SIZE = 18;
    /**
     * Four columns times two rows caps the preview at eight inputs.
     */
    private static final int PREVIEW_COLS = 4;

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final CraftingTreeRecipe recipe;
    private final IDrawable slotDrawable;
    private final Font font;
    /**
     * Starts as a mutable copy of the recipe's selected options and is what Save compares against
     * and saves; nothing in this class changes it later.
     */
    private final Map<String, Integer> selectedRecipeOptions = new HashMap<>();
    /**
     * Empty when CraftingTreeJeiState has no preview for the recipe; drawing then shows
     * placeholder text and slot tooltips are skipped.
     */
    private final Optional<TreeRecipePreview> preview;

    public CraftingTreeWidget(int x, int y, int width, int height, CraftingTreeRecipe recipe, IDrawable slotDrawable) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.recipe = recipe;
        this.slotDrawable = slotDrawable;
        this.font = Minecraft.m_91087_().f_91062_;
        this.selectedRecipeOptions.putAll(recipe.selectedOptions());
        this.preview = CraftingTreeJeiState.getRootPreview(recipe);
    }

    @Override
    public ScreenPosition getPosition() {
        return new ScreenPosition(x, y);
    }

    @Override
    public ScreenRectangle getArea() {
        return new ScreenRectangle(x, y, width, height);
    }

    @Override
    public void draw(GuiGraphics guiGraphics, double mouseX, double mouseY) {
        // Bounds are widget-local, so the mouse is shifted by the widget origin first. For
        // example, with x = 8, a mouse x of 30 becomes 22, which falls inside Open.
        double localMouseX = mouseX - x;
        double localMouseY = mouseY - y;

        Bounds saveButton = getSaveButtonBounds();
        Bounds openButton = getOpenButtonBounds();
        boolean saveHovered = saveButton.contains(localMouseX, localMouseY);
        boolean openHovered = openButton.contains(localMouseX, localMouseY);
        // map gives empty when the preview has no process requirement, so null here means no badge
        // is drawn.
        TreeProcessRequirement processRequirement = preview.map(TreeRecipePreview::processRequirement).orElse(null);

        // Judging by the arguments, m_280509_ takes right and bottom edges while m_280637_ takes
        // width and height. That is why the preview box passes PREVIEW_LEFT + PREVIEW_WIDTH to one
        // call and PREVIEW_WIDTH to the other.
        guiGraphics.m_280509_(0, 0, width, height, 0xFFD3D3D3);
        guiGraphics.m_280637_(0, 0, width, height, 0xFF5C5C5C);
        // The header band covers the top 24 px, and the Method line at y 26 sits just under it.
        guiGraphics.m_280509_(0, 0, width, 24, 0xFF7E7E7E);

        // The name goes through m_92834_ with width - 28 (126 for this 154-wide widget), which
        // keeps it clear of the 12 px badge drawn at x 134.
        guiGraphics.m_280056_(font, font.m_92834_(recipe.output().m_41786_().getString(), width - 28), 8, 6, 0xFFFFFFFF, false);
        if (processRequirement != null) {
            drawProcessBadge(guiGraphics, width - 20, 4, processRequirement.stack());
        }
        guiGraphics.m_280056_(font, "Method: " + recipe.rootStepLabel(), 8, 26, 0xFF233246, false);

        guiGraphics.m_280509_(PREVIEW_LEFT, PREVIEW_TOP, PREVIEW_LEFT + PREVIEW_WIDTH, PREVIEW_TOP + PREVIEW_HEIGHT, 0xFFE8E8E8);
        guiGraphics.m_280637_(PREVIEW_LEFT, PREVIEW_TOP, PREVIEW_WIDTH, PREVIEW_HEIGHT, 0xFF989898);
        drawPreview(guiGraphics);

        drawButton(guiGraphics, openButton, openHovered, 0xFF2A5B89, "Open");
        // isSavedView picks both the hover colour and the label, so a view matching a saved one
        // reads Saved.
        drawButton(guiGraphics, saveButton, saveHovered, CraftingTreeJeiState.isSavedView(recipe, selectedRecipeOptions) ? 0xFF5C7E49 : 0xFF545454,
                CraftingTreeJeiState.isSavedView(recipe, selectedRecipeOptions) ? "Saved" : "Save");
        // The caption at y 122 sits just below the buttons, which end at 118.
        guiGraphics.m_280056_(font, "Open full graph view", 10, 122, 0xFF35495F, false);
    }

    @Override
    public void getTooltip(ITooltipBuilder builder, double mouseX, double mouseY) {
        // Open is tested, then Save, then the preview slots, and the method returns after the
        // first match.
        if (getOpenButtonBounds().contains(mouseX, mouseY)) {
            builder.add(Component.m_237113_("Open the dedicated crafting tree screen.").m_130940_(ChatFormatting.GRAY));
            return;
        }

        if (getSaveButtonBounds().contains(mouseX, mouseY)) {
            String prefix = CraftingTreeJeiState.isSavedView(recipe, selectedRecipeOptions) ? "Saved" : "Save";
            builder.add(Component.m_237113_(prefix + " this exact tree to JEI bookmarks.").m_130940_(ChatFormatting.GRAY));
            return;
        }

        PreviewSlotHit slotHit = getPreviewSlotHit(mouseX, mouseY);
        if (slotHit == null) {
            return;
        }

        // The ingredient is attached only when an ingredient manager exists and yields a typed
        // ingredient; the count and alternatives lines below are added either way.
        CraftingTreeJeiState.getIngredientManager()
                .flatMap(manager -> manager.createTypedIngredient(VanillaTypes.ITEM_STACK, slotHit.stack()))
                .ifPresent(builder::setIngredient);
        // A count of 1 gets no line, just as drawSlot draws no number for 1.
        if (slotHit.count() > 1) {
            builder.add(Component.m_237113_("Count: " + slotHit.count()).m_130940_(ChatFormatting.GOLD));
        }
        if (slotHit.hasAlternatives()) {
            builder.add(Component.m_237113_("Representative item for multiple valid inputs.").m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    @Override
    public boolean handleInput(double mouseX, double mouseY, IJeiUserInput input) {
        var key = input.getKey();
        // Only button 0 of a mouse key is handled; any other key or button returns false and is
        // left unclaimed.
        if (key.m_84868_() != InputConstants.Type.MOUSE || key.m_84873_() != 0) {
            return false;
        }

        // A click anywhere in the preview box opens the tree screen, just like the Open button
        // does. JEI first sends a simulated input, which only asks whether the click would be
        // taken: it is claimed without acting, so that JEI then sends the real one.
        if (getOpenButtonBounds().contains(mouseX, mouseY) || getPreviewBounds().contains(mouseX, mouseY)) {
            // On the real input, the boolean from openTreeScreen decides whether the click counts
            // as handled.
            return input.isSimulate() || CraftingTreeJeiState.openTreeScreen(recipe);
        }
        // Open ends at x 72 and Save starts at 82, so test order never decides between them.
        if (getSaveButtonBounds().contains(mouseX, mouseY)) {
            return input.isSimulate() || CraftingTreeJeiState.saveCurrentView(recipe, selectedRecipeOptions);
        }

        return false;
    }

    private void drawPreview(GuiGraphics guiGraphics) {
        // The placeholder sits where the first slot would be.
        if (preview.isEmpty()) {
            guiGraphics.m_280056_(font, "No preview available", 18, 44, 0xFF666666, false);
            return;
        }

        TreeRecipePreview recipePreview = preview.get();
        // The min bound skips inputs beyond the two visible rows and copes with an empty list,
        // which leaves only the arrow and the output.
        for (int index = 0; index < Math.min(PREVIEW_COLS * 2, recipePreview.inputs().size()); index++) {
            TreeIngredient ingredient = recipePreview.inputs().get(index);
            int column = index % PREVIEW_COLS;
            int row = index / PREVIEW_COLS;
            // For example, index 5 gives column 1 and row 1, so the slot sits at (40, 66).
            int slotX = 18 + column * 22;
            // Slots use a 22 px pitch, four per row. Rows start at y 44 and 66, so the box (bottom
            // at 94) holds two rows, which is eight inputs; any further inputs are not drawn.
            int slotY = 44 + row * 22;
            drawSlot(guiGraphics, slotX, slotY, ingredient.stack(), ingredient.countPerCraft());
            // The asterisk at the slot's upper right (x + 13, y - 4) marks inputs with
            // alternatives, which the tooltip then explains.
            if (ingredient.hasAlternatives()) {
                guiGraphics.m_280056_(font, "*", slotX + 13, slotY - 4, 0xFFC49936, false);
            }
        }

        // The output slot covers (118, 56) to (136, 74), inside the box that ends at 144 and 94;
        // getPreviewSlotHit repeats these numbers.
        int outputX = 118;
        int outputY = 56;
        guiGraphics.m_280056_(font, "->", 98, 62, 0xFF666666, false);
        drawSlot(guiGraphics, outputX, outputY, recipePreview.output(), recipePreview.output().m_41613_());
    }

    private void drawSlot(GuiGraphics guiGraphics, int x, int y, ItemStack stack, int count) {
        slotDrawable.draw(guiGraphics, x, y);
        // The item is inset 1 px inside the 18 px slot frame.
        guiGraphics.m_280480_(stack, x + 1, y + 1);
        if (count > 1) {
            String countText = Integer.toString(count);
            // The count is right-aligned: subtracting m_92895_ of the text from x + 18 makes it
            // end at the slot's right edge, 10 px below the slot top.
            guiGraphics.m_280056_(font, countText, x + SLOT_SIZE - font.m_92895_(countText), y + 10, 0xFFE7D38C, false);
        }
    }

    private void drawButton(GuiGraphics guiGraphics, Bounds bounds, boolean hovered, int accentColor, String label) {
        // The accent colour shows only while hovered; otherwise the fill is the same dark grey for
        // both buttons.
        guiGraphics.m_280509_(bounds.left(), bounds.top(), bounds.right(), bounds.bottom(), hovered ? accentColor : 0xFF2F2F2F);
        guiGraphics.m_280637_(bounds.left(), bounds.top(), bounds.width(), bounds.height(), 0xFF8A8A8A);
        // Centring uses integer division; a 20 px label on the 62 px button starts at left + 21.
        int labelX = bounds.left() + (bounds.width() - font.m_92895_(label)) / 2;
        guiGraphics.m_280056_(font, label, labelX, bounds.top() + 4, 0xFFF0F0F0, false);
    }

    /**
     * Returns null when there is no preview or no slot under the mouse. Inputs are tested before
     * the output, but the slots never overlap, so order does not change the result.
     */
    private PreviewSlotHit getPreviewSlotHit(double mouseX, double mouseY) {
        if (preview.isEmpty()) {
            return null;
        }

        TreeRecipePreview recipePreview = preview.get();
        for (int index = 0; index < Math.min(PREVIEW_COLS * 2, recipePreview.inputs().size()); index++) {
            TreeIngredient ingredient = recipePreview.inputs().get(index);
            int column = index % PREVIEW_COLS;
            int row = index / PREVIEW_COLS;
            int slotX = 18 + column * 22;
            int slotY = 44 + row * 22;
            // Edges are half-open, so for the first slot x 35.9 hits and x 36 misses.
            if (contains(slotX, slotY, SLOT_SIZE, SLOT_SIZE, mouseX, mouseY)) {
                return new PreviewSlotHit(ingredient.stack(), ingredient.countPerCraft(), ingredient.hasAlternatives());
            }
        }

        int outputX = 118;
        int outputY = 56;
        if (contains(outputX, outputY, SLOT_SIZE, SLOT_SIZE, mouseX, mouseY)) {
            // Output hits never report alternatives, and the count comes from m_41613_ on the
            // output stack.
            return new PreviewSlotHit(recipePreview.output(), recipePreview.output().m_41613_(), false);
        }

        return null;
    }

    /**
     * Covers every preview slot, so handleInput treats a click on any slot as Open.
     */
    private Bounds getPreviewBounds() {
        return new Bounds(PREVIEW_LEFT, PREVIEW_TOP, PREVIEW_LEFT + PREVIEW_WIDTH, PREVIEW_TOP + PREVIEW_HEIGHT);
    }

    private Bounds getOpenButtonBounds() {
        // top = 36 + 58 + 8 = 102.
        int top = PREVIEW_TOP + PREVIEW_HEIGHT + 8;
        return new Bounds(PREVIEW_LEFT, top, PREVIEW_LEFT + BUTTON_WIDTH, top + BUTTON_HEIGHT);
    }

    private Bounds getSaveButtonBounds() {
        // left = 10 + 72 = 82, which leaves a 10 px gap after Open ends at 72.
        int left = PREVIEW_LEFT + 72;
        int top = PREVIEW_TOP + PREVIEW_HEIGHT + 8;
        return new Bounds(left, top, left + BUTTON_WIDTH, top + BUTTON_HEIGHT);
    }

    private void drawProcessBadge(GuiGraphics guiGraphics, int left, int top, ItemStack stack) {
        guiGraphics.m_280509_(left, top, left + 12, top + 12, 0xFF2F4B69);
        guiGraphics.m_280637_(left, top, 12, 12, 0xFF8CB5DE);
        // The m_280168_ calls bracket the item render: it is offset 2 px into the badge and scaled
        // by 0.5 on x and y, then restored so later drawing is unaffected.
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(left + 2.0F, top + 2.0F, 0.0F);
        guiGraphics.m_280168_().m_85841_(0.5F, 0.5F, 1.0F);
        guiGraphics.m_280480_(stack, 0, 0);
        guiGraphics.m_280168_().m_85849_();
    }

    /**
     * Half-open test: left and top edges count, right and bottom edges do not.
     */
    private boolean contains(int left, int top, int boxWidth, int boxHeight, double mouseX, double mouseY) {
        return mouseX >= left && mouseX < left + boxWidth && mouseY >= top && mouseY < top + boxHeight;
    }

    private record PreviewSlotHit(ItemStack stack, int count, boolean hasAlternatives) {
    }

    /**
     * Stored by corners rather than size; width and height are derived, and contains uses the same
     * half-open rule.
     */
    private record Bounds(int left, int top, int right, int bottom) {
        private int width() {
            return right - left;
        }

        private int height() {
            return bottom - top;
        }

        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom;
        }
    }
}
