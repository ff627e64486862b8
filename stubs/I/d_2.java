// Stand-in for AndroidX DataStore's preference key: a key made from a name (the name is the stored key).
package I;

public final class d_2 {
    public final String name;

    public d_2(String name) {
        this.name = name;
    }
}
