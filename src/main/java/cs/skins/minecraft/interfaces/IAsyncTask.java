/*
 * Declares two callbacks, one receiving a list of loaded RSS entries and one taking no arguments.
 */
package cs.skins.minecraft.interfaces;

import cs.skins.minecraft.models.rss.RSSEntry;

import java.util.List;

public interface IAsyncTask {
    void onLoadFinished (List<RSSEntry> entries);
    void onConnectionInternet();
}
