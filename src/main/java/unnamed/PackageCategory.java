package unnamed;

import java.io.Serializable;

/**
 * One package group from the PackageCategory reply: its id, the code sent as categorycode and the
 * name shown in the group list.
 */
public class PackageCategory implements Serializable {

    public final String id;
    public final String code;
    public final String name;

    public PackageCategory(String id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
