/*
 * Declares one callback reporting a change from one fragment name to another, with a flag and a
 * title.
 */
package cs.skins.minecraft.interfaces;

public interface FragmentListener {
    void changeFragment(String prevFragment,boolean then,String curFragment,String title);
}
