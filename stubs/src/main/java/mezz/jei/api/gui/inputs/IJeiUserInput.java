// Stand-in for JEI's IJeiUserInput: a key or button press, which a simulated pass only asks about.
package mezz.jei.api.gui.inputs;

import com.mojang.blaze3d.platform.InputConstants;

public interface IJeiUserInput {
    boolean isSimulate();

    InputConstants.Key getKey();
}
