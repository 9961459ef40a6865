// Stand-in for Realm's RealmConfiguration (Realm's native database runs on no JVM here): names the
// in-process store that Realm.getInstance opens.
package io.realm;

/**
 * A Realm's settings: only its name, which picks the store. Two configurations with one name open
 * the same data.
 */
public class RealmConfiguration {

    private final String realmFileName;

    private RealmConfiguration(String realmFileName) {
        this.realmFileName = realmFileName;
    }

    public String getRealmFileName() {
        return realmFileName;
    }

    public static class Builder {

        private String name = "default.realm";

        public Builder name(String name) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("A non-empty Realm name is required");
            }
            this.name = name;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
