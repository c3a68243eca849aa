/*
 * Declares one no-argument method for implementers to display an element.
 */
package cs.skins.minecraft.interfaces;

public interface IDisplayElement {
    public void displayElement();
}
