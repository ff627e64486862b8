// Stand-in for AndroidX DataStore's preference key: a key made from a name (the name is the stored key).
package tasks;

public final class PreferenceKey {
    public final String name;

    public PreferenceKey(String name) {
        this.name = name;
    }
}
