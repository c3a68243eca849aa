/*
 * Declares one callback that opens a screen named by a string, with a flag.
 */
package cs.skins.minecraft.interfaces;

public interface NavigationListener {
    void openScreen(String screenName,boolean tartPosition);
}
