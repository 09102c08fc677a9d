// Stand-in for Minecraft's PoseStack: a stack of 2D translations and scales that GuiGraphics
// applies to what it draws.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public final class PoseStack {
    /**
     * Each pose is {translateX, translateY, scaleX, scaleY}.
     */
    private final Deque<float[]> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new float[]{0.0F, 0.0F, 1.0F, 1.0F});
    }

    public void m_85836_() {
        poses.push(poses.peek().clone());
    }

    public void m_85849_() {
        poses.pop();
    }

    public void m_252880_(float x, float y, float z) {
        float[] pose = poses.peek();
        pose[0] += x * pose[2];
        pose[1] += y * pose[3];
    }

    public void m_85841_(float x, float y, float z) {
        float[] pose = poses.peek();
        pose[2] *= x;
        pose[3] *= y;
    }

    public float x(float localX) {
        return poses.peek()[0] + localX * poses.peek()[2];
    }

    public float y(float localY) {
        return poses.peek()[1] + localY * poses.peek()[3];
    }

    public float scale() {
        return poses.peek()[3];
    }
}
