/* Stand-in for the ColdFusion server: turns a rome RSS channel into CFML data. */
package coldfusion.syndication;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import com.rometools.rome.feed.rss.Category;
import com.rometools.rome.feed.rss.Channel;
import com.rometools.rome.feed.rss.Enclosure;
import com.rometools.rome.feed.rss.Item;

public class RSSParser {

    /**
     * One Struct per item, keyed by the item's element names; description/content are {type, value}, category
     * {domain, value}, enclosure {url, length, type}, source {url, value}.
     */
    public static Array getItemsAsArray(Channel channel) {
        Array items = new Array();
        for (Item item : channel.getItems()) {
            Struct s = new Struct();
            s.put("title", item.getTitle());
            s.put("link", item.getLink());
            if (item.getDescription() != null) {
                s.put("description", typed(item.getDescription().getType(), item.getDescription().getValue()));
            }
            if (item.getContent() != null) {
                s.put("content", typed(item.getContent().getType(), item.getContent().getValue()));
            }
            s.put("author", item.getAuthor());
            s.put("pubDate", item.getPubDate());
            s.put("guid", item.getGuid() != null ? item.getGuid().getValue() : null);
            s.put("comments", item.getComments());
            Array categories = new Array();
            for (Category c : item.getCategories()) {
                Struct category = new Struct();
                category.put("domain", c.getDomain());
                category.put("value", c.getValue());
                categories.add(category);
            }
            s.put("category", categories);
            Array enclosures = new Array();
            for (Enclosure e : item.getEnclosures()) {
                Struct enclosure = new Struct();
                enclosure.put("url", e.getUrl());
                enclosure.put("length", e.getLength());
                enclosure.put("type", e.getType());
                enclosures.add(enclosure);
            }
            s.put("enclosure", enclosures);
            if (item.getSource() != null) {
                Struct source = new Struct();
                source.put("url", item.getSource().getUrl());
                source.put("value", item.getSource().getValue());
                s.put("source", source);
            }
            items.add(s);
        }
        return items;
    }

    private static Struct typed(String type, String value) {
        Struct s = new Struct();
        s.put("type", type);
        s.put("value", value);
        return s;
    }
}
