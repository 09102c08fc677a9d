/*
 * Shows a crafting tree for one recipe, with a pannable node graph on the left and a details
 * sidebar on the right. rebuildTree asks CraftingTreeJeiState to resolve the recipe with the
 * current selectedOptions, then places every node of the result into layoutByKey in canvas
 * coordinates. Drawing, hit testing and the selected-node lookup all read layoutByKey and tree, so
 * the two must only be replaced together through rebuildTree. Clicks on the sidebar's option
 * buttons edit selectedOptions and rebuild the tree; drags and scrolls only move the canvas
 * offsets or the totals scroll index. Every rectangle is recomputed from the current screen size
 * by the get*Bounds methods, so drawing and click tests always use the same areas.
 */
package dev.obrivia.craftingtree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class CraftingTreeScreen extends Screen {
    private static final int OUTER_PAD = 12;
    private static final int CANVAS_HEADER_HEIGHT = 22;
    private static final int SIDEBAR_WIDTH = 230;
    /**
     * Side length of each node square in pixels. Half of it is used to find a node's vertical
     * centre for connection lines and for centring the view.
     */
    private static final int NODE_SIZE = 22;
    /**
     * Horizontal spacing per tree depth: a node at depth 3 gets canvas x = 3 * 86 = 258, so all
     * nodes at one depth share a column.
     */
    private static final int NODE_STEP_X = 86;
    /**
     * Vertical spacing between consecutive leaves in layoutNode. Parent rows are derived from
     * their children and are not multiples of this value.
     */
    private static final int NODE_STEP_Y = 42;
    /**
     * Preview inputs wrap after this many slots, so input index 5 lands in column 1 of row 1.
     */
    private static final int PREVIEW_COLS = 4;
    /**
     * Shared by drawTotals and getMaxTotalsScroll; both compute the visible row count from it, so
     * the scroll limit matches what is drawn.
     */
    private static final int LIST_ROW_HEIGHT = 18;

    private final Screen parent;
    private final CraftingTreeRecipe recipe;
    /**
     * Recipe choices are keyed by a node's key, and ingredient variants by that key plus
     * "/ingredient". The click handlers store the shown index plus or minus one, and the values
     * are read back through the next resolve.
     */
    private final Map<String, Integer> selectedOptions = new HashMap<>();
    /**
     * Canvas-space position of every node in the current tree, keyed by node key. It is cleared
     * and refilled on each rebuild, and it is the only source for drawing nodes and finding them
     * under the mouse.
     */
    private final Map<String, PositionedNode> layoutByKey = new HashMap<>();

    /**
     * Placeholder tree so that rendering and input handlers have something to read before the
     * first rebuildTree call.
     */
    private ResolvedCraftingTree tree = new ResolvedCraftingTree(null, List.of(), false);
    /**
     * Must name a key in layoutByKey to have a selection; rebuildTree resets it to the root's key
     * when the key is gone, or to "root" when the tree is empty.
     */
    private String selectedNodeKey = "root";
    /**
     * Screen position of canvas origin (0, 0). A node appears at offset plus its layout x and y.
     */
    private int canvasOffsetX;
    private int canvasOffsetY;
    /**
     * The fractions of drag deltas not yet applied to the integer offsets, so slow drags at a GUI
     * scale above one pan evenly both ways.
     */
    private double dragRemainderX;
    private double dragRemainderY;
    /**
     * Index of the first totals row drawn. It is rebounded against getMaxTotalsScroll on every
     * rebuild, because a new tree can have fewer totals.
     */
    private int totalsScroll;
    /**
     * Set to 40 when totals are copied and decreased once per m_86600_ call; the copy button reads
     * "Copied" while it is above zero.
     */
    private int copyTotalsFeedbackTicks;
    /**
     * Set only by a left or middle press on empty canvas, and cleared by any release, so m_7979_
     * pans only for drags that started on the canvas.
     */
    private boolean draggingCanvas;
    private boolean initialCentered;

    /**
     * Copies the recipe's option map into this screen's own map, so option changes made here go
     * into selectedOptions rather than into the map returned by recipe.selectedOptions().
     */
    public CraftingTreeScreen(Screen parent, CraftingTreeRecipe recipe) {
        super(Component.m_237113_("Crafting Tree"));
        this.parent = parent;
        this.recipe = recipe;
        this.selectedOptions.putAll(recipe.selectedOptions());
    }

    @Override
    protected void m_7856_() {
        // Recentring here uses the canvas bounds for the current width and height, so the view
        // opens with the selected node in the middle of the canvas.
        rebuildTree(true);
        this.initialCentered = true;
    }

    @Override
    public void m_7379_() {
        // Hands the client back to the screen that opened this one.
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_86600_() {
        // Counts down to zero and stops there, so the "Copied" label shows for 40 calls after a
        // copy.
        if (this.copyTotalsFeedbackTicks > 0) {
            this.copyTotalsFeedbackTicks--;
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background first, then canvas and sidebar. The hover tooltip is drawn last so it sits
        // above both.
        this.m_280273_(guiGraphics);
        guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF0B1018);
        this.drawCanvas(guiGraphics, mouseX, mouseY);
        this.drawSidebar(guiGraphics, mouseX, mouseY);

        PositionedNode hoveredNode = this.getNodeAt(mouseX, mouseY);
        if (hoveredNode != null) {
            this.renderNodeTooltip(guiGraphics, hoveredNode.node, mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only buttons 0 and 2 are handled here. The checks below run in a fixed order: sidebar
        // buttons, then canvas nodes, then empty canvas. The first match returns true and stops
        // the rest.
        if (button != 0 && button != 2) {
            return super.m_6375_(mouseX, mouseY, button);
        }

        // The save area is tested even when no node is selected. In that case the sidebar shows no
        // button there, yet a click still saves.
        if (this.getSaveButtonBounds().contains(mouseX, mouseY)) {
            CraftingTreeJeiState.saveCurrentView(this.recipe, this.selectedOptions);
            return true;
        }

        if (this.getCopyTotalsButtonBounds().contains(mouseX, mouseY)) {
            // Passes the plain-text totals to the client's f_91068_ and starts the 40-tick
            // "Copied" feedback.
            Minecraft.m_91087_().f_91068_.m_90911_(this.buildTotalsPlainText());
            this.copyTotalsFeedbackTicks = 40;
            return true;
        }

        // The option buttons respond only when the selected node offers that kind of swap,
        // matching the sidebar, which draws them only in the same cases.
        TreeNode selectedNode = this.getSelectedNode();
        if (selectedNode != null && selectedNode.canSwapIngredientOptions()) {
            if (this.getIngredientPreviousBounds().contains(mouseX, mouseY)) {
                // For a node whose key is K, the ingredient choice is stored under "K/ingredient".
                // From shown option 2 of 3 (index 1), "previous" stores 0.
                this.selectedOptions.put(selectedNode.nodeKey() + "/ingredient", selectedNode.selectedIngredientOption() - 1);
                // Rebuilds without recentring, so the user's pan position is kept. The selection
                // survives if its key still exists in the new layout.
                this.rebuildTree(false);
                return true;
            }

            if (this.getIngredientNextBounds().contains(mouseX, mouseY)) {
                this.selectedOptions.put(selectedNode.nodeKey() + "/ingredient", selectedNode.selectedIngredientOption() + 1);
                this.rebuildTree(false);
                return true;
            }
        }

        if (selectedNode != null && selectedNode.canSwapRecipeOptions()) {
            if (this.getRecipePreviousBounds().contains(mouseX, mouseY)) {
                // Recipe choices use the bare node key, so they stay separate from the ingredient
                // entry for the same node.
                this.selectedOptions.put(selectedNode.nodeKey(), selectedNode.selectedRecipeOption() - 1);
                this.rebuildTree(false);
                return true;
            }

            if (this.getRecipeNextBounds().contains(mouseX, mouseY)) {
                this.selectedOptions.put(selectedNode.nodeKey(), selectedNode.selectedRecipeOption() + 1);
                this.rebuildTree(false);
                return true;
            }
        }

        // "Set Root" is live only when it is drawn: for a non-root node that has a recipe id. The
        // result of openTreeScreen becomes the handler's result.
        if (selectedNode != null && !selectedNode.root() && selectedNode.recipeId() != null && this.getFocusButtonBounds().contains(mouseX, mouseY)) {
            return CraftingTreeJeiState.openTreeScreen(selectedNode.recipeId());
        }

        PositionedNode node = this.getNodeAt(mouseX, mouseY);
        if (node != null) {
            // Selecting a node also recentres the view on it, which moves the node under the
            // cursor to the canvas middle.
            this.selectedNodeKey = node.node.nodeKey();
            this.centerOnSelectedNode();
            return true;
        }

        // Reached only when no button or node took the press, so drags never start on top of a
        // node.
        if (this.getCanvasBounds().contains(mouseX, mouseY)) {
            this.draggingCanvas = true;
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Cleared for any button, including ones this screen ignores on press.
        this.draggingCanvas = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!this.draggingCanvas) {
            return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }

        // Deltas accumulate as doubles. The whole-pixel part given by Mth.m_14107_ moves into the
        // integer offset and is taken out of the remainder. For example, three drags of 0.4 give
        // remainders 0.4, 0.8 and 1.2; the third moves the offset by 1 and leaves 0.2.
        this.dragRemainderX += dragX;
        this.dragRemainderY += dragY;
        this.canvasOffsetX += Mth.m_14107_(this.dragRemainderX);
        this.canvasOffsetY += Mth.m_14107_(this.dragRemainderY);
        // The remainder has not changed since the offset update, so Mth.m_14107_ returns the same
        // whole part that was just added.
        this.dragRemainderX -= Mth.m_14107_(this.dragRemainderX);
        this.dragRemainderY -= Mth.m_14107_(this.dragRemainderY);
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        // The totals list is checked before the canvas. A positive scrollDelta of 1.0 lowers
        // totalsScroll by one row, and the new value is passed with the bounds 0 and maxScroll.
        if (this.getTotalsListBounds().contains(mouseX, mouseY)) {
            int maxScroll = this.getMaxTotalsScroll();
            // When every total already fits, this returns false without changing anything, so the
            // event is reported as unhandled.
            if (maxScroll <= 0) {
                return false;
            }

            this.totalsScroll = Mth.m_14045_(this.totalsScroll - (int) Math.round(scrollDelta), 0, maxScroll);
            return true;
        }

        if (this.getCanvasBounds().contains(mouseX, mouseY)) {
            if (m_96638_()) {
                // Each scroll unit pans 18 pixels. When m_96638_() is true the pan is horizontal,
                // matching the shift-scroll hint in the canvas header.
                this.canvasOffsetX += (int) Math.round(scrollDelta * 18.0);
            } else {
                this.canvasOffsetY += (int) Math.round(scrollDelta * 18.0);
            }
            return true;
        }

        return super.m_6050_(mouseX, mouseY, scrollDelta);
    }

    /**
     * Order matters: resolve, clear the old layout, place nodes, repair the selection, rebound the
     * totals scroll, and only then recentre, because centring reads the new layoutByKey.
     */
    private void rebuildTree(boolean recenter) {
        this.tree = CraftingTreeJeiState.resolve(this.recipe, this.selectedOptions);
        this.layoutByKey.clear();

        if (!this.tree.isEmpty()) {
            // A one-element array serves as a mutable leaf counter shared by every recursive
            // layoutNode call, so leaves from different branches never share a row.
            float[] nextLeafY = {0.0f};
            this.layoutNode(this.tree.root(), nextLeafY);
            if (!this.layoutByKey.containsKey(this.selectedNodeKey)) {
                this.selectedNodeKey = this.tree.root().nodeKey();
            }
        } else {
            this.selectedNodeKey = "root";
        }

        this.totalsScroll = Mth.m_14045_(this.totalsScroll, 0, this.getMaxTotalsScroll());
        if (recenter) {
            this.centerOnSelectedNode();
        }
    }

    // Leaves are stacked one row apart; a parent sits midway between its first and last child.
    private float layoutNode(TreeNode node, float[] nextLeafY) {
        // Example: a root with a leaf child and a subtree whose two leaves land at 42 and 84. The
        // subtree sits at 63 and the root at (0 + 63) / 2 = 31.5. The stored y is rounded to 32,
        // but the unrounded value is returned so ancestors average exact positions.
        final float y;
        if (node.children().isEmpty()) {
            y = nextLeafY[0];
            nextLeafY[0] += NODE_STEP_Y;
        } else {
            float firstY = 0.0f;
            float lastY = 0.0f;
            for (int index = 0; index < node.children().size(); index++) {
                float childY = this.layoutNode(node.children().get(index), nextLeafY);
                if (index == 0) {
                    firstY = childY;
                }
                lastY = childY;
            }
            y = (firstY + lastY) * 0.5f;
        }

        // x depends only on depth, not on the parent's position, so every node at one depth is in
        // the same column.
        int x = node.depth() * NODE_STEP_X;
        // A repeated node key overwrites the earlier entry, so only the last node placed under
        // that key is drawn and can be hit.
        this.layoutByKey.put(node.nodeKey(), new PositionedNode(node, x, Math.round(y)));
        return y;
    }

    /**
     * Puts the selected node's centre at the canvas centre. With canvas left 12 and width 500, the
     * centre is at 262; a node at x 86 gives offset 262 - 86 - 11 = 165, so the node spans 251 to
     * 273. Falls back to centerGraph when the key has no layout.
     */
    private void centerOnSelectedNode() {
        PositionedNode selectedNode = this.layoutByKey.get(this.selectedNodeKey);
        if (selectedNode == null) {
            this.centerGraph();
            return;
        }

        Bounds canvas = this.getCanvasBounds();
        this.canvasOffsetX = canvas.left + canvas.width() / 2 - selectedNode.x - NODE_SIZE / 2;
        this.canvasOffsetY = canvas.top + canvas.height() / 2 - selectedNode.y - NODE_SIZE / 2;
    }

    private void centerGraph() {
        Bounds canvas = this.getCanvasBounds();
        // With no nodes there is nothing to measure, so the origin is placed 18 pixels inside the
        // canvas corner.
        if (this.layoutByKey.isEmpty()) {
            this.canvasOffsetX = canvas.left + 18;
            this.canvasOffsetY = canvas.top + 18;
            return;
        }

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (PositionedNode node : this.layoutByKey.values()) {
            minX = Math.min(minX, node.x);
            maxX = Math.max(maxX, node.x);
            minY = Math.min(minY, node.y);
            maxY = Math.max(maxY, node.y);
        }

        int graphWidth = maxX - minX + NODE_SIZE;
        int graphHeight = maxY - minY + NODE_SIZE;
        // Centres the bounding box of all nodes but never puts it closer than 18 pixels to the
        // left or top edge. With a canvas width of 400 and node x from 0 to 172, graphWidth is 194
        // and the left margin is (400 - 194) / 2 = 103. A graph wider than the canvas is pinned at
        // the 18-pixel margin.
        this.canvasOffsetX = canvas.left + Math.max(18, (canvas.width() - graphWidth) / 2) - minX;
        this.canvasOffsetY = canvas.top + Math.max(18, (canvas.height() - graphHeight) / 2) - minY;
    }

    private void drawCanvas(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        Bounds canvas = this.getCanvasBounds();
        // The first fill includes the 22-pixel header band above the canvas top, where the title
        // and pan hint are drawn; the second fill covers only the canvas itself.
        guiGraphics.m_280509_(canvas.left, canvas.top - CANVAS_HEADER_HEIGHT, canvas.right, canvas.bottom, 0xFF0F1722);
        guiGraphics.m_280509_(canvas.left, canvas.top, canvas.right, canvas.bottom, 0xFF0B111A);
        guiGraphics.m_280637_(canvas.left, canvas.top - CANVAS_HEADER_HEIGHT, canvas.width(), canvas.height() + CANVAS_HEADER_HEIGHT, 0xFF233246);

        guiGraphics.m_280614_(this.f_96547_, this.recipe.output().m_41786_(), canvas.left + 8, canvas.top - 16, 0xFFE8EEF7, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Drag to pan, scroll for vertical pan, shift-scroll for horizontal pan"), canvas.left + 8, canvas.top - 6, 0xFF7C91AD, false);

        // The grid is drawn even for an empty tree, before the empty message returns early.
        this.drawCanvasGrid(guiGraphics, canvas);

        if (this.tree.isEmpty()) {
            guiGraphics.m_280056_(this.f_96547_, "No crafting tree available.", canvas.left + 8, canvas.top + 8, 0xFFB4BECC, false);
            return;
        }

        // Connections are drawn before nodes so the node squares cover line ends. Both sit between
        // m_280588_ with the canvas rectangle and m_280618_.
        guiGraphics.m_280588_(canvas.left, canvas.top, canvas.right, canvas.bottom);
        this.drawConnections(guiGraphics, canvas);
        for (PositionedNode node : this.layoutByKey.values()) {
            this.drawNode(guiGraphics, node);
        }
        guiGraphics.m_280618_();

        // Drawn after the node pass so the notice stays on top of any node under it.
        if (this.tree.truncated()) {
            guiGraphics.m_280056_(this.f_96547_, "Tree truncated", canvas.right - 76, canvas.top + 8, 0xFFE3B35A, false);
        }
    }

    private void drawCanvasGrid(GuiGraphics guiGraphics, Bounds canvas) {
        int gridColor = 0x112C4260;
        int step = 24;
        // floorMod keeps the first line offset in the range 0 to 23, even when panned left or up.
        // An offset of -30 from the canvas left gives 18, so the grid moves with the nodes.
        int startX = Math.floorMod(this.canvasOffsetX - canvas.left, step);
        int startY = Math.floorMod(this.canvasOffsetY - canvas.top, step);

        for (int x = canvas.left + startX; x < canvas.right; x += step) {
            guiGraphics.m_280315_(x, canvas.top, canvas.bottom, gridColor);
        }
        for (int y = canvas.top + startY; y < canvas.bottom; y += step) {
            guiGraphics.m_280656_(canvas.left, canvas.right, y, gridColor);
        }
    }

    private void drawConnections(GuiGraphics guiGraphics, Bounds canvas) {
        for (PositionedNode parent : this.layoutByKey.values()) {
            // Lines leave each parent at the middle of its right edge.
            int startX = this.screenNodeLeft(parent) + NODE_SIZE;
            int startY = this.screenNodeTop(parent) + NODE_SIZE / 2;

            for (TreeNode childNode : parent.node.children()) {
                PositionedNode child = this.layoutByKey.get(childNode.nodeKey());
                // Children without a layout entry, such as a key overwritten by a duplicate, are
                // skipped rather than drawn to a null position.
                if (child == null) {
                    continue;
                }

                int endX = this.screenNodeLeft(child);
                int endY = this.screenNodeTop(child) + NODE_SIZE / 2;
                // Each link is an elbow: a horizontal run 18 pixels past the parent, a vertical
                // run to the child's row, then a horizontal run into the child's left edge. The
                // first run's end is limited to the canvas right.
                int elbowX = startX + NODE_SIZE - 4;
                // A link turns red when the child is a loop cut or has byproducts the tree does
                // not use; otherwise it is blue.
                int color = child.node.cycleCut() || child.node.hasUnusedByproducts() ? 0xFFAA5F5F : 0xFF5AA0E6;

                guiGraphics.m_280656_(startX, Math.min(elbowX, canvas.right), startY, color);
                guiGraphics.m_280315_(elbowX, Math.min(startY, endY), Math.max(startY, endY), color);
                guiGraphics.m_280656_(Math.min(elbowX, endX), endX, endY, color);

                // The chip sits just right of the elbow on the child's row and shows the child's
                // total needed count.
                this.drawCountChip(guiGraphics, elbowX + 2, endY - 5, "x" + child.node.totalNeeded());
            }
        }
    }

    private void drawCountChip(GuiGraphics guiGraphics, int x, int y, String label) {
        // Width is the text width plus 3 pixels of padding per side. The chip is 10 pixels tall,
        // centred on y.
        int chipWidth = this.f_96547_.m_92895_(label) + 6;
        guiGraphics.m_280509_(x, y - 5, x + chipWidth, y + 5, 0xFF18273A);
        guiGraphics.m_280637_(x, y - 5, chipWidth, 10, 0xFF3F6289);
        guiGraphics.m_280056_(this.f_96547_, label, x + 3, y - 3, 0xFFD9E8F7, false);
    }

    private void drawNode(GuiGraphics guiGraphics, PositionedNode node) {
        int left = this.screenNodeLeft(node);
        int top = this.screenNodeTop(node);
        boolean selected = node.node.nodeKey().equals(this.selectedNodeKey);

        int borderColor = node.node.hasUnusedByproducts() ? 0xFFB45E5E : 0xFF38506F;
        // A loop cut's fill takes precedence over the root's fill; the border colour depends only
        // on unused byproducts.
        int fillColor = node.node.cycleCut() ? 0xFF352124 : node.node.root() ? 0xFF19314A : 0xFF121D2A;

        guiGraphics.m_280509_(left, top, left + NODE_SIZE, top + NODE_SIZE, fillColor);
        guiGraphics.m_280637_(left, top, NODE_SIZE, NODE_SIZE, borderColor);
        if (selected) {
            guiGraphics.m_280637_(left + 1, top + 1, NODE_SIZE - 2, NODE_SIZE - 2, 0xFF8FC4FF);
        }

        guiGraphics.m_280480_(node.node.stack(), left + 3, top + 3);

        if (node.node.canSwapRecipeOptions()) {
            // Options are stored from zero but shown from one, so index 1 of 3 reads "2/3", in a
            // dark box at the node's bottom-right.
            String optionText = (node.node.selectedRecipeOption() + 1) + "/" + node.node.recipeOptionCount();
            int labelWidth = this.f_96547_.m_92895_(optionText) + 4;
            guiGraphics.m_280509_(left + NODE_SIZE - labelWidth, top + NODE_SIZE - 8, left + NODE_SIZE, top + NODE_SIZE, 0xFF20344A);
            guiGraphics.m_280056_(this.f_96547_, optionText, left + NODE_SIZE - labelWidth + 2, top + NODE_SIZE - 7, 0xFFE6EEF9, false);
        }

        if (node.node.hasAlternatives()) {
            guiGraphics.m_280056_(this.f_96547_, "*", left + 1, top - 6, 0xFFE2C46F, false);
        }

        // The badge sits just above the node's top-right corner, and only when the node's preview
        // names a process requirement.
        TreeProcessRequirement processRequirement = node.node.recipePreview() == null ? null : node.node.recipePreview().processRequirement();
        if (processRequirement != null) {
            this.drawProcessBadge(guiGraphics, left + NODE_SIZE - 1, top - 9, processRequirement.stack());
        }
    }

    private void drawSidebar(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        Bounds sidebar = this.getSidebarBounds();
        guiGraphics.m_280509_(sidebar.left, sidebar.top, sidebar.right, sidebar.bottom, 0xFF101722);
        guiGraphics.m_280637_(sidebar.left, sidebar.top, sidebar.width(), sidebar.height(), 0xFF263444);

        TreeNode selectedNode = this.getSelectedNode();
        if (selectedNode == null) {
            guiGraphics.m_280056_(this.f_96547_, "No node selected", sidebar.left + 10, sidebar.top + 10, 0xFFE8EEF7, false);
            return;
        }

        // A blank step label is replaced with "Loop cut" for cycle cuts and "Base resource"
        // otherwise.
        String methodLabel = selectedNode.stepLabel().isBlank()
            ? (selectedNode.cycleCut() ? "Loop cut" : "Base resource")
            : selectedNode.stepLabel();
        TreeProcessRequirement processRequirement = selectedNode.recipePreview() == null ? null : selectedNode.recipePreview().processRequirement();

        // cursorY advances 12 pixels per text row, and the optional Process row pushes "Needed"
        // down. The buttons below use fixed bounds from getSaveButtonBounds and do not follow
        // cursorY.
        int cursorY = sidebar.top + 10;
        guiGraphics.m_280614_(this.f_96547_, selectedNode.stack().m_41786_(), sidebar.left + 10, cursorY, 0xFFF2F5FA, false);
        if (processRequirement != null) {
            this.drawProcessBadge(guiGraphics, sidebar.right - 28, sidebar.top + 8, processRequirement.stack());
        }
        cursorY += 12;
        guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Method: " + methodLabel), sidebar.left + 10, cursorY, 0xFF9CB3CC, false);
        cursorY += 12;
        if (processRequirement != null) {
            guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Process: " + processRequirement.label()), sidebar.left + 10, cursorY, 0xFF9CB3CC, false);
            cursorY += 12;
        }
        guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Needed: x" + selectedNode.totalNeeded()), sidebar.left + 10, cursorY, 0xFFE2C46F, false);
        cursorY += 18;

        // The label reads "Saved" while CraftingTreeJeiState reports the current recipe and
        // options as a saved view.
        this.drawSidebarButton(guiGraphics, this.getSaveButtonBounds(), this.isHovered(this.getSaveButtonBounds(), mouseX, mouseY), CraftingTreeJeiState.isSavedView(this.recipe, this.selectedOptions) ? "Saved" : "Save");

        if (!selectedNode.root() && selectedNode.recipeId() != null) {
            Bounds focusBounds = this.getFocusButtonBounds();
            this.drawSidebarButton(guiGraphics, focusBounds, this.isHovered(focusBounds, mouseX, mouseY), "Set Root");
        }

        // The ingredient row and the recipe row have fixed positions. When only the recipe row
        // applies, the space for the ingredient row stays empty.
        if (selectedNode.canSwapIngredientOptions()) {
            Bounds previous = this.getIngredientPreviousBounds();
            Bounds next = this.getIngredientNextBounds();
            this.drawSidebarButton(guiGraphics, previous, this.isHovered(previous, mouseX, mouseY), "<");
            this.drawSidebarButton(guiGraphics, next, this.isHovered(next, mouseX, mouseY), ">");
            guiGraphics.m_280056_(this.f_96547_, "Input", previous.right + 8, previous.top + 4, 0xFF9CB3CC, false);
            String optionText = (selectedNode.selectedIngredientOption() + 1) + "/" + selectedNode.ingredientOptionCount();
            // The count for the ingredient row starts 44 pixels right of the "<" button, while the
            // recipe row's count starts at 52 because the label "Recipe" is wider.
            guiGraphics.m_280056_(this.f_96547_, optionText, previous.right + 44, previous.top + 4, 0xFFDDE7F3, false);
        }

        if (selectedNode.canSwapRecipeOptions()) {
            Bounds previous = this.getRecipePreviousBounds();
            Bounds next = this.getRecipeNextBounds();
            this.drawSidebarButton(guiGraphics, previous, this.isHovered(previous, mouseX, mouseY), "<");
            this.drawSidebarButton(guiGraphics, next, this.isHovered(next, mouseX, mouseY), ">");
            guiGraphics.m_280056_(this.f_96547_, "Recipe", previous.right + 8, previous.top + 4, 0xFF9CB3CC, false);
            String optionText = (selectedNode.selectedRecipeOption() + 1) + "/" + selectedNode.recipeOptionCount();
            guiGraphics.m_280056_(this.f_96547_, optionText, previous.right + 52, previous.top + 4, 0xFFDDE7F3, false);
        }

        this.drawPreview(guiGraphics, selectedNode, this.getPreviewBounds());
        this.drawTotals(guiGraphics, this.getTotalsListBounds(), mouseX, mouseY);
    }

    private void drawSidebarButton(GuiGraphics guiGraphics, Bounds bounds, boolean hovered, String label) {
        guiGraphics.m_280509_(bounds.left, bounds.top, bounds.right, bounds.bottom, hovered ? 0xFF30445D : 0xFF1E2B3A);
        guiGraphics.m_280637_(bounds.left, bounds.top, bounds.width(), bounds.height(), 0xFF506B8A);
        // Centres the label in the box. A 64-wide button with a 24-pixel label starts the text 20
        // pixels in.
        int labelX = bounds.left + (bounds.width() - this.f_96547_.m_92895_(label)) / 2;
        int labelY = bounds.top + (bounds.height() - this.f_96547_.f_92710_) / 2;
        guiGraphics.m_280056_(this.f_96547_, label, labelX, labelY, 0xFFF1F5FA, false);
    }

    private void drawPreview(GuiGraphics guiGraphics, TreeNode selectedNode, Bounds bounds) {
        guiGraphics.m_280509_(bounds.left, bounds.top, bounds.right, bounds.bottom, 0xFF0C121A);
        guiGraphics.m_280637_(bounds.left, bounds.top, bounds.width(), bounds.height(), 0xFF233246);
        guiGraphics.m_280056_(this.f_96547_, "Recipe", bounds.left + 8, bounds.top + 8, 0xFFE8EEF7, false);

        TreeRecipePreview preview = selectedNode.recipePreview();
        // Nodes without a preview are leaves; the text says whether that is because of a loop cut
        // or a base resource.
        if (preview == null) {
            guiGraphics.m_280056_(this.f_96547_, selectedNode.cycleCut() ? "Loop cut here" : "Base resource", bounds.left + 8, bounds.top + 24, 0xFF9CB3CC, false);
            return;
        }

        int gridLeft = bounds.left + 10;
        int gridTop = bounds.top + 26;
        for (int index = 0; index < preview.inputs().size(); index++) {
            TreeIngredient ingredient = preview.inputs().get(index);
            int column = index % PREVIEW_COLS;
            int row = index / PREVIEW_COLS;
            // Slots use a 22-pixel pitch, so input index 5 (column 1, row 1) is drawn at gridLeft
            // + 22, gridTop + 22.
            int slotX = gridLeft + column * 22;
            int slotY = gridTop + row * 22;
            this.drawItemSlot(guiGraphics, slotX, slotY, ingredient.stack(), ingredient.countPerCraft());
            if (ingredient.hasAlternatives()) {
                guiGraphics.m_280056_(this.f_96547_, "*", slotX + 13, slotY - 4, 0xFFE2C46F, false);
            }
        }

        int previewCenterY = bounds.top + bounds.height() / 2;
        guiGraphics.m_280056_(this.f_96547_, "->", bounds.left + bounds.width() - 58, previewCenterY - 4, 0xFFE8EEF7, false);
        // The output slot sits near the right edge at the vertical middle of the preview box, with
        // its own stack count as the number.
        this.drawItemSlot(guiGraphics, bounds.left + bounds.width() - 34, previewCenterY - 11, preview.output(), preview.output().m_41613_());

        if (!preview.byproducts().isEmpty()) {
            int byproductTop = bounds.bottom() - 30;
            guiGraphics.m_280056_(this.f_96547_, "Byproducts", bounds.left + 8, byproductTop, 0xFFE5BBC0, false);
            // At most three byproducts are shown, 22 pixels apart. Any that the tree does not use
            // get a red frame.
            for (int index = 0; index < Math.min(3, preview.byproducts().size()); index++) {
                TreeByproduct byproduct = preview.byproducts().get(index);
                int slotX = bounds.left + 8 + index * 22;
                int slotY = byproductTop + 10;
                this.drawItemSlot(guiGraphics, slotX, slotY, byproduct.stack(), byproduct.stack().m_41613_());
                if (!byproduct.usedInTree()) {
                    guiGraphics.m_280637_(slotX, slotY, 18, 18, 0xFFB45E5E);
                }
            }
        }
    }

    private void drawItemSlot(GuiGraphics guiGraphics, int x, int y, ItemStack stack, int count) {
        guiGraphics.m_280509_(x, y, x + 18, y + 18, 0xFF223140);
        guiGraphics.m_280637_(x, y, 18, 18, 0xFF4B6788);
        guiGraphics.m_280480_(stack, x + 1, y + 1);
        // A count of 0 or 1 shows no number. Larger counts are right-aligned to end one pixel
        // inside the slot's right edge.
        String countText = count > 1 ? Integer.toString(count) : "";
        if (!countText.isEmpty()) {
            guiGraphics.m_280056_(this.f_96547_, countText, x + 17 - this.f_96547_.m_92895_(countText), y + 10, 0xFFF6E9B2, false);
        }
    }

    private void drawTotals(GuiGraphics guiGraphics, Bounds bounds, int mouseX, int mouseY) {
        guiGraphics.m_280509_(bounds.left, bounds.top, bounds.right, bounds.bottom, 0xFF0C121A);
        guiGraphics.m_280637_(bounds.left, bounds.top, bounds.width(), bounds.height(), 0xFF233246);
        guiGraphics.m_280056_(this.f_96547_, "Total resources", bounds.left + 8, bounds.top + 8, 0xFFE8EEF7, false);

        Bounds copyButton = this.getCopyTotalsButtonBounds();
        String copyLabel = this.copyTotalsFeedbackTicks > 0 ? "Copied" : "Copy";
        this.drawSidebarButton(guiGraphics, copyButton, this.isHovered(copyButton, mouseX, mouseY), copyLabel);

        int listTop = bounds.top + 30;
        // The first 36 pixels hold the title and copy button. A box 180 high shows (180 - 36) / 18
        // = 8 rows; the minimum of 1 covers short screens.
        int visibleRows = Math.max(1, (bounds.height() - 36) / LIST_ROW_HEIGHT);
        int startIndex = this.totalsScroll;
        int endIndex = Math.min(this.tree.totalResources().size(), startIndex + visibleRows);

        for (int index = startIndex; index < endIndex; index++) {
            TreeResourceTotal total = this.tree.totalResources().get(index);
            int rowTop = listTop + (index - startIndex) * LIST_ROW_HEIGHT;
            // The hover test spans the full width of the list box, not just the drawn row inset.
            boolean hovered = mouseX >= bounds.left && mouseX < bounds.right && mouseY >= rowTop && mouseY < rowTop + LIST_ROW_HEIGHT;
            guiGraphics.m_280509_(bounds.left + 4, rowTop, bounds.right - 4, rowTop + LIST_ROW_HEIGHT - 1, hovered ? 0xFF182231 : 0xFF121923);
            guiGraphics.m_280480_(total.stack(), bounds.left + 8, rowTop + 1);
            // The name is passed through m_92834_ with the width minus 70, which leaves room for
            // the icon on the left and the count on the right.
            guiGraphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(total.stack().m_41786_().getString(), bounds.width() - 70), bounds.left + 28, rowTop + 5, 0xFFD8E1ED, false);
            String countText = "x" + total.totalNeeded();
            guiGraphics.m_280056_(this.f_96547_, countText, bounds.right - this.f_96547_.m_92895_(countText) - 8, rowTop + 5, 0xFFE2C46F, false);
        }

        if (this.getMaxTotalsScroll() > 0) {
            int trackLeft = bounds.right - 4;
            int trackTop = listTop;
            int trackHeight = bounds.bottom() - listTop - 4;
            // The thumb is proportional to the visible share and at least 12 pixels tall. With a
            // 140-pixel track and 8 of 20 rows visible, it is 56 tall and travels 84. At scroll 6
            // of 12 it sits 42 pixels down.
            int thumbHeight = Math.max(12, visibleRows * trackHeight / this.tree.totalResources().size());
            int thumbTravel = Math.max(0, trackHeight - thumbHeight);
            int thumbY = trackTop + (int) ((double) this.totalsScroll / this.getMaxTotalsScroll() * thumbTravel);
            guiGraphics.m_280509_(trackLeft, trackTop, trackLeft + 1, trackTop + trackHeight, 0xFF2F4258);
            guiGraphics.m_280509_(trackLeft - 1, thumbY, trackLeft + 2, thumbY + thumbHeight, 0xFF8EA9C8);
        }
    }

    private String buildTotalsPlainText() {
        StringBuilder builder = new StringBuilder();
        // The text has the output's name, then "Total resources", then one "- N x Name" line per
        // total. trim removes the trailing line separator.
        builder.append(this.recipe.output().m_41786_().getString()).append(System.lineSeparator());
        builder.append("Total resources").append(System.lineSeparator());
        for (TreeResourceTotal total : this.tree.totalResources()) {
            builder.append("- ").append(total.totalNeeded()).append(" x ").append(total.stack().m_41786_().getString()).append(System.lineSeparator());
        }
        return builder.toString().trim();
    }

    private void renderNodeTooltip(GuiGraphics guiGraphics, TreeNode node, int mouseX, int mouseY) {
        // Lines are added only for features the node has, in a fixed order, so a plain leaf shows
        // just its name and needed count.
        List<Component> lines = new ArrayList<>();
        lines.add(node.stack().m_41786_());
        lines.add(Component.m_237113_("Needed: x" + node.totalNeeded()));
        if (!node.stepLabel().isBlank()) {
            lines.add(Component.m_237113_("Method: " + node.stepLabel()));
        }
        if (node.canSwapRecipeOptions()) {
            lines.add(Component.m_237113_("Options: " + (node.selectedRecipeOption() + 1) + "/" + node.recipeOptionCount()));
        }
        if (node.canSwapIngredientOptions()) {
            lines.add(Component.m_237113_("Input variant: " + (node.selectedIngredientOption() + 1) + "/" + node.ingredientOptionCount()));
        }
        TreeRecipePreview preview = node.recipePreview();
        if (preview != null && preview.processRequirement() != null) {
            lines.add(Component.m_237113_("Process: " + preview.processRequirement().label()));
        }
        if (node.hasAlternatives()) {
            lines.add(Component.m_237113_("* ingredient has valid alternates"));
        }
        if (node.hasUnusedByproducts()) {
            lines.add(Component.m_237113_("Has byproducts not used by the tree"));
        }
        if (node.cycleCut()) {
            lines.add(Component.m_237113_("Loop cut here"));
        }
        guiGraphics.m_280666_(this.f_96547_, lines, mouseX, mouseY);
    }

    private void drawProcessBadge(GuiGraphics guiGraphics, int left, int top, ItemStack stack) {
        // A 10-by-10 framed square. The stack is drawn inside it between m_85836_ and m_85849_,
        // after the pose gets left + 1, top + 1 and factors of 0.5.
        guiGraphics.m_280509_(left, top, left + 10, top + 10, 0xFF20344A);
        guiGraphics.m_280637_(left, top, 10, 10, 0xFF5D86B1);
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(left + 1, top + 1, 0.0f);
        guiGraphics.m_280168_().m_85841_(0.5f, 0.5f, 1.0f);
        guiGraphics.m_280480_(stack, 0, 0);
        guiGraphics.m_280168_().m_85849_();
    }

    private TreeNode getSelectedNode() {
        PositionedNode node = this.layoutByKey.get(this.selectedNodeKey);
        // Returns null when the key has no layout, including whenever the tree is empty.
        return node == null ? null : node.node;
    }

    private PositionedNode getNodeAt(double mouseX, double mouseY) {
        Bounds canvas = this.getCanvasBounds();
        // Only points inside the canvas can hit a node, so nodes panned under the header or the
        // sidebar cannot be hovered or clicked.
        if (!canvas.contains(mouseX, mouseY)) {
            return null;
        }

        // Returns the first node found in HashMap order; node squares only overlap if two layout
        // positions fall within 22 pixels of each other.
        for (PositionedNode node : this.layoutByKey.values()) {
            int left = this.screenNodeLeft(node);
            int top = this.screenNodeTop(node);
            if (mouseX >= left && mouseX < left + NODE_SIZE && mouseY >= top && mouseY < top + NODE_SIZE) {
                return node;
            }
        }
        return null;
    }

    private int screenNodeLeft(PositionedNode node) {
        return this.canvasOffsetX + node.x;
    }

    private int screenNodeTop(PositionedNode node) {
        return this.canvasOffsetY + node.y;
    }

    private Bounds getCanvasBounds() {
        int left = OUTER_PAD;
        // The extra 26 pixels above the top leave room for the 22-pixel header band drawn above
        // the canvas. At width 854 the right edge is 854 - 230 - 12 - 6 = 606, so a 6-pixel gap
        // separates the canvas from the sidebar.
        int top = OUTER_PAD + 26;
        int right = this.f_96543_ - SIDEBAR_WIDTH - OUTER_PAD - 6;
        int bottom = this.f_96544_ - OUTER_PAD;
        return new Bounds(left, top, right, bottom);
    }

    private Bounds getSidebarBounds() {
        int right = this.f_96543_ - OUTER_PAD;
        int left = right - SIDEBAR_WIDTH;
        return new Bounds(left, OUTER_PAD, right, this.f_96544_ - OUTER_PAD);
    }

    private Bounds getSaveButtonBounds() {
        Bounds sidebar = this.getSidebarBounds();
        // A 64-by-20 button at sidebar top + 52, below the three or four text rows drawn by
        // drawSidebar.
        return new Bounds(sidebar.left + 10, sidebar.top + 52, sidebar.left + 74, sidebar.top + 72);
    }

    private Bounds getFocusButtonBounds() {
        Bounds save = this.getSaveButtonBounds();
        // Same row as Save, 8 pixels to its right and 76 pixels wide.
        return new Bounds(save.right + 8, save.top, save.right + 84, save.bottom);
    }

    private Bounds getIngredientPreviousBounds() {
        Bounds save = this.getSaveButtonBounds();
        // Every option button is placed relative to the Save button, so moving Save moves the
        // whole control block.
        return new Bounds(save.left, save.bottom + 10, save.left + 20, save.bottom + 30);
    }

    private Bounds getIngredientNextBounds() {
        Bounds previous = this.getIngredientPreviousBounds();
        // The next button sits 110 px right of previous, leaving room for the label and count drawn
        // between them.
        return new Bounds(previous.left + 110, previous.top, previous.right + 110, previous.bottom);
    }

    private Bounds getRecipePreviousBounds() {
        Bounds ingredientPrevious = this.getIngredientPreviousBounds();
        // Placed 6 pixels under the ingredient row, whether or not that row is drawn.
        return new Bounds(ingredientPrevious.left, ingredientPrevious.bottom + 6, ingredientPrevious.left + 20, ingredientPrevious.bottom + 26);
    }

    private Bounds getRecipeNextBounds() {
        Bounds previous = this.getRecipePreviousBounds();
        return new Bounds(previous.left + 110, previous.top, previous.right + 110, previous.bottom);
    }

    private Bounds getPreviewBounds() {
        Bounds sidebar = this.getSidebarBounds();
        // Fixed 138-pixel box from sidebar top + 138 to top + 276, below both option rows.
        return new Bounds(sidebar.left + 10, sidebar.top + 138, sidebar.right - 10, sidebar.top + 276);
    }

    private Bounds getTotalsListBounds() {
        Bounds preview = this.getPreviewBounds();
        Bounds sidebar = this.getSidebarBounds();
        // Takes what is left of the sidebar below the preview, so its height shrinks with the
        // screen and can reach zero or less on short screens.
        return new Bounds(preview.left, preview.bottom + 10, preview.right, sidebar.bottom - 10);
    }

    private Bounds getCopyTotalsButtonBounds() {
        Bounds totals = this.getTotalsListBounds();
        // Sits inside the totals header at the top right, 52 by 18, above the first row at top +
        // 30.
        return new Bounds(totals.right - 60, totals.top + 4, totals.right - 8, totals.top + 22);
    }

    private int getMaxTotalsScroll() {
        // Uses the same row count as drawTotals. With 20 totals and 8 visible rows, scrolling
        // stops at 12; with no more totals than rows it is 0.
        int visibleRows = Math.max(1, (this.getTotalsListBounds().height() - 36) / LIST_ROW_HEIGHT);
        return Math.max(0, this.tree.totalResources().size() - visibleRows);
    }

    private boolean isHovered(Bounds bounds, int mouseX, int mouseY) {
        return bounds.contains(mouseX, mouseY);
    }

    /**
     * A node plus its canvas-space top-left corner. Screen positions add the canvas offsets at
     * each use.
     */
    private record PositionedNode(TreeNode node, int x, int y) {
    }

    /**
     * Screen rectangle whose left and top edges are inside and whose right and bottom edges are
     * outside, so adjacent boxes never both claim a border pixel.
     */
    private record Bounds(int left, int top, int right, int bottom) {
        private int width() {
            return this.right - this.left;
        }

        private int height() {
            return this.bottom - this.top;
        }

        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.left && mouseX < this.right && mouseY >= this.top && mouseY < this.bottom;
        }
    }
}
