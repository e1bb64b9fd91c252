package d.a.a;

import com.google.a.f;

/**
 * Stand-in for the REST client's JSON converter under its generated name: it writes bodies and
 * reads answers with the JSON stand-in f.
 */
public class a_2 {
    public final f gson;

    private a_2(f gson) {
        this.gson = gson;
    }

    public static a_2 a(f gson) {
        return new a_2(gson);
    }
}
