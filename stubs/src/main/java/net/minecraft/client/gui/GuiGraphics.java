// Stand-in for Minecraft's GuiGraphics: draws with Java2D into an image the size of the GUI,
// honouring the pose and the scissor. An item is a flat square with its name's first letter. It
// also keeps the text, items and tooltip lines it drew, which is how the host reads a screen.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public final class GuiGraphics {
    private final BufferedImage image;
    private final Graphics2D graphics;
    private final PoseStack pose = new PoseStack();
    private final List<Drawn> drawn = new ArrayList<>();
    private final List<String> tooltip = new ArrayList<>();
    private Rectangle scissor;

    /**
     * One piece of text or one item, at the GUI position it was drawn at.
     */
    public record Drawn(String text, int x, int y, boolean item) {
    }

    public GuiGraphics(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public BufferedImage image() {
        return image;
    }

    public List<Drawn> drawn() {
        return List.copyOf(drawn);
    }

    public List<String> tooltip() {
        return List.copyOf(tooltip);
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        int left = Math.round(pose.x(Math.min(x1, x2)));
        int top = Math.round(pose.y(Math.min(y1, y2)));
        int right = Math.round(pose.x(Math.max(x1, x2)));
        int bottom = Math.round(pose.y(Math.max(y1, y2)));
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(left, top, right - left, bottom - top);
    }

    public void m_280637_(int x, int y, int width, int height, int argb) {
        m_280509_(x, y, x + width, y + 1, argb);
        m_280509_(x, y + height - 1, x + width, y + height, argb);
        m_280509_(x, y + 1, x + 1, y + height - 1, argb);
        m_280509_(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    public void m_280656_(int x1, int x2, int y, int argb) {
        m_280509_(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, argb);
    }

    public void m_280315_(int x, int y1, int y2, int argb) {
        m_280509_(x, Math.min(y1, y2) + 1, x + 1, Math.max(y1, y2), argb);
    }

    /**
     * This stub ignores the shadow flag; the game draws a drop shadow under the text when it is
     * true.
     */
    public int m_280056_(Font font, String text, int x, int y, int argb, boolean shadow) {
        drawText(text, x, y, argb);
        record(text, Math.round(pose.x(x)), Math.round(pose.y(y)), false);
        return x + font.m_92895_(text);
    }

    private void drawText(String text, int x, int y, int argb) {
        // As in the game, a colour without alpha is drawn opaque.
        int color = (argb & 0xFC000000) == 0 ? argb | 0xFF000000 : argb;
        float scale = pose.scale();
        graphics.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, Math.max(1, Math.round(10 * scale))));
        graphics.setColor(new Color(color, true));
        graphics.drawString(text, Math.round(pose.x(x)), Math.round(pose.y(y)) + Math.round(8 * scale));
    }

    public int m_280614_(Font font, Component text, int x, int y, int argb, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, argb, shadow);
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        if (stack.m_41619_()) {
            return;
        }
        String name = stack.m_41786_().getString();
        int hue = String.valueOf(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())).hashCode();
        m_280509_(x, y, x + 16, y + 16, Color.HSBtoRGB((hue & 0xFFFF) / 65535.0F, 0.55F, 0.75F));
        drawText(name.isEmpty() ? "?" : name.substring(0, 1), x + 5, y + 4, 0xFFFFFFFF);
        record(name, Math.round(pose.x(x)), Math.round(pose.y(y)), true);
    }

    /**
     * In this stub each call replaces the clip and m_280618_ removes it entirely; the game keeps a
     * stack, intersects each new rectangle with the one below, and disabling restores the previous
     * one.
     */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        scissor = new Rectangle(x1, y1, x2 - x1, y2 - y1);
        graphics.setClip(scissor);
    }

    public void m_280618_() {
        scissor = null;
        graphics.setClip(null);
    }

    public void m_280666_(Font font, List<Component> lines, int x, int y) {
        int width = lines.stream().mapToInt(line -> font.m_92895_(line.getString())).max().orElse(0);
        int height = lines.size() * 10;
        int left = Math.min(x + 12, image.getWidth() - width - 4);
        int top = Math.max(4, Math.min(y - 12, image.getHeight() - height - 4));
        m_280509_(left - 3, top - 3, left + width + 3, top + height + 1, 0xF0100010);
        m_280637_(left - 3, top - 3, width + 6, height + 4, 0xFF5000FF);
        for (int index = 0; index < lines.size(); index++) {
            Component line = lines.get(index);
            int color = line instanceof MutableComponent styled && styled.getStyle() != null ? styled.getStyle().getColor() : 0xFFFFFF;
            m_280056_(font, line.getString(), left, top + index * 10, color, false);
            tooltip.add(line.getString());
        }
    }

    private void record(String text, int x, int y, boolean item) {
        if (scissor == null || scissor.contains(x, y)) {
            drawn.add(new Drawn(text, x, y, item));
        }
    }
}
