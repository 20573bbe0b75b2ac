/* Stand-in for the ColdFusion server: turns a rome Atom feed into CFML data. */
package coldfusion.syndication;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import com.rometools.rome.feed.atom.Category;
import com.rometools.rome.feed.atom.Content;
import com.rometools.rome.feed.atom.Entry;
import com.rometools.rome.feed.atom.Feed;
import com.rometools.rome.feed.atom.Link;
import com.rometools.rome.feed.synd.SyndPerson;

import java.util.ArrayList;
import java.util.List;

public class AtomParser {

    /**
     * One Struct per entry, keyed by the entry's element names; title/summary are {type, value, src}, content an Array
     * of those, link an Array of {href, rel, type, hreflang, title, length}, author/contributor Arrays of
     * {name, email, uri}, category an Array of {term, scheme, label}.
     */
    public static Array getItemsAsArray(Feed feed) {
        Array items = new Array();
        for (Entry entry : feed.getEntries()) {
            Struct s = new Struct();
            s.put("title", content(entry.getTitleEx()));
            List<Link> allLinks = new ArrayList<>(entry.getAlternateLinks());
            allLinks.addAll(entry.getOtherLinks());
            Array links = new Array();
            for (Link l : allLinks) {
                Struct link = new Struct();
                link.put("href", l.getHref());
                link.put("rel", l.getRel());
                link.put("type", l.getType());
                link.put("hreflang", l.getHreflang());
                link.put("title", l.getTitle());
                link.put("length", l.getLength());
                links.add(link);
            }
            s.put("link", links);
            s.put("id", entry.getId());
            s.put("updated", entry.getUpdated());
            s.put("published", entry.getPublished());
            s.put("author", persons(entry.getAuthors()));
            s.put("contributor", persons(entry.getContributors()));
            s.put("summary", content(entry.getSummary()));
            Array contents = new Array();
            for (Content c : entry.getContents()) {
                contents.add(content(c));
            }
            s.put("content", contents);
            Array categories = new Array();
            for (Category c : entry.getCategories()) {
                Struct category = new Struct();
                category.put("term", c.getTerm());
                category.put("scheme", c.getScheme());
                category.put("label", c.getLabel());
                categories.add(category);
            }
            s.put("category", categories);
            s.put("rights", entry.getRights());
            items.add(s);
        }
        return items;
    }

    private static Struct content(Content c) {
        if (c == null) {
            return null;
        }
        Struct s = new Struct();
        s.put("type", c.getType());
        s.put("value", c.getValue());
        s.put("src", c.getSrc());
        return s;
    }

    private static Array persons(List<SyndPerson> people) {
        Array result = new Array();
        for (SyndPerson p : people) {
            Struct person = new Struct();
            person.put("name", p.getName());
            person.put("email", p.getEmail());
            person.put("uri", p.getUri());
            result.add(person);
        }
        return result;
    }
}
