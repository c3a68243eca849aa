package cs.skins.minecraft.models.rss;

/**
 * One entry of an RSS feed, as IAsyncTask hands a list of them on.
 */
public class RSSEntry {
}
