/*
 * Holds the parsed ad entries as three parallel lists: the same index in types, urls and
 * identities describes one entry. The constructor keeps the given lists as passed.
 */
package guide.model;

import java.io.Serializable;
import java.util.List;

public class AdConfig implements Serializable {

    private List<String> types;
    private List<String> urls;
    private List<String> identities;

    public AdConfig(List<String> types, List<String> urls, List<String> identities) {
        this.types = types;
        this.urls = urls;
        this.identities = identities;
    }

    public List<String> getTypes() {
        return types;
    }

    public List<String> getIdentities() {
        return identities;
    }

    public List<String> getUrls() {
        return urls;
    }
}
