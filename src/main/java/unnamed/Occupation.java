package unnamed;

import java.io.Serializable;

/**
 * An occupation from the server's list. The code "NONE" marks the "please select" placeholder.
 */
public class Occupation implements Serializable {

    public final String code;
    public final String name;
    public final String sourceIncome;

    public Occupation(String code, String name, String sourceIncome) {
        this.code = code;
        this.name = name;
        this.sourceIncome = sourceIncome;
    }

    public String getCode() {
        return code;
    }

    // the label shown in the spinner and the value sent as "occupation"
    public String getName() {
        return name;
    }

    public String getSourceIncome() {
        return sourceIncome;
    }
}
