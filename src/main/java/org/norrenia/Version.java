package org.norrenia;

import java.io.Serializable;

public class Version implements Serializable {
    public static final int V_21017_ID = 21017;
    public static final Version V_21017 = new Version(V_21017_ID);
    public static final Version CURRENT = V_21017;

    public final  String versionMark;

    Version(int id) {
        String vs = id + "";
        String base = "NorreNia";

        // Needs an id of at least five digits: 21017 gives "NorreNia 2.1.17", since parseInt turns
        // "017" into 17.
        versionMark = base + " " + vs.substring(0, 1) + "." + vs.substring(1, 2)
                + "." + Integer.parseInt(vs.substring(2, 5));
    }

    public String number() {
        return this.versionMark;
    }
}
